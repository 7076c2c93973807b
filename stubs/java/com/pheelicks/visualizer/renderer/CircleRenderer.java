// Stand-in replacement for the com.pheelicks.visualizer library, which no registry here serves.
// Written from the app's callers (RadioView); it holds only the members they use.
package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The waveform bent into a closed ring around the middle of the view: each sample moves the ring
 * out or in from a radius of a third of the view's smaller side.
 */
public class CircleRenderer extends Renderer {
    private final Paint mPaint;
    private final boolean mCycleColor;
    private float[] mPoints;

    public CircleRenderer(Paint paint, boolean cycleColor) {
        mPaint = paint;
        mCycleColor = cycleColor;
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        if (mCycleColor)
            cycleColor(mPaint);
        int n = waveform.length;
        if (mPoints == null || mPoints.length != n * 4)
            mPoints = new float[n * 4];
        float radius = Math.min(rect.width(), rect.height()) / 3f;
        float amplitude = scale(radius / 2);
        float prevX = 0, prevY = 0;
        // One point more than samples, so the last segment joins the first point again.
        for (int i = 0; i <= n; i++) {
            double angle = 2 * Math.PI * i / n;
            float r = radius + sample(waveform, i % n) * amplitude;
            float x = rect.centerX() + (float) Math.cos(angle) * r;
            float y = rect.centerY() + (float) Math.sin(angle) * r;
            if (i > 0) {
                int p = (i - 1) * 4;
                mPoints[p] = prevX;
                mPoints[p + 1] = prevY;
                mPoints[p + 2] = x;
                mPoints[p + 3] = y;
            }
            prevX = x;
            prevY = y;
        }
        canvas.drawLines(mPoints, mPaint);
    }
}
