/*
 * Draws a 270-degree gauge: a gray track, a blue arc proportional to progress over max, the
 * progress number near the centre and the bottom text near the lower edge. Each setter stores its
 * value and calls invalidate, so onDraw repaints with it. All sizes scale with the view's width
 * and height.
 */
package com.belroria.app.slawear;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An arc filled to the progress, with the number in the middle and a text below it.
 */
public class ArcProgress extends View {
    private static final float ARC_ANGLE = 270f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress = 0;
    private int max = 200;
    private String bottomText = "";
    private int textColor = Color.BLACK;

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Only values above max are clamped; for example, 250 becomes 200.
        this.progress = Math.min(progress, max);
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public String getBottomText() {
        return bottomText;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the width, and the arc rectangle is inset by it so the thick
        // line stays inside the view.
        float stroke = getWidth() / 12f;
        rect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        // With 0 degrees at three o'clock and angles running clockwise, the start is 270 - 135 =
        // 135 degrees, so the arc runs from lower left over the top to lower right and leaves the
        // gap at the bottom.
        float start = 270 - ARC_ANGLE / 2;
        paint.setColor(Color.GRAY);
        canvas.drawArc(rect, start, ARC_ANGLE, false, paint);
        paint.setColor(Color.rgb(25, 118, 210));
        // For example, progress 100 of max 200 sweeps 270*100/200 = 135 degrees.
        canvas.drawArc(rect, start, ARC_ANGLE * progress / max, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getHeight() / 4f);
        // The baseline is moved down by a twelfth of the height so the large digits sit roughly
        // centred.
        canvas.drawText(String.valueOf(progress), getWidth() / 2f, getHeight() / 2f + getHeight() / 12f, paint);
        paint.setTextSize(getHeight() / 10f);
        canvas.drawText(bottomText, getWidth() / 2f, getHeight() - stroke, paint);
    }
}
