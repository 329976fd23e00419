/*
 * Fills whatever canvas it is drawn on with a repeating pattern of another drawable. The
 * constructor renders that drawable once at its intrinsic size into a bitmap and wraps it in a
 * shader that repeats along both axes. draw then paints with that shader.
 */
package com.tortevia.tictactoenew;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class TileDrawable extends Drawable {
    private Drawable tile;
    private Paint paint;

    public TileDrawable(Drawable input) {
        this.tile = input;

        paint = new Paint();
        BitmapShader shader = new BitmapShader(getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        paint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas) {
        // drawPaint fills the canvas clip, not this drawable's bounds.
        canvas.drawPaint(paint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    private Bitmap getBitmap() {
        // The source must report a positive intrinsic width and height, because a bitmap cannot be
        // created with a zero or negative size.
        Bitmap workingBit = Bitmap.createBitmap(this.tile.getIntrinsicWidth(), this.tile.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(workingBit);
        this.tile.setBounds(0, 0, this.tile.getIntrinsicWidth(), this.tile.getIntrinsicHeight());
        this.tile.draw(canvas);

        return workingBit;
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the tile bitmap has an alpha channel.
        return PixelFormat.TRANSLUCENT;
    }
}
