package com.fw.gps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the fence circle of radius pixels, centred in the view. The owner sizes the view to twice
 * the radius and sets radius before it is laid out again.
 */
public class RingView extends View {

    public double radius;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RingView(Context context) {
        super(context);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(60, 255, 0, 0));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);
        strokePaint.setColor(Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = (float) radius;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, fillPaint);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.max(r - 1, 0), strokePaint);
    }
}
