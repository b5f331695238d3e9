// Stand-in for the circleprogress library's DonutProgress (only a version whose setProgress takes an int is served):
// a view that draws a ring for progress out of max and the percentage in its middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class DonutProgress extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;
    private int max = 100;

    /**
     * This stub reads none of the custom XML attributes, so colours, max and progress keep fixed
     * defaults; the circleprogress DonutProgress reads all of these from them.
     */
    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        text.setColor(Color.DKGRAY);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public int getMax() {
        return max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        ring.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        ring.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, 0, 360, false, ring);
        ring.setColor(Color.rgb(0x3f, 0x51, 0xb5));
        canvas.drawArc(bounds, -90, 360 * progress / max, false, ring);
        text.setTextSize(Math.min(getWidth(), getHeight()) / 5f);
        canvas.drawText(String.format(Locale.ENGLISH, "%d%%", (int) (progress * 100 / max)),
                getWidth() / 2f, getHeight() / 2f + text.getTextSize() / 3, text);
    }
}
