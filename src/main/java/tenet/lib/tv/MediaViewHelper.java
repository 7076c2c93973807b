/*
 * Shows or hides a progress view in response to numeric media events. Events 1 and 2 hide it and
 * events 16 and 32 show it. Event 128 hides it and event 64 shows it, but only after
 * setShowOnBuffering(true). Subclasses can override onShowProgress and onHideProgress to change
 * how visibility is applied.
 */
package tenet.lib.tv;

import android.view.View;

public class MediaViewHelper implements MediaEventListener {
    private View mProgress;
    private boolean mShowOnBuffering = false;

    public MediaViewHelper(View progress) {
        mProgress = progress;
    }

    @Override
    public void onVideoEvent(int event, Object code, Object message, Object urlStr) {
        switch (event) {
            case 1:
            case 2:
                onHideProgress(mProgress, event);
                break;
            case 128:
                if (!mShowOnBuffering)
                    break;
                onHideProgress(mProgress, event);
                break;
            // When enabled, 64 falls through to the show branch shared with 16 and 32. Otherwise
            // the break skips it.
            case 64:
                if (!mShowOnBuffering)
                    break;
            case 16:
            case 32:
                onShowProgress(mProgress, event);
                break;
        }
    }

    protected void onShowProgress(View progress, int event) {
        progress.setVisibility(View.VISIBLE);
    }
    protected void onHideProgress(View progress, int event) {
        progress.setVisibility(View.GONE);
    }

    public void setShowOnBuffering(boolean showOnBuffering) {
        mShowOnBuffering = showOnBuffering;
    }
}
