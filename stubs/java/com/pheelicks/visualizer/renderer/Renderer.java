// Stand-in replacement for the com.pheelicks.visualizer library, which no registry here serves.
// Written from the app's callers (RadioView); it holds only the members they use.
package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws one captured audio frame. The waveform holds unsigned 8-bit samples (128 is silence). The
 * FFT holds the real and imaginary parts of each frequency bin in turn, bin 0 first.
 */
public abstract class Renderer {
    /** The decibel level of a full-scale bin: 10 * log10(128^2 + 128^2). */
    private static final float MAX_DB = 45f;

    private int mSize = 0;
    private float mHue = 0;

    /**
     * The length in pixels a full-scale value is drawn with. 0, the default, fits it to the view.
     */
    public Renderer setSize(int size) {
        mSize = size;
        return this;
    }

    public abstract void render(Canvas canvas, byte[] waveform, byte[] fft, Rect rect);

    protected float scale(float viewLength) {
        return mSize > 0 ? mSize : viewLength;
    }

    /**
     * Turns the paint's hue a little further on each frame, keeping its alpha.
     */
    protected void cycleColor(Paint paint) {
        mHue = (mHue + 1f) % 360f;
        paint.setColor(Color.HSVToColor(Color.alpha(paint.getColor()), new float[]{mHue, 0.7f, 1f}));
    }

    /**
     * Sample i of the waveform, from -1 to 1.
     */
    protected static float sample(byte[] waveform, int i) {
        return ((waveform[i] & 0xFF) - 128) / 128f;
    }

    /**
     * The number of frequency bins in the FFT.
     */
    protected static int bins(byte[] fft) {
        return fft.length / 2;
    }

    /**
     * The level of FFT bin k (from 1 up to bins - 1), from 0 to 1 on a decibel scale.
     */
    protected static float level(byte[] fft, int k) {
        float re = fft[2 * k];
        float im = fft[2 * k + 1];
        float power = re * re + im * im;
        if (power <= 1f)
            return 0f;
        return Math.min(1f, (float) (10 * Math.log10(power)) / MAX_DB);
    }
}
