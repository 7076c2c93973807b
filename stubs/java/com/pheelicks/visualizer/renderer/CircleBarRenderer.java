// Stand-in replacement for the com.pheelicks.visualizer library, which no registry here serves.
// Written from the app's callers (RadioView); it holds only the members they use.
package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Frequency bars pointing outwards from a circle in the middle of the view, a quarter of its
 * smaller side across. There is a bar for every divisions-th frequency bin.
 */
public class CircleBarRenderer extends Renderer {
    private final Paint mPaint;
    private final int mDivisions;
    private final boolean mCycleColor;

    public CircleBarRenderer(Paint paint, int divisions, boolean cycleColor) {
        mPaint = paint;
        mDivisions = divisions;
        mCycleColor = cycleColor;
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        if (mCycleColor)
            cycleColor(mPaint);
        int bins = bins(fft);
        float radius = Math.min(rect.width(), rect.height()) / 4f;
        for (int k = 1; k < bins; k += mDivisions) {
            double angle = 2 * Math.PI * (k - 1) / (bins - 1);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float outer = radius + level(fft, k) * scale(radius);
            canvas.drawLine(rect.centerX() + cos * radius, rect.centerY() + sin * radius,
                    rect.centerX() + cos * outer, rect.centerY() + sin * outer, mPaint);
        }
    }
}
