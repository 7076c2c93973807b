/*
 * Three font size choices, each with a display string, that shrink or enlarge TextViews by a fixed
 * pixel step and make two card layouts taller in the large setting; MEDIUM leaves sizes as they
 * are.
 */
package ua.meltevel.androidtvtenettv;

import android.util.TypedValue;
import android.widget.TextView;

import androidx.leanback.widget.RowHeaderView;

import tenet.lib.base.utils.Utils;

public enum FontSize {
    SMALL, MEDIUM, LARGE;

    public int getStrId() {
        switch(this) {
            default:
            // The default label sits with SMALL so the switch returns on every path.
            case SMALL: return R.string.font_small;
            case MEDIUM: return R.string.font_medium;
            case LARGE: return R.string.font_large;
        }
    }

    public int getCardViewHeight(int id, int heightPx) {
        // Negative heights, such as layout-param constants, pass through; only LARGE on the two
        // card layouts adds 20 dp.
        if (this == MEDIUM || heightPx < 0)
            return heightPx;

        if (id != R.layout.general_card_item && id != R.layout.settings_card_item)
            return heightPx;

        if (this == LARGE)
            return heightPx + Utils.dpToPx(20);

        return heightPx;
    }

    public void applyTextViews(TextView... views) {
        for (TextView tv : views)
            applyTextView(tv);
    }

    public String getText() {
        return App.str(getStrId());
    }

    public void applyTextView(TextView tv) {
        applyTextView(tv, 0);
    }

    private static Integer PX_STEP_SMALL; // размер шага в пикселях при уменьшении или увеличении шрифта
    private static Integer PX_STEP_LARGE; // размер шага в пикселях при уменьшении или увеличении шрифта

    public void applyTextView(TextView tv, float size) {
        if (tv == null)
            return;

        // A positive size is set in pixels first, so the step below applies to it; 0 keeps the
        // view's current size.
        if (size > 0)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        if (this == MEDIUM)
            return;

        if (PX_STEP_LARGE == null)
            PX_STEP_LARGE = Utils.dpToPx(3); // будем в пикселях менять!

        if (PX_STEP_SMALL == null)
            PX_STEP_SMALL = Utils.dpToPx(3); // будем в пикселях менять!

        // The step is taken from the current size, so each call shifts again: with a 6 px step, 30
        // px text becomes 24 px for SMALL, and 18 px for a RowHeaderView, which gets a double
        // step.
        size = tv.getTextSize();

        if (this == SMALL) {
            if (tv instanceof RowHeaderView)
                size -= PX_STEP_SMALL * 2;
            else size -= PX_STEP_SMALL;
        }
        if (this == LARGE) {
            if (tv instanceof RowHeaderView)
                size += PX_STEP_LARGE * 2;
            else size += PX_STEP_LARGE;
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
