/*
 * Image view that draws one pulsing circle over a chosen point from a fixed coordinate table,
 * scaled to a target size. Callers set totalX and totalY, pick an index with setPoint, and drive
 * the animation through setTime, which invalidates the view to trigger onDraw. Time values from 0
 * to 2000 are folded into a rise to 1000 and a fall back. The circle grows and shifts from light
 * grey toward purple as time rises. Setup is skipped in the layout editor, so the paints exist
 * only at runtime.
 */
package de.blinkt.openvpn.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

public class Flicker extends AppCompatImageView {
    private float screenHeightPixel;
    private float screenWidthPixel;
    private Paint fillPaint, strokePaint;
    private float offsetX;
    private int CIRCLE_STROKE_COLOR = Color.WHITE;
    private int CIRCLE_FILL_COLOR = Color.parseColor("#880088");
    /**
     * Set once in initialize to 4% of the display width.
     */
    private float CIRCLE_RADIUS;
    private float CIRCLE_SPACE;
    private float Y_POSITION;

    private int totalY, totalX;

    /**
     * Coordinates are in a 1080-by-530 reference frame that onDraw scales to totalX by totalY. The
     * table holds 15 entries, so setPoint values must lie in 0..14 or onDraw throws.
     */
    public Point[] points = new Point[]{
            new Point(632, 150),
            new Point(781, 209),
            new Point(387, 264),
            new Point(550, 290),
            new Point(642, 324),
            new Point(734, 336),
            new Point(874, 335),
            new Point(1017, 290),
            new Point(275, 370),
            new Point(418, 361),
            new Point(556, 441),
            new Point(688, 462),
            new Point(1010, 464),
            new Point(178, 496),
            new Point(283, 495)
    };
    /**
     * Folded time, from 0 to 1000 for inputs from 0 to 2000.
     */
    private float time;
    private int point;

    public Flicker(Context context) {
        super(context);
        if (!isInEditMode())
            initialize();
    }

    public Flicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            initialize();
    }

    public Flicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
            initialize();
    }

    public void setTotalX(int totalX) {
        this.totalX = totalX;
    }

    public void setTotalY(int totalY) {
        this.totalY = totalY;
    }

    public void setPoint(int p) {
        point = p;
    }

    private void initialize() {
        screenWidthPixel = getResources().getDisplayMetrics().widthPixels;

        // Once laid out, the fields are replaced with the view's own size and the listener removes
        // itself. The radius and stroke width are computed below from the display width, before
        // this runs.
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Ensure you call it only once :
                        screenHeightPixel = getHeight();
                        screenWidthPixel = getWidth();
                        // removeOnGlobalLayoutListener exists only from API 16; older devices use
                        // the deprecated name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
        screenHeightPixel = getResources().getDisplayMetrics().heightPixels;

        CIRCLE_RADIUS = screenWidthPixel * 0.04f;
        CIRCLE_SPACE = screenWidthPixel * 0.02f;

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(CIRCLE_FILL_COLOR);
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(CIRCLE_STROKE_COLOR);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(screenWidthPixel * .0035f);
    }


    /**
     * Mirrors around 1000. For example, 1500 becomes 500 and 800 stays 800, so a 0-2000 sweep
     * pulses up and back down.
     */
    public void setTime(float time) {
        if (time > 1000)
            this.time = 2000 - time;
        else
            this.time = time;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The math is done in int before widening. For example, point 0 with totalY 1060 gives
        // 150*1060/530 = 300.
        float y = points[point].y * totalY / 530;
        float x = points[point].x * totalX / 1080;

        float r = CIRCLE_RADIUS;
        // At time 0 both channels are 238 (#eeeeee). At time 1000, red is 138 (8a) and green is 79
        // (4f), giving #8a4f8a.
        int red = (int) (238 - 150 * time / 1500f);
        int green = (int) (238 - time * 238 / 1500f);
        String redHex = Integer.toHexString(red);
        String greenHex = Integer.toHexString(green);
        if (redHex.length() == 1)
            redHex = "0" + redHex;
        if (greenHex.length() == 1)
            greenHex = "0" + greenHex;

        // Red and blue share one value, so the colour moves from grey toward purple.
        String color = "#" + redHex + greenHex + redHex;
        fillPaint.setColor(Color.parseColor(color));
        // The radius scales with time: at 0 it is 0 and nothing shows, and at 1000 it is about
        // 0.43 of CIRCLE_RADIUS.
        float rr = (float) (r * ((time / 1500f) * 1.3)) / 2;
        canvas.drawCircle(x, y, rr, fillPaint);
    }

}
