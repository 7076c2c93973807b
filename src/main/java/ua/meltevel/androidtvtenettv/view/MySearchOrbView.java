/*
 * Search orb whose color animation is switched off and whose colors come from one static palette,
 * so it keeps a fixed, unselected look. Both constructors run the same setup, and the focus
 * overrides only pass through to the leanback base class.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.leanback.widget.SearchOrbView;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class MySearchOrbView extends SearchOrbView {

	public MySearchOrbView(Context context) {
		super(context);
		init();
	}

	public MySearchOrbView(Context context, AttributeSet attrs) {
		super(context, attrs);
        init();
	}


    private void init() {
        enableOrbColorAnimation(false);
        setOrbColors(getDefaultColors());
        setSelected(false);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        boolean res = super.requestFocus(direction, previouslyFocusedRect);
        return res;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * Static, so other code can build the same color pair; the first color is read from the
     * app-wide resources rather than from this view's context.
     */
    public static Colors getDefaultColors() {
		return new Colors( App.res().getColor(R.color.search_opaque), 0xFF000088);
    }

}
