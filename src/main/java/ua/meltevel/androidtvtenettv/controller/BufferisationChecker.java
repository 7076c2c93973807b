/*
 * Flags a buffering problem when buffering starts three times within fifteen seconds. Each
 * buffering-start event (id 64) adds a timestamp to a sliding window that holds the newest three.
 * Once the window is full, the error flag is recomputed from the age of its oldest entry. Callers
 * poll isError and call reset to clear both the flag and the window.
 */
package ua.meltevel.androidtvtenettv.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tenet.lib.tv.MediaEventListener;

public class BufferisationChecker implements MediaEventListener {

    private static final int BUFFERISATION_COUNT = 3;
    private static final long CHECK_BUFFERISATION_INTERVAL = TimeUnit.SECONDS.toMillis(15);

    private List<Long> mBufferTimes = new ArrayList<>();
    private boolean bufferingError = false;

    @Override
    public void onVideoEvent(int id, Object o, Object o1, Object o2) {
        switch (id) {
            // buffering started
            case 64:

                mBufferTimes.add(System.currentTimeMillis());

                // Keeps only the newest BUFFERISATION_COUNT timestamps, so a fourth start drops
                // the first one.
                while (mBufferTimes.size() > BUFFERISATION_COUNT) {
                    mBufferTimes.remove(0);
                }

                if (mBufferTimes.size() == BUFFERISATION_COUNT) {
                    Long start = mBufferTimes.get(0);
                    long now = System.currentTimeMillis();

                    // Example: starts at 0 s, 5 s and 12 s give 12000 ms, below 15000, so the flag
                    // is set. A fourth start at 20 s leaves the window at 5–20 s, which is 15000
                    // ms and not below the interval, so the flag is cleared again.
                    bufferingError = (now - start) < CHECK_BUFFERISATION_INTERVAL;
                }
                break;

        }
    }

    public boolean isError() {
        return bufferingError;
    }

    public void reset() {
        bufferingError = false;
        mBufferTimes.clear();
    }
}
