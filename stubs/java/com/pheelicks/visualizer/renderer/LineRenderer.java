// Stand-in replacement for the com.pheelicks.visualizer library, which no registry here serves.
// Written from the app's callers (RadioView); it holds only the members they use.
package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The waveform as a line across the view's middle. A loud frame, one with a sample above 80% of
 * full scale, is drawn again over it with the flash paint.
 */
public class LineRenderer extends Renderer {
    private static final float FLASH_LEVEL = 0.8f;

    private final Paint mPaint;
    private final Paint mFlashPaint;
    private final boolean mCycleColor;
    private float[] mPoints;

    public LineRenderer(Paint paint, Paint flashPaint, boolean cycleColor) {
        mPaint = paint;
        mFlashPaint = flashPaint;
        mCycleColor = cycleColor;
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        if (mCycleColor)
            cycleColor(mPaint);
        int n = waveform.length;
        if (mPoints == null || mPoints.length != (n - 1) * 4)
            mPoints = new float[(n - 1) * 4];
        float amplitude = scale(rect.height() / 2f);
        float peak = 0;
        for (int i = 0; i < n - 1; i++) {
            float s0 = sample(waveform, i);
            float s1 = sample(waveform, i + 1);
            peak = Math.max(peak, Math.abs(s0));
            mPoints[i * 4] = rect.left + rect.width() * i / (float) (n - 1);
            mPoints[i * 4 + 1] = rect.centerY() + s0 * amplitude;
            mPoints[i * 4 + 2] = rect.left + rect.width() * (i + 1) / (float) (n - 1);
            mPoints[i * 4 + 3] = rect.centerY() + s1 * amplitude;
        }
        canvas.drawLines(mPoints, mPaint);
        if (peak > FLASH_LEVEL)
            canvas.drawLines(mPoints, mFlashPaint);
    }
}
