/*
 * Draws a square game board on each redraw and turns taps on it into cell positions. Every onDraw
 * first reads the line count from the consumer, or from the Datastore when there is none. It then
 * calls init to rebuild the paints and the layout from the canvas size. The drawing steps and
 * onTouch all read those layout fields, so touches use the geometry of the last draw. Cells are
 * numbered row-major from 0; a state of 1 is drawn as a circle and 0 as a cross. A caller can set
 * animateLevel to morph both marks and can pass a map of icons and labels to draw over cells.
 */
package com.tortevia.tictactoenew;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GameView: a custom view that draws the board grid, its row and column identifiers,
 * the players' moves, the winning sequence and optional cell insights.
 */
public class GameView extends View implements View.OnTouchListener {
    /**
     * Created anew in every init call: paint draws grid lines and crosses, textPaint the row and
     * column labels, and insightsTextPaint the insight labels.
     */
    protected Paint paint;
    protected Paint textPaint;
    protected Paint insightsTextPaint;
    /**
     * Base size for insight text, taken from the device; init makes it 5 smaller on five-line
     * boards, and labels starting with Score use it minus 7.
     */
    private float insightsTextSize;
    protected float strokeWidth;

    /**
     * Margins around the board, set in init from the clip size divided by the two divisors below.
     */
    protected float indentX;
    protected float indentY;

    /**
     * Space kept left of and above the grid for the row numbers and column letters.
     */
    protected float identifierSpaceX;
    protected float identifierSpaceY;

    private IGameViewConsumer gameViewConsumer;
    /**
     * Maps a cell position to a two-element array, a Drawable then a String, drawn over that cell;
     * null means no insights are drawn.
     */
    private Map<Integer, Object[]> insightsMap;

    /**
     * Board origin; both stay 0, while lineEndX and lineEndY are set to the clip width and height
     * in init.
     */
    protected float lineStartX = 0;
    protected float lineStartY = 0;

    protected float lineEndX;
    protected float lineEndY;

    /**
     * Number of animation steps: at this level the circle's horizontal radius factor is cos(pi)
     * and each cross line has turned a further pi/2.
     */
    public static final int MAX_ANIMATION_LEVELS = 16;

    /**
     * Rows and columns on the board; onDraw refreshes it before every init.
     */
    protected int numOfLines = 3;

    /**
     * Used as divisors, not multipliers: 10 makes each indent one tenth of the clip side.
     */
    protected int indentXPercentage = 10;
    protected int indentYPercentage = 10;

    /**
     * Width and height of one cell in pixels.
     */
    protected float interLineGapX;
    protected float interLineGapY;

    /**
     * Drawing reads only animateLevel, never animate; turning animate off resets the level to 0.
     */
    private boolean animate;
    private int animateLevel;

    /**
     * Uses the context as the consumer only if it implements IGameViewConsumer; otherwise
     * setGameViewConsumer must supply one before moves are drawn or taps are handled. The view
     * registers itself as its own touch listener.
     */
    public GameView(Context context) {
        super(context);
        if (context instanceof IGameViewConsumer) {
            this.gameViewConsumer = (IGameViewConsumer)context;
        } else {
            this.gameViewConsumer = null;
        }
        this.setOnTouchListener(this);
        this.strokeWidth = Utils.getGameViewStrokeWidthBasedOnDeviceDiagonalSize(context);
        this.insightsMap = null;
        this.insightsTextSize = Utils.getGameViewInsightsTextSizeBasedOnDeviceDiagonalSize(context);
    }

    /**
     * Same setup as the one-argument constructor; this form is used when the view is inflated from
     * a layout.
     */
    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof IGameViewConsumer) {
            this.gameViewConsumer = (IGameViewConsumer)context;
        } else {
            this.gameViewConsumer = null;
        }
        this.setOnTouchListener(this);
        this.strokeWidth = Utils.getGameViewStrokeWidthBasedOnDeviceDiagonalSize(context);
        this.insightsMap = null;
        this.insightsTextSize = Utils.getGameViewInsightsTextSizeBasedOnDeviceDiagonalSize(context);
    }

    /**
     * Same setup again, also taking a default style attribute.
     */
    public GameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (context instanceof IGameViewConsumer) {
            this.gameViewConsumer = (IGameViewConsumer)context;
        } else {
            this.gameViewConsumer = null;
        }
        this.setOnTouchListener(this);
        this.strokeWidth = Utils.getGameViewStrokeWidthBasedOnDeviceDiagonalSize(context);
        this.insightsMap = null;
        this.insightsTextSize = Utils.getGameViewInsightsTextSizeBasedOnDeviceDiagonalSize(context);
    }

    /**
     * Rebuilds paints and layout for the current canvas, and must run after numOfLines is updated
     * because the insight text size and cell gaps depend on it. Example: a 1000 by 1000 clip with
     * 3 lines gives indentX 1000/10 = 100 (integer division before widening) and interLineGapX
     * (1000 - 200 - 40)/3, about 253.3.
     */
    protected void init(Canvas canvas) {
        this.paint = new Paint();
        this.paint.setColor(getResources().getColor(R.color.colorText));
        this.paint.setStrokeWidth(this.strokeWidth);

        this.textPaint = new Paint();
        this.textPaint.setColor(getResources().getColor(R.color.colorText));
        this.textPaint.setTextSize(30);

        this.insightsTextPaint = new Paint();
        this.insightsTextPaint.setColor(getResources().getColor(R.color.colorText));
        // Cells on a five-line board are smaller, so insight text is 5 smaller there.
        this.insightsTextPaint.setTextSize(this.numOfLines == 5 ? this.insightsTextSize - 5 : this.insightsTextSize);

        int pixelsAvailableY = canvas.getClipBounds().height();
        int pixelsAvailableX = canvas.getClipBounds().width();

        this.lineEndX = pixelsAvailableX;
        this.lineEndY = pixelsAvailableY;

        this.indentX = pixelsAvailableX/this.indentXPercentage;
        this.indentY = pixelsAvailableY/this.indentYPercentage;

        this.identifierSpaceX = 40;
        this.identifierSpaceY = 20;

        // The identifier space is taken out only once, on the left and top, and the rest is split
        // evenly into cells.
        this.interLineGapX = (pixelsAvailableX - 2*this.indentX - this.identifierSpaceX)/this.numOfLines;
        this.interLineGapY = (pixelsAvailableY - 2*this.indentY - this.identifierSpaceY)/this.numOfLines;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Must come before init, which sizes the cells from numOfLines.
        this.numOfLines = (this.gameViewConsumer != null) ? this.gameViewConsumer.getNumOfLines() : Datastore.getInstance().getNumOfLines();

        this.init(canvas);

        this.drawRowIdentifiers(canvas);
        this.drawColumnIdentifiers(canvas);
        this.drawVerticalLines(canvas);
        this.drawHorizontalLines(canvas);
        // Without a consumer, only the empty grid, the labels and any insights are drawn.
        if (this.gameViewConsumer != null) {
            this.drawCellStates(canvas, this.gameViewConsumer.getCellStates());
            this.highlightSequence(canvas, this.gameViewConsumer.getCellStates());
        }
        // Insights are drawn last, so they sit on top of the marks.
        this.overlayCellInsights(canvas);
    }

    /**
     * Numbers sit at the left indent, in the space left of the grid. Each baseline is measured
     * from indentY, 0.3 of a cell above the end of its row band; for example, row 1 is at indentY
     * + 0.7*gap.
     */
    protected void drawRowIdentifiers(Canvas canvas) {
        for (int rowNum = 1; rowNum <= this.numOfLines; ++rowNum) {
            float textXCoordinate =  this.lineStartX + this.indentX;
            float textYCoordinate =  this.lineStartY + this.indentY + (rowNum - 0.3f)*this.interLineGapY;
            canvas.drawText("" + rowNum, textXCoordinate, textYCoordinate, this.textPaint);
        }
    }

    /**
     * Letters a to e cover boards of up to five lines. Each letter is placed 0.3 of a cell left of
     * its column's right edge, measured from indentX, with its baseline on the top indent.
     */
    protected void drawColumnIdentifiers(Canvas canvas) {
        Map<Integer, String> identifiers = new LinkedHashMap<>();
        identifiers.put(1, "a");
        identifiers.put(2, "b");
        identifiers.put(3, "c");
        identifiers.put(4, "d");
        identifiers.put(5, "e");

        for (int colNum = 1; colNum <= this.numOfLines; ++colNum) {
            float textXCoordinate =  this.lineStartX + this.indentX + (colNum - 0.3f)*this.interLineGapX;
            float textYCoordinate =  this.lineStartY + this.indentY;
            canvas.drawText(identifiers.get(colNum), textXCoordinate, textYCoordinate, this.textPaint);
        }
    }

    /**
     * Draws numOfLines + 1 lines, so the board is closed on both sides; they run from below the
     * identifier space down to the bottom indent.
     */
    protected void drawVerticalLines(Canvas canvas) {
        for (int i = 0; i <= this.numOfLines; ++i) {
            canvas.drawLine(this.lineStartX + this.indentX + this.identifierSpaceX + i*this.interLineGapX, this.lineStartY + this.indentY + this.identifierSpaceY,
                    this.lineStartX + this.indentX + this.identifierSpaceX + i*this.interLineGapX, this.lineEndY - this.indentY, this.paint);
        }
    }

    protected void drawHorizontalLines(Canvas canvas) {
        // Half the stroke width extends each horizontal line at both ends, so it covers the outer
        // halves of the thick first and last vertical lines at the corners.
        float adjustedStrokeWidth = this.paint.getStrokeWidth()/2;

        for (int i = 0; i <= this.numOfLines; ++i) {
            canvas.drawLine(this.lineStartX + this.indentX - adjustedStrokeWidth + this.identifierSpaceX,
                    this.lineStartY + this.indentY + this.identifierSpaceY + i*this.interLineGapY, this.lineEndX - this.indentX + adjustedStrokeWidth,
                    this.lineStartY + this.indentY + this.identifierSpaceY + i*this.interLineGapY, this.paint);
        }
    }

    /**
     * Walks every position of userMoves in row-major order; 1 draws a circle, 0 a cross, and any
     * other value leaves the cell empty.
     */
    protected void drawCellStates(Canvas canvas, int[] userMoves) {
        for (int i = 0; i < userMoves.length; ++i) {
            int row = this.getCellRow(i);
            int col = this.getCellColumn(i);
            int move = userMoves[i];

            if (move == 1) {
                this.drawCircle(canvas, row, col);
            } else if (move == 0) {
                this.drawCross(canvas, row, col);
            }
        }
    }

    /**
     * Row-major mapping: on a 3-line board, position 7 is row 7/3 = 2 and column 7%3 = 1.
     */
    protected int getCellRow(int boardPosition) {
        return boardPosition/this.numOfLines;
    }

    protected int getCellColumn(int boardPosition) {
        return boardPosition % this.numOfLines;
    }

    /**
     * Draws a yellow oval centred in the cell; its vertical radius stays at 0.35 of the shorter
     * cell side while its horizontal radius follows the animation level.
     */
    protected void drawCircle(Canvas canvas, int row, int col) {
        //calculate its center
        float circleCenterX = this.lineStartX + this.indentX + this.identifierSpaceX + col*this.interLineGapX + this.interLineGapX/2;
        float circleCenterY = this.lineStartY + this.indentY + this.identifierSpaceY + row*this.interLineGapY + this.interLineGapY/2;

        float cellShortSide = Math.min(this.interLineGapX, this.interLineGapY);

        //fraction of the cell used by the circle; the closer the value is to 0.5 the bigger the circle will be
        float padding = 0.35f*cellShortSide;

        // Copies the grid paint, so the stroke width carries over without changing the shared
        // paint.
        Paint paint = new Paint(this.paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.YELLOW);

        float topY = circleCenterY + padding;
        float bottomY = circleCenterY - padding;
        //the horizontal radius shrinks and grows with the animation level
        float rightX = circleCenterX + this.getCircleRadiusForAnimation(padding);
        // At level 8 the factor cos(8*pi/16) is 0 and the oval narrows to a vertical line; at
        // level 16 it is -1, so the left and right values swap.
        float leftX = circleCenterX - this.getCircleRadiusForAnimation(padding);

        canvas.drawOval(leftX, topY, rightX, bottomY, paint);
    }

    /**
     * Draws two lines through the cell centre with the grid paint, each reaching 0.5 of the
     * shorter cell side out from the centre.
     */
    protected void drawCross(Canvas canvas, int row, int col) {
        //calculate its center
        float x = this.lineStartX + this.indentX + this.identifierSpaceX + col*this.interLineGapX + this.interLineGapX/2;
        float y = this.lineStartY + this.indentY + this.identifierSpaceY + row*this.interLineGapY + this.interLineGapY/2;

        float cellShortSide = Math.min(this.interLineGapX, this.interLineGapY);

        //half the length of each line of the cross
        float crossHalfLength = 0.5f*cellShortSide;

        /*
        Each line of the cross is drawn through the cell center at an angle (45 and 135 degrees, in radians),
        rotated further according to the animation level. Cosine gives the X offset and sine the Y offset
        of the line's end points from the center.
        */
        //line at 45 degrees
        float xAdjustment = this.getCrossOffsetForAnimation(crossHalfLength, true, 0.7853981633974483);
        float yAdjustment = this.getCrossOffsetForAnimation(crossHalfLength, false, 0.7853981633974483);
        // At level 8 the extra pi/4 turns the lines to 90 and 180 degrees, forming a plus sign; at
        // level 16 the extra pi/2 puts the first line at 135 degrees and the second at 225, so the
        // cross looks as it did at level 0.
        canvas.drawLine(x + xAdjustment, y + yAdjustment, x - xAdjustment, y - yAdjustment, this.paint);

        //line at 135 degrees
        xAdjustment = this.getCrossOffsetForAnimation(crossHalfLength, true, 2.356194490192345);
        yAdjustment = this.getCrossOffsetForAnimation(crossHalfLength, false, 2.356194490192345);
        canvas.drawLine(x + xAdjustment, y + yAdjustment, x - xAdjustment, y - yAdjustment, this.paint);
    }

    /**
     * For player 1 and then player 0, compares that player's positions with every win state for
     * the board size. Each state the player fully holds gets a yellow line from its first cell to
     * its last, pushed 0.9 of half a cell past both centres.
     */
    protected void highlightSequence(Canvas canvas, int[] userMoves) {
        for (Iterator<Integer> iterator = Arrays.asList(1, 0).iterator(); iterator.hasNext();) {
            Integer playerConstant = iterator.next();
            List<Integer> playerPositions = Utils.getCellPositions(playerConstant, userMoves);
            // Looked up inside the player loop, so it is fetched once per player.
            List<List<Integer>> winStates = Constants.getWinStates(this.numOfLines);

            for (List<Integer> winState : winStates) {
                if (playerPositions.containsAll(winState)) {
                    //calculate the centers of the first and last cells of the sequence
                    int row = this.getCellRow(winState.get(0));
                    int col = this.getCellColumn(winState.get(0));
                    float x = this.lineStartX + this.indentX + this.identifierSpaceX + col*this.interLineGapX + this.interLineGapX/2;
                    float y = this.lineStartY + this.indentY + this.identifierSpaceY + row*this.interLineGapY + this.interLineGapY/2;

                    int endRow = this.getCellRow(winState.get(winState.size() - 1));
                    int endCol = this.getCellColumn(winState.get(winState.size() - 1));
                    float endX = this.lineStartX + this.indentX + this.identifierSpaceX + endCol*this.interLineGapX + this.interLineGapX/2;
                    float endY = this.lineStartY + this.indentY + this.identifierSpaceY + endRow*this.interLineGapY + this.interLineGapY/2;

                    //vertical line case
                    if (col == endCol) {
                        y = y - (this.interLineGapY/2)*0.9f;
                        endY = endY + (this.interLineGapY/2)*0.9f;
                    }

                    //horizontal line case
                    if (row == endRow) {
                        x = x - (this.interLineGapX/2)*0.9f;
                        endX = endX + (this.interLineGapX/2)*0.9f;
                    }

                    //top left to bottom right
                    if (2 - col + row == endRow + (2 - endCol)) {
                        // The test reduces to row - col == endRow - endCol, a top-left to
                        // bottom-right diagonal; the start moves up and left and the end moves
                        // down and right.
                        y = y - (this.interLineGapY/2)*0.9f;
                        endY = endY + (this.interLineGapY/2)*0.9f;
                        x = x - (this.interLineGapX/2)*0.9f;
                        endX = endX + (this.interLineGapX/2)*0.9f;
                    }

                    //top right to bottom left
                    if (row + col == endRow + endCol) {
                        // Equal row + col marks the other diagonal; the start moves up and right
                        // and the end moves down and left.
                        y = y - (this.interLineGapY/2)*0.9f;
                        endY = endY + (this.interLineGapY/2)*0.9f;
                        x = x + (this.interLineGapX/2)*0.9f;
                        endX = endX - (this.interLineGapX/2)*0.9f;
                    }

                    // A fresh paint keeps the yellow colour off the shared grid paint.
                    Paint paint = new Paint(this.paint);
                    paint.setColor(Color.YELLOW);
                    paint.setStrokeWidth(this.strokeWidth);
                    canvas.drawLine(x, y, endX, endY, paint);
                }
            }
        }
    }

    //maps a touch on the board to a cell position; only the down event plays, so one gesture
    //makes one move
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false leaves the touch unhandled when there is no consumer to take the move.
        if (this.gameViewConsumer == null) {
            return false;
        }
        // Other actions are still consumed, so the rest of the gesture stays with this view.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        }

        // Vibration comes before the bounds check, so taps outside the grid also vibrate.
        this.gameViewConsumer.vibrateIfPossible();

        float x = event.getX();
        float y = event.getY();

        // The bounds use the indents and gaps stored by the last init call, so they match the
        // board as last drawn.
        float startX = this.indentX + this.identifierSpaceX;
        float endX = startX + this.numOfLines*this.interLineGapX;

        float startY = this.indentY + this.identifierSpaceY;
        float endY = startY + this.numOfLines*this.interLineGapY;

        if (x < startX || x > endX || y < startY || y > endY)
            return false;

        // Truncation picks the cell: with startX 140 and a gap of 253.3, a tap at x = 500 gives
        // 360/253.3 = 1.42, which is column 1.
        int row = (int)((y - startY)/this.interLineGapY);
        int col = (int)((x - startX)/this.interLineGapX);

        int boardPosition = row*this.numOfLines + col;

        this.gameViewConsumer.updateCellState(boardPosition);
        return true;
    }

    public boolean isAnimate() {
        return this.animate;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;

        if (!animate)
            this.animateLevel = 0;
    }

    public int getAnimateLevel() {
        return this.animateLevel;
    }

    public void setAnimateLevel(int animateLevel) {
        this.animateLevel = animateLevel;
    }

    private float getCircleRadiusForAnimation(float orig) {
        return (float)Math.cos(this.animateLevel*Math.PI/MAX_ANIMATION_LEVELS)*orig;
    }

    /**
     * Returns the X offset (cosine) or Y offset (sine) of a cross line end; the base angle is
     * turned by level*(pi/2)/16, so the full MAX_ANIMATION_LEVELS steps add a quarter turn.
     */
    private float getCrossOffsetForAnimation(float orig, boolean cosine, double radianOffset) {
        double animationInversionFactor = this.animateLevel*(Math.PI/2)/MAX_ANIMATION_LEVELS;
        double totalRadians = radianOffset + animationInversionFactor;
        if (cosine) {
            return (float)Math.cos(totalRadians)*orig;
        }
        return (float)Math.sin(totalRadians)*orig;
    }

    /**
     * Replaces the consumer found at construction, or supplies one when the context was not a
     * consumer.
     */
    public void setGameViewConsumer(IGameViewConsumer gameViewConsumer) {
        this.gameViewConsumer = gameViewConsumer;
    }

    /**
     * The map is kept as given and read on each draw; null clears the insights.
     */
    public void setCellInsights(Map<Integer, Object[]> insightsMap) {
        this.insightsMap = insightsMap;
    }

    /**
     * Draws each insight's drawable as a square 0.9 of the shorter cell side wide, centred in the
     * cell. Its text then starts left of centre with its baseline below centre, and both offsets
     * scale with the cell size.
     */
    public void overlayCellInsights(Canvas canvas) {
        if (this.insightsMap == null)
            return;

        Paint paint;

        // On five-line boards, the text starts further left of the cell centre.
        float xPositionFactor = 0.175f;
        if (this.numOfLines == 5) {
            xPositionFactor = 0.225f;
        }
        float yPositionFactor = 0.2f;

        paint = new Paint(this.insightsTextPaint);
        // Labels beginning with Score use this smaller paint and their own offsets.
        paint.setTextSize(this.insightsTextSize - 7);

        for (Integer position: this.insightsMap.keySet()) {
            Object[] valueArray = this.insightsMap.get(position);
            // Each value must hold a Drawable at index 0 and a String at index 1; other types fail
            // the casts.
            Drawable drawable = (Drawable)valueArray[0];
            String text = (String)valueArray[1];

            Paint textPaintToUse;
            float xFactor = xPositionFactor;
            float yFactor = yPositionFactor;
            if (text.startsWith("Score")) {
                textPaintToUse = paint;
                xFactor = 0.2f;
                yFactor = 0.25f;
            } else {
                textPaintToUse = this.insightsTextPaint;
            }

            int row = this.getCellRow(position);
            int col = this.getCellColumn(position);

            float cellCenterX = this.lineStartX + this.indentX + this.identifierSpaceX + col*this.interLineGapX + this.interLineGapX/2;
            float cellCenterY = this.lineStartY + this.indentY + this.identifierSpaceY + row*this.interLineGapY + this.interLineGapY/2;

            float cellShortSide = Math.min(this.interLineGapX, this.interLineGapY);
            float bboxPadding = 0.45f*cellShortSide;
            int left = (int)(cellCenterX - bboxPadding);
            int right = (int)(cellCenterX + bboxPadding);
            int top = (int)(cellCenterY - bboxPadding);
            int bottom = (int)(cellCenterY + bboxPadding);
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(canvas);

            canvas.drawText(text, cellCenterX - xFactor*this.interLineGapX, cellCenterY + yFactor*this.interLineGapY, textPaintToUse);
        }
    }
}
