/*
 * Full-screen menu built from the menu_dlg layout, with left, centre and right frame containers.
 * Pane widths come from layout weights. A custom view added to the left or right pane slides in
 * from the right on show. On back, it slides out to the right before the dialog dismisses. Outer
 * padding is 20 dp or 0, depending on preferences.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import tenet.lib.base.Anim;
import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Utils;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class MenuDlg extends DialogFullScreen implements Interfaces {
    /**
     * The most recently added custom view; it alone drives the show and back animations.
     */
    private View mCustomView;
    private final FrameLayout mContainerLeft;
    private final FrameLayout mContainerRight;
    private final FrameLayout mContainerCenter;

    public MenuDlg(Context context) {
        super(context, LayoutInflater.from(context).inflate(R.layout.menu_dlg, null, false));
        mContainerLeft = mContentView.findViewById(R.id.mContainerLeft);
        mContainerRight = mContentView.findViewById(R.id.mContainerRight);
        mContainerCenter = mContentView.findViewById(R.id.mContainerCenter);
        int padding = Utils.dpToPx(App.prefs().usePadding() ? 20 : 0);
        mContentView.setPadding(padding, padding, padding, padding);
    }

    /**
     * True when the left pane holds any child.
     */
    boolean isLeft() {
        return mContainerLeft.getChildCount() > 0;
    }

    public MenuDlg setCustomView(boolean leftPane, View view) {
        (leftPane ? mContainerLeft : mContainerRight).addView(view);
        mCustomView = view;
        return this;
    }

    @Override
    public void onBackPressed() {
        if (mCustomView != null) {
            // With a custom view present, back always animates and dismisses, so the base
            // OnBackPress hook is not consulted.
            Animation[] anims = {getDlgAnimation(true)};
            new Anim.AnimList(anims) {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    MenuDlg.this.dismiss();
                }
            }.start(mCustomView);
        } else {
            super.onBackPressed();
        }
    }

    public void setCenterWeight(float weight) {
        // Changes the params object in place and requests no new layout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainerCenter.getLayoutParams();
        lp.weight = weight;
    }

    public void setContainerWeight(boolean leftPane, float weight) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) (leftPane ? mContainerLeft : mContainerRight).getLayoutParams();
        lp.weight = weight;
    }

    @Override
    public void show() {
        super.show();
        if (mCustomView != null) {
            mCustomView.startAnimation(getDlgAnimation(false));
        }
    }

    /**
     * 150 ms linear slide measured in own widths: closing moves 0 → 1 (out to the right), opening
     * moves 1 → 0.
     */
    Animation getDlgAnimation(boolean closeTo) {
        return Anim.CREATOR.duration(150)
                .setInterpolator(new LinearInterpolator())
                .transHorzRel(closeTo ? 0 : 1, closeTo ? 1 : 0);
    }
}
