// Stand-in replacement for the com.pheelicks.visualizer library, which no registry here serves.
// Written from the app's callers (RadioView); it holds only the members they use.
package com.pheelicks.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.util.Log;
import android.view.View;

import com.pheelicks.visualizer.renderer.Renderer;

import java.util.ArrayList;
import java.util.List;

import ua.meltevel.androidtvtenettv.controller.IExtendedPlayer;

/**
 * Captures the audio of a player's session and has its renderers draw each captured frame.
 */
public class VisualizerView extends View {
    private static final String TAG = "VisualizerView";

    private final List<Renderer> mRenderers = new ArrayList<>();
    private final Rect mRect = new Rect();
    private Visualizer mVisualizer;
    private byte[] mWaveform;
    private byte[] mFft;

    public VisualizerView(Context context) {
        super(context);
    }

    /**
     * Starts capturing the waveform and FFT of the player's audio session, dropping any earlier
     * link. Capture needs the RECORD_AUDIO permission; without it the view stays unlinked and
     * draws nothing.
     */
    public void link(IExtendedPlayer player) {
        release();
        try {
            mVisualizer = new Visualizer(player.getAudioSessionId());
            mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                    mWaveform = waveform;
                    invalidate();
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                    mFft = fft;
                    invalidate();
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, true);
            mVisualizer.setEnabled(true);
        } catch (RuntimeException e) {
            Log.w(TAG, "Audio capture not available", e);
            release();
        }
    }

    /**
     * Stops capturing and frees the capture engine; the last frame is cleared.
     */
    public void release() {
        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }
        mWaveform = null;
        mFft = null;
        invalidate();
    }

    public void addRenderer(Renderer renderer) {
        mRenderers.add(renderer);
    }

    public void clearRenderers() {
        mRenderers.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mWaveform == null || mFft == null)
            return;
        mRect.set(0, 0, getWidth(), getHeight());
        for (Renderer renderer : mRenderers)
            renderer.render(canvas, mWaveform, mFft, mRect);
    }
}
