/*
 * Custom view that draws the score line under the board: a white cross with player 1's name and
 * win count on the left, and a yellow circle with player 2's on the right. The label of the side
 * whose turn it is takes the accent colour. In online play it also marks which name is the local
 * player and draws an avatar beside each marker. Avatars download on background threads and are
 * handed back through a Handler. A placeholder drawable is drawn until they arrive. All names,
 * counts and online flags are read from the Datastore singleton on every draw.
 */
package com.tortevia.tictactoenew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class ResultView extends View {

    private GameActivity gameActivity = null;
    private Bitmap thisPlayerBitmap, otherPlayerBitmap;
    private Drawable anonymousPerson;

    private Handler handler;

    /**
     * Marker half-size is the view height divided by this. For example, 200 px high gives a 20 px
     * half-size, so each marker is 40 px across.
     */
    private final float factor = 10f;
    private float textSize = 25f;

    public ResultView(Context context) {
        super(context);
        // The view must live inside a GameActivity. It reads the turn and device size from it, and
        // any other context fails this cast.
        gameActivity = (GameActivity) context;
        init();
    }

    public ResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gameActivity = (GameActivity) context;
        init();
    }

    public ResultView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gameActivity = (GameActivity) context;
        init();
    }

    private void init() {
        // With no argument the Handler binds to the constructing thread's looper, normally the UI
        // thread. That is where the downloaded bitmaps get assigned.
        handler = new Handler();
        updateBitmaps();
        anonymousPerson = gameActivity.getResources().getDrawable(R.drawable.anonymous_person);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String player1Name = Datastore.getInstance().getPlayerName("player1");
        String player2Name = Datastore.getInstance().getPlayerName("player2");

        // The requester is shown as player 1, so the suffix goes on player 1's name for the
        // requester and on player 2's name otherwise.
        if (Datastore.getInstance().isPlayingOnline()) {
            if (Datastore.getInstance().isOnlinePlayRequester())
                player1Name += " " + getResources().getString(R.string.youSuffix);
            else
                player2Name += " " + getResources().getString(R.string.youSuffix);
        }

        // Recomputed and converted from dp to pixels on every draw, so it follows the current
        // activity's metrics.
        textSize = Utils.getPxFromDp(Utils.getResultViewTextSizeBasedOnDeviceDiagonalSize(gameActivity), gameActivity);

        drawCrossAndMsg(canvas, player1Name + "   " + Datastore.getInstance().getWinCount("player1"));
        drawCircleAndMsg(canvas, player2Name + "   " + Datastore.getInstance().getWinCount("player2"));
    }

    /**
     * For example, with a 200 px high, 1000 px wide view, the circle is centred at (600, 150) with
     * radius 20. Its text starts at x = 640 on the same baseline.
     */
    private void drawCircleAndMsg(Canvas canvas, String msg) {
        float height = canvas.getClipBounds().height();
        float width = canvas.getClipBounds().width();

        float markerHalfSize = height / factor;
        float y = 3f * height / 4;
        float x = 0.6f * width;

        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        canvas.drawCircle(x, y, markerHalfSize, paint);

        if (Datastore.getInstance().isPlayingOnline()) {
            // Mirrors the cross side. The requester sees the opponent's picture here and their own
            // picture by the cross.
            Bitmap playerIcon = Datastore.getInstance().isOnlinePlayRequester() ? otherPlayerBitmap : thisPlayerBitmap;
            // The avatar is a square half the view height, pinned to the top edge and aligned with
            // the label's left edge.
            drawPlayerPic(x + 2 * markerHalfSize, 0, height / 2, playerIcon, canvas);
        }

        Paint msgPaint = new Paint();
        msgPaint.setColor(Color.WHITE);
        msgPaint.setTextSize(textSize);
        // Turn value 1 belongs to the circle player and value 0 to the cross player.
        if (gameActivity.getGameTurnToPlay() == 1)
            msgPaint.setColor(getResources().getColor(R.color.colorAccent));
        canvas.drawText(msg, x + 2 * markerHalfSize, y, msgPaint);
    }

    private void drawCrossAndMsg(Canvas canvas, String msg) {
        float height = canvas.getClipBounds().height();
        float width = canvas.getClipBounds().width();

        float markerHalfSize = height / factor;
        float y = 3f * height / 4;
        float x = 0.1f * width;

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(5f);
        // Two diagonals through (x, y) spanning the marker half-size in each direction form the
        // cross.
        canvas.drawLine(x - markerHalfSize, y - markerHalfSize, x + markerHalfSize, y + markerHalfSize, paint);
        canvas.drawLine(x + markerHalfSize, y - markerHalfSize, x - markerHalfSize, y + markerHalfSize, paint);

        if (Datastore.getInstance().isPlayingOnline()) {
            Bitmap playerIcon = Datastore.getInstance().isOnlinePlayRequester() ? thisPlayerBitmap : otherPlayerBitmap;
            drawPlayerPic(x + 2 * markerHalfSize, 0, height / 2, playerIcon, canvas);
        }

        Paint msgPaint = new Paint();
        msgPaint.setColor(Color.WHITE);
        msgPaint.setTextSize(textSize);
        if (gameActivity.getGameTurnToPlay() == 0)
            msgPaint.setColor(getResources().getColor(R.color.colorAccent));
        canvas.drawText(msg, x + 2 * markerHalfSize, y, msgPaint);

    }

    /**
     * Only acts when playing online. Your own picture loads only if you are not anonymous and have
     * a non-empty URL. The opponent's loads whenever their URL is non-empty.
     */
    public void updateBitmaps() {
        if (Datastore.getInstance().isPlayingOnline()) {
            if (!Datastore.getInstance().isStayAnonymous()) {
                if (!Datastore.getInstance().getPublicPhotoUrl().isEmpty()) {
                    new Thread(() -> {
                        Bitmap bitmap = Utils.getImageBitmapFromPhotoUrl(Datastore.getInstance().getPublicPhotoUrl());
                        // The assignment runs on the handler's thread, and the new picture shows
                        // on the next draw of the view.
                        handler.post(() -> thisPlayerBitmap = bitmap);
                    }).start();
                }
            }
            if (!Datastore.getInstance().getOtherOnlinePlayer().getPhotoUrl().isEmpty()) {
                new Thread(() -> {
                    Bitmap bitmap = Utils.getImageBitmapFromPhotoUrl(Datastore.getInstance().getOtherOnlinePlayer().getPhotoUrl());
                    handler.post(() -> otherPlayerBitmap = bitmap);
                }).start();
            }
        }
    }

    /**
     * Draws the bitmap scaled into the square, or the anonymous placeholder while no bitmap has
     * been loaded.
     */
    private void drawPlayerPic(float x, float y, float imageSize, Bitmap playerIcon, Canvas canvas) {
        Rect rect = new Rect((int) x, (int) y, (int) (x + imageSize), (int) (y + imageSize));
        if (playerIcon != null) {
            canvas.drawBitmap(playerIcon, null, rect, new Paint());
        } else {
            anonymousPerson.setBounds(rect);
            anonymousPerson.draw(canvas);
        }
    }
}
