// Stand-in replacement for the com.pheelicks.visualizer library, which no registry here serves.
// Written from the app's callers (RadioView); it holds only the members they use.
package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Frequency bars across the width of the view, standing on the bottom edge or hanging from the
 * top one. There is a bar for every divisions-th frequency bin.
 */
public class BarGraphRenderer extends Renderer {
    private final int mDivisions;
    private final Paint mPaint;
    private final boolean mTop;

    public BarGraphRenderer(int divisions, Paint paint, boolean top) {
        mDivisions = divisions;
        mPaint = paint;
        mTop = top;
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        int bins = bins(fft);
        for (int k = 1; k < bins; k += mDivisions) {
            float x = rect.left + rect.width() * k / (float) bins;
            float length = level(fft, k) * scale(rect.height());
            if (mTop)
                canvas.drawLine(x, rect.top, x, rect.top + length, mPaint);
            else
                canvas.drawLine(x, rect.bottom, x, rect.bottom - length, mPaint);
        }
    }
}
