/*
 * Draws a seek bar thumb: a filled circle with a 15 dp radius, with an optional bitmap over it.
 * Each constructor converts the radius to pixels through the stored context before setColor builds
 * the paints. draw then positions everything from the current bounds, so the owner must call
 * setBounds before drawing.
 */
package com.elvoro.comboseekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class CustomThumbDrawable extends Drawable {

    private Context mContext;

    private Bitmap mBitmap;
    private Paint circlePaint;
    private Paint innerCirclePaint;

    private float mRadius;

    public CustomThumbDrawable(Context context, int color) {
        mContext = context;
        // toPix reads mContext, so the context has to be stored first; at a display density of 2
        // this radius becomes 30 px.
        mRadius = toPix(15);
        setColor(color);
    }

    public CustomThumbDrawable(Context context, Bitmap bitmap) {
        mContext = context;
        mBitmap = bitmap;
        mRadius = toPix(15);
        setColor(Color.BLACK);
    }

    /**
     * Both paints are replaced rather than recolored, and the invalidation makes the next draw
     * pick up the new color.
     */
    public void setColor(int color) {
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(color);
        innerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerCirclePaint.setColor(Color.rgb(103, 173, 202));
        invalidateSelf();
    }

    public float getRadius() {
        return mRadius;
    }

    @Override
    protected final boolean onStateChange(int[] state) {
        // Every state change triggers a redraw, but returning false reports that the state change
        // did not alter the drawable's appearance.
        invalidateSelf();
        return false;
    }

    @Override
    public final boolean isStateful() {
        return true;
    }

    @Override
    public final void draw(Canvas canvas) {
        // The vertical center is placed a quarter below the bounds' center; for bounds 40 px tall,
        // centerY is 20 and h is 25.
        final int h = getBounds().centerY() * 5 / 4;
        final int x = getBounds().centerX();

        // The circle's left edge, not its center, falls on the bounds' center x, and the bitmap's
        // top-left corner shares that x at the circle's top edge.
        canvas.drawCircle(x + mRadius, h, mRadius, circlePaint);

        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, x, h - mRadius, circlePaint);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        // With a 30 px radius both intrinsic dimensions are 60 px; the int cast drops fractional
        // pixels.
        return (int) (mRadius * 2);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (mRadius * 2);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(final int alpha) {
        // NOOP
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        // NOOP
    }

    private float toPix(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }
}
