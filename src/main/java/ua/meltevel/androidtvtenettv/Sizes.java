/*
 * Supplies per-device-type pixel, text and line sizes for UI elements, chosen at call time from
 * App's phone and screen-height checks. Each Sizes constant holds box, phone and tall-phone values
 * and applies the chosen one as a text size, a line count or a square layout size. The nested
 * Layout enum derives heights from widths by a fixed ratio and applies both to views.
 */
package ua.meltevel.androidtvtenettv;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tenet.lib.base.utils.Utils;

public enum Sizes {
    FONT_TITLE(32, 24),
    CHANNEL_LOGO_SIZE(Utils.dpToPx(120), Utils.dpToPx(84)),
    FONT_SUBTITLE(16, 14),
    LINES_SUBTITLE(6, 5),
    LINES_SEARCH_FILM_SUBTITLE(4, 3),
    FONT_VIDEO_TITLE(28, 22),
    FONT_VIDEO_SUBTITLE(26, 20),
    FONT_CATEGORY_TITLE(20, 18),
    FONT_FILM_INFO_ACTORS(17, 14),
    FILM_INFO_RECOMENDED_HEIGHT(Utils.dpToPx(60), Utils.dpToPx(120), Utils.dpToPx(200)),
    FILM_INFO_BUTTON_PAD(10, 4);
    public int phoneSize;
    public int boxSize;
    public int bigHeightSize;

    /**
     * The two-value form reuses the box value for tall phones; for example, FONT_TITLE gives 32 on
     * a box, 24 on a phone and 32 on a tall phone.
     */
    Sizes(int boxSize, int phoneSize) {
        this(boxSize, phoneSize, boxSize);
    }

    Sizes(int boxSize, int phoneSize, int bigHeightSize) {
        this.phoneSize = phoneSize;
        this.boxSize = boxSize;
        this.bigHeightSize = bigHeightSize;
    }

    public int size() {
        // Box devices always get boxSize, while phones get bigHeightSize when App.isBigHeight is
        // true and phoneSize otherwise.
        return App.isPhone() ? App.isBigHeight() ? bigHeightSize : phoneSize : boxSize;
    }

    /**
     * The value goes to setTextSize(float), which treats it as scaled pixels.
     */
    public void set(TextView textView) {
        if (textView != null)
            textView.setTextSize(size());
    }

    public void setLines(TextView textView) {
        if (textView != null)
            textView.setMaxLines(size());
    }

    /**
     * Sets both width and height to size(), so the view must already have layout params.
     */
    public void setLayout(View view) {
        if (view == null)
            return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = params.height = size();
        view.setLayoutParams(params);
    }

    public enum Layout {
        FILM_INFO_IMAGE(1.6667f, Utils.dpToPx(144), Utils.dpToPx(100)),
        SETTING_REEL_IMAGE(1f, Utils.dpToPx(70), Utils.dpToPx(40)),
        SETTING_LAYOUT(0.818181f, Utils.dpToPx(220), Utils.dpToPx(180)),
        FILM_REEL_IMAGE(1.6667f, Utils.dpToPx(120), Utils.dpToPx(84)),
        FILM_RECCOMEND_IMAGE(1.6667f, Utils.dpToPx(120), Utils.dpToPx(70));
        private final int boxWidth;
        private final int phoneWidth;
        private final int boxHeight;
        private final int phoneHeight;

        /**
         * Height is the width times kk, truncated to an int; for example, a 100 px width with
         * 1.6667 gives a height of 166.
         */
        Layout(float kk, int boxSize, int phoneSize) {
            this.boxWidth = boxSize;
            this.phoneWidth = phoneSize;
            this.boxHeight = (int) (kk * boxWidth);
            this.phoneHeight = (int) (kk * phoneSize);
        }

        public int width() {
            // The choice here depends on small screen height, not on whether the device is a
            // phone.
            return App.isSmallHeight() ? phoneWidth : boxWidth;
        }

        public int height() {
            return App.isSmallHeight() ? phoneHeight : boxHeight;
        }

        public void set(View view) {
            if (view == null)
                return;
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams == null) {
                view.setMinimumWidth(width());
                view.setMinimumHeight(height());
            } else {
                // A minimum size is replaced only when it is positive and equal to the current
                // layout size, so minimums set elsewhere to other values are kept.
                if (view.getMinimumWidth() > 0 && layoutParams.width == view.getMinimumWidth())
                    view.setMinimumWidth(width());
                if (view.getMinimumHeight() > 0 && layoutParams.height == view.getMinimumHeight())
                    view.setMinimumHeight(height());
                layoutParams.width = width();
                layoutParams.height = height();
            }
        }


    }
}
