/*
 * Full-screen view that first shows a logo with a progress spinner while loading, then moves the
 * logo aside and shows a row of authorization buttons with a description and the device MAC.
 * show(true) scales the logo in and then fades the progress in. showAuth builds the buttons
 * through createAuthItems and then does one of three things: plays the slide into the button
 * state, shows it at once, or opens registration when the static START_FROM_REGISTER flag is set.
 * Each button carries its settings item as its tag, so a focus change updates the description and
 * a click runs the item's onClick with the hosting Activity. Focus search stays within the buttons
 * and wraps at both ends. onDispatchKey, called by the host for key events, can open a dialog that
 * switches a phone-detected device to box mode.
 */
package ua.meltevel.androidtvtenettv.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tenet.lib.base.Anim;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.MyIPTVAppDelegate;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.card_items.AuthItems;
import ua.meltevel.androidtvtenettv.card_items.SettingItems;

public class LoadAndAuthView extends FrameLayout {

    /**
     * Horizontal inset in pixels for the container and the MAC label; showAuth also subtracts it
     * from the logo's left edge so the slid logo ends at this inset.
     */
    private static final int LEFT_PAD_AUTH = Utils.dpToPx(60);
    /**
     * One-shot flag read and cleared by showAuth: when true, the next showAuth skips the animation
     * and starts registration right away.
     */
    public static boolean START_FROM_REGISTER = false;
    /**
     * Base duration in ms; the description and button entry animations use a third (200 ms) and
     * the hide animation half (300 ms).
     */
    private static final long ANIM_DUR = 600;

    private final LinearLayout mContainer;
    private final ProgressBar mProgress;
    private final View mLogo;
    private final TextView mMac;
    private final View mLogoFrame;
    private final FrameLayout mAuthItemsBack;
    private final ImageView mImageBack;
    /**
     * Set by withTransparentAnim and cleared by the next show(false), so the shrink-and-fade plays
     * only once per request.
     */
    private boolean mWithTransparentAnim = false;

    private final TextView mAuthDescription;
    private final ViewGroup mAuthButtons;
    /**
     * Button holding the trial item, assigned only when the item set contains AuthTry; showAuth
     * hides it for promo users.
     */
    private MainMenuView.MainMenuItem mAuthTryItem;
    /**
     * Non-null while the device-check dialog is open, which keeps onDispatchKey from opening a
     * second one; the dismiss listener sets it back to null.
     */
    private AlertDialog mCheckDeviceDlg = null;

    public LoadAndAuthView(Context context) {
        this(context, null);
    }

    public LoadAndAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the layout's children become children of this FrameLayout and
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.load_and_auth_view, this, true);
        mContainer = findViewById(R.id.mContainer);
        mProgress = findViewById(R.id.loadProgress);
        mLogo = findViewById(R.id.mLogo);
        mMac = findViewById(R.id.mMac);

        mLogoFrame = findViewById(R.id.mLogoFrame);

        mAuthDescription = findViewById(R.id.mAuthDescription);
        mAuthButtons = findViewById(R.id.mAuthButtons);
        mAuthItemsBack = findViewById(R.id.mAuthItemsBack);
        mImageBack = findViewById(R.id.mImageBack);

        mContainer.setPadding(LEFT_PAD_AUTH, 0, LEFT_PAD_AUTH, 0);
        mMac.setPadding(LEFT_PAD_AUTH, Utils.dpToPx(20), 0, 0);
    }


    /**
     * Rebuilds the buttons from scratch on every call. Phones get phone, login and the trial,
     * IPTV.isOurNetwork() gets code and login, and everything else gets all three.
     */
    void createAuthItems() {
        // Clearing first keeps repeated calls from stacking duplicate buttons.
        mAuthButtons.removeAllViews();
        SettingItems.BaseSettingsItem[] items = {
                new AuthItems.AuthByCode(),
                new AuthItems.AuthPhone(),
                new AuthItems.AuthLogin()};

        if (App.isPhone()) {
            items = new SettingItems.BaseSettingsItem[]{
                    new AuthItems.AuthPhone(),
                    new AuthItems.AuthLogin(),
                    new AuthItems.AuthTry()};
        } else if (IPTV.isOurNetwork()){
            items = new SettingItems.BaseSettingsItem[]{
                    new AuthItems.AuthByCode(),
                    new AuthItems.AuthLogin()};
        }

        for (SettingItems.BaseSettingsItem item : items) {
            MainMenuView.MainMenuItem btn = MainMenuView.createButtonItem(item.getName(), item.getIconId());
            // The tag ties the button to its item; onAuthButtonClicked and requestChildFocus read
            // it back from here.
            btn.setTag(item);
            btn.setOnClickListener(this::onAuthButtonClicked);
            if (item instanceof AuthItems.AuthTry) {
                mAuthTryItem = btn;
            }
            mAuthButtons.addView(btn);
            // The count is checked after addView, so the first button (count 1) keeps its margin
            // and each later one gets an 8 dp left gap; this casts the params to
            // MarginLayoutParams.
            if (mAuthButtons.getChildCount() > 1) {
                ((MarginLayoutParams) btn.getLayoutParams()).leftMargin = Utils.dpToPx(8);
            }
        }
        // Leaves the view in the loading state, with buttons hidden and progress shown, until
        // showAuth reveals them.
        showAuthItems(false, false);
    }

    /**
     * Casts both the tag and the context, so it expects an Activity context and a tag set by
     * createAuthItems.
     */
    private void onAuthButtonClicked(View v) {
        ((SettingItems.BaseSettingsItem) v.getTag()).onClick((Activity) getContext());
    }

    /**
     * End callback of the logo scale-in in show(true); the progress fades from 0 to 1 over
     * ANIM_DUR.
     */
    private void onStartLogoShown() {
        mProgress.setVisibility(View.VISIBLE);
        mProgress.startAnimation(Anim.CREATOR.linear(ANIM_DUR).alpha(0, 1));
    }


    /**
     * Runs whenever a descendant gains focus; if the focused view carries a settings item, its
     * description replaces the text above the buttons.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        if (focused.getTag() instanceof SettingItems.BaseSettingsItem) {
            CharSequence descr = ((SettingItems.BaseSettingsItem) focused.getTag()).getDescription();
            mAuthDescription.setText(descr);
        }
        super.requestChildFocus(child, focused);
    }

    public void showAuth(boolean animate) {
        setMacText();
        createAuthItems();
        if (mAuthTryItem != null) {
            // The trial stays visible when IPTV data is missing and is hidden only for a loaded
            // promo user.
            boolean isPromo = IPTV.getData() != null && IPTV.getData().isPromoUser();
            mAuthTryItem.setVisibility(!isPromo ? View.VISIBLE : View.GONE);
        }
        // The flag is cleared before registration opens, so later showAuth calls take the normal
        // path.
        if (START_FROM_REGISTER) {
            START_FROM_REGISTER = false;
            showAuthItems(true, false);
            new AuthItems.AuthRegister().onClick((Activity) getContext());
        } else if (animate) {
            // Distance the logo must move left to reach the inset, read from the current layout: a
            // logo at left 500 px with a 90 px inset gives 410, and translating by -410 leaves it
            // at 90 px.
            int padLeft = mLogoFrame.getLeft() - LEFT_PAD_AUTH;

            mProgress.setVisibility(INVISIBLE);
            // The button background slides in from one full width to the left while the logo
            // moves.
            mAuthItemsBack.startAnimation(Anim.CREATOR.linear(ANIM_DUR).transHorzRel(-1, 0));
            // The buttons are shown only when the logo translation ends; onlyAnim true adds their
            // entry animation.
            Anim.CREATOR.single(Anim.CREATOR.linear(ANIM_DUR).transHorzPixel(0, -padLeft)).endRunnable(() -> showAuthItems(true, true)).start(mLogoFrame);
        } else {
            showAuthItems(true, false);
        }
    }

    /**
     * show switches between the loading state (centred, progress visible) and the auth state
     * (left-aligned, buttons, description and background visible); onlyAnim adds the entry
     * animation.
     */
    private void showAuthItems(boolean show, boolean onlyAnim) {
        mMac.setVisibility(show ? VISIBLE : INVISIBLE);
        setMacText();
        if (show) {
            mContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            if (App.isPhone()) {
                // Phones get a fixed localized title; a later focus change through
                // requestChildFocus replaces it with the focused item's description.
                mAuthDescription.setText(IPTV.str("TENET-TV Авторизация"));
            }
        } else {
            mContainer.setGravity(Gravity.CENTER);
        }
        mProgress.setVisibility(show ? GONE : VISIBLE);
        mAuthDescription.setVisibility(show ? VISIBLE : GONE);
        mAuthButtons.setVisibility(show ? VISIBLE : GONE);
        mAuthItemsBack.setVisibility(show ? VISIBLE : INVISIBLE);
        if (show) {
            // Searches by drawable resource ids, so a button is found only if its view id equals
            // one of these; the phone one is preferred, and if neither matches no button is
            // focused.
            View firstChild = mAuthButtons.findViewById(R.drawable.ic_phone);
            if (firstChild == null) {
                firstChild = mAuthButtons.findViewById(R.drawable.ic_auth);
            }
            if (firstChild != null) {
                firstChild.requestFocus();
            }
        }
        int color;
        color = 0;

        // The container background is set to fully transparent on every call.
        mContainer.setBackgroundColor(color);

        if (onlyAnim) {
            mAuthDescription.startAnimation(Anim.CREATOR.linear(ANIM_DUR/3).scaleVertRel(0, 1, 1));
            mAuthButtons.startAnimation(Anim.CREATOR.linear(ANIM_DUR/3).transVertRel(-0.1f, 0));
        }
    }

    private void setMacText() {
        // Phones get null, which leaves the label empty.
        String mac = App.isPhone() ? null : "MAC: " + IPTV.get().getMacAddr();
        mMac.setText(mac);
    }

    /**
     * Always resets to the loading state first. When visible, the logo scales up from the centre,
     * the progress fades in via onStartLogoShown, and the container's "bg_alpha" animates from 0
     * to 0x99 (153 of 255).
     */
    public void show(boolean isVisible) {
        showAuthItems(false, false);
        setVisibility(isVisible ? VISIBLE : INVISIBLE);
        // The progress stays hidden until the logo scale-in finishes.
        mProgress.setVisibility(View.INVISIBLE);
        if (isVisible) {
            Anim.CREATOR.single(Anim.CREATOR.linear(ANIM_DUR).scaleCenterRel(0, 1)).endRunnable(this::onStartLogoShown).start(mLogo);
            Anim.CREATOR.linear(ANIM_DUR).intAnim("bg_alpha", 0x00, 0x99).start(mContainer);
        } else {
            if (mWithTransparentAnim) {
                startAnimation(Anim.CREATOR.linear(ANIM_DUR / 2).animSet(Anim.CREATOR.scaleCenterRel(1, 0), Anim.CREATOR.alpha(0.5f, 0)));
                mWithTransparentAnim = false;
            }

        }
    }

    @Override
    public View focusSearch(int direction) {
        return super.focusSearch(direction);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // The default search result is filtered below so focus can't leave the button row.
        View v = super.focusSearch(focused, direction);

        // With nothing further in that direction, right wraps to the first button and left to the
        // last; e.g. with three buttons, right on the third goes to the first. Up and down return
        // null.
        if (v == null) {
            if (direction == View.FOCUS_RIGHT) {
                return mAuthButtons.getChildAt(0);
            } else if (direction == View.FOCUS_LEFT) {
                return mAuthButtons.getChildAt(mAuthButtons.getChildCount() - 1);
            }
        } else if (!(v instanceof MainMenuView.MainMenuItem)) {
            return null;
        }

        return v;
    }

    /**
     * Builder-style setter, so it can be chained before show(false).
     */
    public LoadAndAuthView withTransparentAnim() {
        mWithTransparentAnim = true;
        return this;
    }

    public ImageView getImageBack() {
        return mImageBack;
    }

    /**
     * Returns true to consume the key. It fires only on a detected phone not forced to phone mode,
     * for a key from a device that supports D-pad input; Back passes through, and keys are not
     * consumed while the dialog is open.
     */
    public boolean onDispatchKey(KeyEvent event) {
        if (App.isPhone() && !App.prefs().isForcedPhone() && event.getDevice().supportsSource(InputDevice.SOURCE_DPAD)) {
            if (mCheckDeviceDlg == null) {

                if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                    showCheckDeviceDlg();
                    return true;
                }
            }
        }
        return false;
    }

    private void showCheckDeviceDlg() {
        // Yes stores forced-device value 2, re-runs phone detection, re-inits IPTV with a new
        // delegate and restarts the app; No only dismisses, after which the listener clears the
        // field.
        mCheckDeviceDlg = new AlertDialog.Builder(getContext())
                .setTitle(R.string.dev_box_title)
                .setMessage(R.string.dev_box_message)
                .setOnDismissListener(dialog -> mCheckDeviceDlg = null)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    App.prefs().setForcedDevice(2);
                    App.get().checkPhone();
                    IPTV.get().initFromDelegate(new MyIPTVAppDelegate());
                    App.restart();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {})
                .create();
        mCheckDeviceDlg.show();
    }
}
