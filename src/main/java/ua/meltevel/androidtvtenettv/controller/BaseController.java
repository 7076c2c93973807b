/*
 * Drives the video playback screen on top of Leanback's PlaybackTransportControlGlue, choosing the
 * player adapter (VLC, ExoPlayer or MediaPlayer) from the configured player type before the glue
 * is built. The constructor creates the actions and the load, error and text views, and registers
 * the controller and its adapter as listeners. initViews must run once the host has built its
 * overlay: it reshapes the controls column and inserts the title, subtitle, seek bar and overlay
 * views. Item changes go through setCurItem, or through goNextPrevious, which parks the choice in
 * mDelayedItem so getCurItem reports it until the next setCurItem. onDetachedFromHost unregisters
 * everything and nulls mActivity, and several callbacks check that field so they do nothing
 * afterwards.
 */
package ua.meltevel.androidtvtenettv.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.SeekBar;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import tenet.lib.base.Anim;
import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Utils;
import tenet.lib.base.utils.ViewUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.MediaEventListener;
import tenet.lib.tv.types.BaseCategory;
import tenet.lib.tv.types.IPTVInterfaces;
import tenet.lib.tv.types.PlayerType;
import tenet.lib.tv.types.UserMessage;

import ua.meltevel.androidtvtenettv.Analytics;
import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.Sizes;
import ua.meltevel.androidtvtenettv.VideoMode;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.card_items.BaseCatItem;
import ua.meltevel.androidtvtenettv.dialogs.DialogFullScreen;
import ua.meltevel.androidtvtenettv.dialogs.LongPlayIntervalDlg;
import ua.meltevel.androidtvtenettv.dialogs.PinDialog;
import ua.meltevel.androidtvtenettv.dialogs.RightMenuDlg;
import ua.meltevel.androidtvtenettv.dialogs.TimeEnterDialog;
import ua.meltevel.androidtvtenettv.dialogs.UserMessageDlg;
import ua.meltevel.androidtvtenettv.fragment.VideoPlaybackFragment;
import ua.meltevel.androidtvtenettv.phoneview.PhonePlayerGestureView;
import ua.meltevel.androidtvtenettv.view.BaseSeekBar;
import ua.meltevel.androidtvtenettv.view.LoadView;
import ua.meltevel.androidtvtenettv.view.MenuView;
import ua.meltevel.androidtvtenettv.view.MoveView;
import ua.meltevel.androidtvtenettv.view.RecLayout;

/**
 * SEEKBAR is the seek bar view that subclasses create, ITEM is the playable entry, and CATEGORY
 * supplies the neighbouring items used by goNextPrevious.
 */
public abstract class BaseController<SEEKBAR extends BaseSeekBar, ITEM extends Interfaces.IdNamed, CATEGORY extends BaseCategory>
        extends PlaybackTransportControlGlue<PlayerAdapter> implements Interfaces, MediaEventListener
{
    /**
     * When false, the play/pause action is kept out of the primary row, and onKeyEvent ignores
     * media pause keys.
     */
    private boolean mCanPause = true;
    /**
     * Passed to extPlayer().onPrepareStateChanged. setUrl sets it to true and onDetachedFromHost
     * clears it.
     */
    private boolean mAutoPlayPrepare = false;
    private boolean mShowControllerOnlyTitle = false;
    /**
     * Written by setOnlyTitleForView. onDpadKeycode treats a title-only overlay like a hidden one,
     * so left/right switch items and other D-pad keys expand the overlay.
     */
    boolean mOnlyTitle = false;
    private boolean mCanAddFav = true;
    PlaybackControlsRow.PlayPauseAction mActionPlayPause;
    Action mActionVideoMode;
    Action mActionProgramm;
    Action mActionMore;
    Action mActionTimeShift;
    Action mActionUserMessage;
    protected FragmentActivity mActivity;
    SEEKBAR mSeekBar;
    ControllerHandler mHandler;
    public static final int ID_PARENTAL_CONTROL = 10;
    private static final int ID_USER_MESSAGE = 11;
    private static final int ID_PLAYER_TYPE = 12;
    private PlaybackControlsRow.ThumbsUpAction mActionAddFav;
    private PlaybackControlsRow.ThumbsUpAction mActionParentalControl;
    /**
     * Counts the setError(true) calls for the current item, and each count is handed to the
     * handler's reloadOnError. setCurItem resets it to 0.
     */
    int mErrorsCount = 0;
    long mStartItemTime = 0;
    private boolean mError = false;
    /**
     * Decides whether closing the timeshift dialog also hides the overlay. Pressing Enter in the
     * dialog clears it so the overlay stays open.
     */
    private boolean mHideControllerOnDismiss = true;
    TextView mTitleView;
    private TextView mSubtitleView;
    /**
     * Non-null only while the timeshift dialog is open. The dismiss listener resets it, which lets
     * showTimeshiftDialog act as a toggle.
     */
    private DialogFullScreen mMoveDialog;
    protected String mUrl;
    ViewGroup mTopParent;
    private ViewGroup mViewsParent;
    /**
     * Set by onSystemPause. While it is true, media errors are still reported but the error state
     * is not entered.
     */
    boolean mPaused = false;
    /**
     * Set on detach so that onPreparedStateChanged, which the glue can still call during teardown,
     * skips the player callback.
     */
    private boolean mDetached = false;
    /**
     * Built with the application context so it can exist before any activity view. initViews
     * appends it to the top parent just before the error view.
     */
    public final FrameLayout mUnderVideoView = new FrameLayout(App.get());
    RecLayout mRecLayout;
    ITEM mCurItem;
    /**
     * Written only by restorePlayer, and records the item whose player instance was adopted.
     */
    ITEM mPlayerItem;
    /**
     * Holds the item picked by next/previous that setCurItem has not yet committed. getCurItem and
     * goNextPrevious prefer it over mCurItem.
     */
    private ITEM mDelayedItem;
    protected CATEGORY mCategory;
    protected FrameLayout mBeforeLoadView;
    LoadView mLoadView;
    private TextView mTextLine;
    SurfaceView mSurface;
    final TextView mErrorView;
    private final CopySurface.PlayerPauseBitmap mPlayerPause;
    /**
     * The adapter must exist before the superclass constructor runs, so a static factory creates
     * it inline in the super call.
     */
    BaseController(FragmentActivity activity)
    {
        super(activity, createPlayerAdapter(activity));
        mActivity = activity;
        mHandler = new ControllerHandler(this);


        mActionAddFav = new PlaybackControlsRow.ThumbsUpAction(activity);
        mActionVideoMode = new Action(R.id.action_video_mode);
        mActionProgramm = new Action(R.id.action_program);
        mActionProgramm.setIcon(App.res().getDrawable(R.drawable.ic_programs));
        mActionMore = new Action(R.id.action_more);
        mActionMore.setIcon(App.res().getDrawable(R.drawable.ic_more));
        mActionTimeShift = new Action(R.id.action_timeshift);
        mActionTimeShift.setIcon(App.res().getDrawable(R.drawable.ic_timeshift_advanced));
        // This is called from the base constructor, so an override of getUserMessageType runs
        // before the subclass's own fields are initialised and must not depend on them.
        if (getUserMessageType() != null) {
            mActionUserMessage = new Action(R.id.action_message);
            mActionUserMessage.setIcon(App.res().getDrawable(R.drawable.ic_message));
        }

        mActionVideoMode.setIcon(App.res().getDrawable(getVideoMode().getIconId()));
        // Index 1 selects the outlined drawable, meaning "not in favourites". updateItemInfo
        // switches to index 0 when the item is a favourite.
        mActionAddFav.setIndex(1);
        mActionAddFav.setDrawables(new Drawable[]{
                App.res().getDrawable(R.drawable.ic_favorite),
                        App.res().getDrawable(R.drawable.ic_favorite_border)
        });

        // Both the global flag and the subclass opt-in are required. Without them the action stays
        // null and updateItemInfo skips it.
        if (IPTV.hasParentalControl && getUseParentalControl()) {
            mActionParentalControl = new PlaybackControlsRow.ThumbsUpAction(activity);
            mActionParentalControl.setIndex(1);
            mActionParentalControl.setDrawables(new Drawable[]{
                    App.res().getDrawable(R.drawable.ic_lock),
                    App.res().getDrawable(R.drawable.ic_unlock)
            });
        }
        // Both registrations are undone in onDetachedFromHost, and the same two objects must be
        // passed there.
        LISTENERS.registerListener(this);
        LISTENERS.registerListener(extPlayer());
        // Glue seeking is turned off, and seeking goes through the custom SEEKBAR and the
        // timeshift dialog instead.
        setSeekEnabled(false);
        // The helper is created before mLoadView and mSurface are assigned. Its overrides read
        // those fields at call time, which is why they check for null.
        mPlayerPause = createPlayerPauseBitmap();
        mTextLine = (TextView)LayoutInflater.from(mActivity).inflate(R.layout.text_line, null, false);
        mRecLayout = new RecLayout(mActivity);
        mLoadView = new LoadView(mActivity);

        // The error view stays INVISIBLE until setError(true). setError also resets its text each
        // time an error is shown.
        mErrorView = new TextView(mActivity);
        mErrorView.setTextColor(App.res().getColor(R.color.warning));
        mErrorView.setTextSize(32);
        mErrorView.setText(IPTV.str("playing_error"));
        mErrorView.setVisibility(View.INVISIBLE);
        mErrorView.setShadowLayer(Utils.dpToPx(4), Utils.dpToPx(4), Utils.dpToPx(4), Color.BLACK);
    }

    protected abstract boolean isItemInFavourite(ITEM item);
    public boolean canUseSeekBar() {return true;}
    public boolean canUseTimeshiftView() {return false;}
    public void reloadOnError() {}
    protected abstract BaseCatItem createCardItem(ITEM item);
    protected abstract SEEKBAR createSeekBar(Context context);
    /**
     * Any player type other than VLC or EXO falls back to the MediaPlayer-based adapter.
     */
    private static PlayerAdapter createPlayerAdapter(Context context) {
        switch (IPTV.getData().getPlayerType()) {
            case VLC:
                return new MyVLCPlayerAdapter(context);
            case EXO:
                return new MyExoPlayerAdapter(context);
            default:
                return new MyMediaPlayerAdapter(context);
        }
    }
    boolean canUseProgramm() {
        return false;
    }

    public void onPermissionsResult()
    {
    }

    @Override
    protected void onCreateSecondaryActions(ArrayObjectAdapter secondaryActionsAdapter) {
    }

    /**
     * needUsePauseBitmap is true only for TvController. doPause performs the real pause on the
     * adapter, and getBitmapView and getSurface supply the views the helper works with.
     */
    CopySurface.PlayerPauseBitmap createPlayerPauseBitmap() {
        return new CopySurface.PlayerPauseBitmap() {
            @Override
            protected View getBitmapView() {
                return mLoadView == null ? null : mLoadView.getPausedImageView();
            }

            @Override
            protected void doPause() {
                getPlayerAdapter().pause();
            }

            @Override
            protected boolean needUsePauseBitmap() {
                return BaseController.this instanceof TvController;
            }

            @Override
            public Surface getSurface() {
                return mSurface == null ? null : mSurface.getHolder().getSurface();
            }
        };
    }

    @Override
    public void setSubtitle(CharSequence subtitle)
    {
        // mSubtitleView is created in initViews, so this override must not be called before that.
        mSubtitleView.setText(subtitle);
    }

    protected void onSetMenuCategoryItem(Interfaces.IdNamed item, TextView textTitle)
    {
    }

    protected boolean getParentalControlOn() { return false;}
    protected boolean getUseParentalControl() { return  false; }

    void showChangeParentalControl(IPTVInterfaces.IParentalControl iParentalControl, OnParentalStatusChangedListener listener) {
        // The local state and UI switch before the request is sent (its flag is read from the new
        // state), and switch back when the server does not confirm it. The listener receives the new
        // state.
        new PinDialog(mActivity).setMessage(iParentalControl.isParentalControl() ? R.string.parental_control_disable : R.string.parental_control_enable)
                .setListener((ok, pass) -> {
                    // A cancelled PIN dialog leaves the parental state untouched and sends
                    // nothing.
                    if(!ok)
                        return;
                    boolean set = !iParentalControl.isParentalControl();
                    iParentalControl.setParentalControl(set);
                    updateItemInfo();
                    App.listeners().notifyParentalControlChange(iParentalControl);
                    IPTV.get().setParentalControl(iParentalControl, pass, result -> {
                        // Only the exact string "1" counts as confirmation. Any other reply,
                        // including null, restores the previous flag and notifies listeners again.
                        if ("1".equals(result))
                            return;
                        iParentalControl.setParentalControl(!set);
                        updateItemInfo();
                        App.listeners().notifyParentalControlChange(iParentalControl);
                    });
                    // The listener fires right after the request is sent, before the server
                    // replies, with the optimistic value.
                    if(listener != null)
                        listener.onParentalStatusChanged(set);
                }).show();
    }

    protected void onClickParentalControl() {

    }

    void onChangeVideoMode(VideoMode videoMode) {
        App.prefs().setVideoMode(videoMode);
    }

    /**
     * Copies the surface's drawing cache into a new bitmap, then disables and destroys the cache
     * so it does not stay allocated. mSurface must already be set.
     */
    protected Bitmap getSurfaceBitmap() {
        mSurface.setDrawingCacheEnabled(true);
        mSurface.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(mSurface.getDrawingCache());
        mSurface.setDrawingCacheEnabled(false);
        mSurface.destroyDrawingCache();
        return b;
    }

    /**
     * Pausing goes through the overridden pause(), which routes to mPlayerPause, while resuming
     * calls the adapter directly.
     */
    protected void onClickPlayPause() {
        if(getPlayerAdapter().isPlaying()){
            pause();
        }
        else {
            getPlayerAdapter().play();
        }
    }

    /**
     * Inserts the action right after `after` when that is present, and otherwise at the end. For
     * example, with [playPause, program, more] and after=program, the action lands at index 2. It
     * does nothing when the action is already in the requested state or there is no row yet.
     */
    protected void showOrHideAction(Action action, boolean show, Action after) {

        ArrayObjectAdapter primaryActionsAdapter = getPrimaryActionsAdapter();
        if(primaryActionsAdapter == null)
            return;

        int currentIndex = primaryActionsAdapter.indexOf(action);
        if(show && currentIndex < 0) {
            int index = primaryActionsAdapter.size();
            if(after != null) {
                int indexAfter = primaryActionsAdapter.indexOf(after);
                if (indexAfter >= 0)
                    index = indexAfter + 1;
            }
            primaryActionsAdapter.add(index, action);
        }
        else if(!show && currentIndex >= 0)
            primaryActionsAdapter.remove(action);
    }

    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter adapter)
    {
        super.onCreatePrimaryActions(adapter);
        // The superclass has just added the play/pause action at index 0. It is captured before
        // any other actions are appended.
        mActionPlayPause = (PlaybackControlsRow.PlayPauseAction) adapter.get(0);
        if(!mCanPause)
            adapter.remove(mActionPlayPause);

        // Resulting order: [playPause], timeshift (not on phones), program, video mode, favourite,
        // more. updateItemInfo later rearranges program and timeshift.
        if(!App.isPhone())
            adapter.add(mActionTimeShift);

        adapter.add(mActionProgramm);
        if(mActionVideoMode != null)
            adapter.add(mActionVideoMode);
        if (mCanAddFav)
            adapter.add(mActionAddFav);
        adapter.add(mActionMore);
    }

    public boolean onGoNextPreviuosItem(boolean next, ITEM nextItem)
    {
        // Drops a pending handler message with code 1027 before the next item is posted. The
        // method always reports the key as handled.
        mHandler.removeMessages(1027);
        mLoadView.post(createGoItem(nextItem, next));
        return true;
    }

    /**
     * The Runnable runs on the load view's message queue. It only parks the item in mDelayedItem,
     * hands it to the handler and refreshes the title and load view. Playback itself is switched
     * later through setCurItem.
     */
    protected OnGoItem<ITEM> createGoItem(ITEM nextItem, boolean next) {
        return new OnGoItem<ITEM>(nextItem, next) {
            @Override
            void onNextPrevious(ITEM item, boolean next) {
                mDelayedItem = item;
                setCurItemDelayed(item);
                setCurrentItemTitle();
                startLoadItem();
            }
        };
    }

    void sendMediaError(int what, Object extra, Object extra2) {
        // Analytics always receives the generic network or media-player code. The server error
        // instead receives extra when it is a non-empty string.
        String errCode = MediaEventListener.Func.isErrorNetwork(what, extra, extra2) ? "ERROR_NETWORK" : "ERROR_MEDIA_PLAYER";
        Analytics.eventError(mCurItem, errCode);
        if(extra instanceof String && ((String) extra).length() > 0)
            errCode = (String)extra;
        UserMessage.Type type = getUserMessageType();
        // Subclasses that define no message type are reported under KARAOKE.
        if(type == null)
            type = UserMessage.Type.KARAOKE;
        IPTV.get().sendError(errCode,
                type,
                getCurItem(), getUrl(),
                getCurSecond());
    }

    @Override
    public void onVideoEvent(int what, Object sender, Object extra, Object extra2) {
        switch (what) {

            case 8:
                // For this event extra must be a non-null Integer, because the comparisons below
                // unbox it.
                Integer state = (Integer)extra;
                if(805 == state) {
                    Analytics.eventError(mCurItem, "VIDEO_NOT_PLAY");
                }
                if(3 == state) {
                    onVideoStartSuccess();
                }
                break;
            case 512:
                // Clears the error state, tells the pause helper that playback is running again,
                // and hides the load view if it is still showing.
                setError(false);
                mPlayerPause.onPlay();
                if(mLoadView.isLoad())
                    mHandler.hideLoad();
                break;
            case 2:
                sendMediaError(what, extra, extra2);
                // While the system has paused the activity, the error is only reported, so no
                // error view or reload is triggered.
                if (!mPaused)
                    onError();
                break;
        }
    }

    protected void onVideoStartSuccess() {
    }

    void showTimeEnterDialog() {
        // The time entry dialog needs a TvController, so other controllers ignore the request.
        if(!(this instanceof TvController))
            return;
        new TimeEnterDialog(getActivity()).setController((TvController) this).show();
    }

    void showProgram(boolean next){

    }

    /**
     * Runs the glue's default play/pause handling directly, bypassing the override below.
     */
    void doPlayPause() {
        super.onActionClicked(mActionPlayPause);
    }

    @Override
    public void onActionClicked(Action action)
    {
        if(action == mActionPlayPause) {
            // The state is read before toggling, so listeners receive the state from before the
            // click. When playback is resumed, the overlay hides at once.
            boolean playing = getPlayerAdapter().isPlaying();
            onClickPlayPause();
            if(!playing)
                getHost().hideControlsOverlay(false);
            App.listeners().playerPlayPause.notifyChange(playing);
        }
        else if(action == mActionAddFav) {
            // The favourite state changes through the card item, and updateItemInfo then flips the
            // icon if isItemInFavourite now differs.
            onClickFav();
            updateItemInfo();
        }
        else
        if(action == mActionVideoMode) {
            onClickVideoMode();
        }else
        if(action == mActionTimeShift) {
            showTimeshiftDialog(true, Anim.Dir.DOWN);
        }
        else
        if (action == mActionProgramm )
        {
            showProgram(false);
        }
        else if(action == mActionMore) {
            createMoreMenu().show();
        }
    }

    protected void showTimeshiftDialog(boolean showAnim, Anim.Dir dir) {
        // A second call while the dialog is open only closes it.
        if(mMoveDialog != null) {
            mMoveDialog.dismiss();
            return;
        }
        MoveView moveView = createMoveView();
        // The base createMoveView returns null, so the timeshift dialog is available only where a
        // subclass provides a MoveView.
        if(moveView == null)
            return;
        if(mSeekBar != null)
            moveView.setSecondsTextView(mSeekBar.getSeekInfo());
        moveView.setOnSeekStartListener(() -> {
            showControlBar(false);
        });
        moveView.setBackgroundColor(0x66000000);
        mHideControllerOnDismiss = true;
        mMoveDialog = DialogFullScreen.show(moveView, ViewGroup.LayoutParams.MATCH_PARENT, MoveView.VIEW_HEIGHT);
        if(showAnim)
            mMoveDialog.animateMove(Anim.Dir.UP, 200);
        mMoveDialog.setOnDismiss(d -> {
            mMoveDialog = null;
            if(mHideControllerOnDismiss)
                hideController(false);
        }).setAutoclose(3000).setCloseAnim(Anim.CREATOR.duration(200).layoutSize(Anim.Dir.DOWN, MoveView.VIEW_HEIGHT));
        mMoveDialog.setOnKeyListener((DialogInterface dialog, int kc, KeyEvent ke) -> {
            if(ke.getKeyCode() == KeyEvent.KEYCODE_BACK && ke.getAction() == KeyEvent.ACTION_UP)
                hideController(false);
            // Every key in the dialog restarts the inactivity wait. Enter closes the dialog but
            // keeps the overlay and the control bar visible, and Back released hides the overlay.
            mHandler.waitInactivity();
            if(Utils.isKeyEnter(ke)) {
                if(mMoveDialog != null)
                    mMoveDialog.dismiss();
                mHideControllerOnDismiss = false;
                showControlBar(true);
                showController(false);
                mHandler.waitInactivity();
                return true;
            }
            return false;
        });
        // A horizontal direction comes from D-pad left/right while the overlay is hidden. It hides
        // the control bar and starts moving immediately, backwards for LEFT.
        if(!dir.isVert()) {
            showControlBar(false);
            showController(false);
            moveView.move(dir == Anim.Dir.LEFT);
        }
    }

    RightMenuDlg createMoreMenu() {
        RightMenuDlg menu = new RightMenuDlg((FragmentActivity) getActivity());
        menu.setTitle(R.string.more_dlg_title);
        menu.setBackgroundImage(0);
        if(getUseParentalControl())
            menu.addIconAction(getParentalControlOn() ? R.drawable.ic_lock : R.drawable.ic_unlock, R.string.parental_control_title, ID_PARENTAL_CONTROL);
        menu.addIconAction(R.drawable.ic_play_circle_outline, R.string.set_player_type, ID_PLAYER_TYPE);
        menu.addIconAction(R.drawable.ic_message, R.string.send_message, ID_USER_MESSAGE);
        menu.setOnActionClick((d, which) -> {
            // A callback value of -1 is ignored. Otherwise the clicked entry's id, one of the ID_
            // constants, is dispatched.
            if(which == -1)
                return;
            onMoreMenuAction((int)d.getClickedId());
        });
        return menu;
    }

    void onMoreMenuAction(int id) {
        if(id == ID_PARENTAL_CONTROL)
            onClickParentalControl();
        else if(id == ID_USER_MESSAGE)
            onClickUserMessage();
        else if(id == ID_PLAYER_TYPE)
            showPlayerTypeDialog();
    }

    private void showPlayerTypeDialog() {
        RightMenuDlg menu = new RightMenuDlg((FragmentActivity) getActivity())
                .setTitle(R.string.set_player_type)
                .setMessage(R.string.set_player_type_info);
        PlayerType current = IPTV.getData().getPlayerType();
        PlayerType[] values = PlayerType.values();
        int index = 0, checkedIndex = 0;
        for(PlayerType t: values) {
            menu.addAction(t.getName().toString(), t.ordinal());
            if(t == current)
                checkedIndex = index;
            ++index;
        }
        menu.selectPosition(checkedIndex);
        menu.setOnActionClick((d, which) -> {
            if(which == -1)
                return;
            setPlayerType(PlayerType.values()[which]);
        });
        menu.addCancel().show();
    }

    private void setPlayerType(PlayerType playerType) {
        // Choosing the current type does nothing, so the player is not restarted.
        if(playerType == IPTV.getData().getPlayerType())
            return; // Already set
        IPTV.getData().setPlayerType(playerType);
        restartPlayer();
    }

    /**
     * Relaunches the video activity with getCurItem(), which may be a not-yet-committed delayed
     * item, and the current category, then backs out of this activity.
     */
    public void restartPlayer() {
        VideoActivity.run((VideoActivity)getActivity(), getCurItem(), mCategory);
        exit();
    }

    void exit() {
        MyLog.log("Exit video player");
        Activity a = getActivity();
        // There is nothing to close once the activity has been released on detach or already
        // destroyed.
        if(a == null || a.isDestroyed())
            return;
        a.onBackPressed();
    }

    private void onClickUserMessage() {
        JSONObject stat;
        try {
            // If the statistics object cannot be built, an empty one is sent instead. A missing
            // current item is reported as an empty id.
            stat = createStatObject();
        } catch (JSONException e) {
            stat = new JSONObject();
        }
        UserMessageDlg messageDlg = new UserMessageDlg(mActivity).create(getUserMessageType());
        messageDlg.setCurSecond(getCurSecond()).setStatObject(stat)
                .setCurId(mCurItem == null ? "" : mCurItem.getId()).show();
    }

    protected UserMessage.Type getUserMessageType() {
        return null;
    }

    public int getCurSecond() {
        // The result is truncated to whole seconds: a position of 90500 ms gives 90. It is 0 while
        // the adapter is not prepared.
        return getPlayerAdapter().isPrepared() ? (int) (getPlayerAdapter().getCurrentPosition() / 1000) : 0;
    }

    public void onClickVideoMode() {
        // Takes the index that Utils.getNextPreviousIndex returns after the current mode's ordinal
        // within the VideoMode count. It updates the icon, stores the mode in prefs and broadcasts
        // event 1024 with no payload.
        int index = Utils.getNextPreviousIndex(true, getVideoMode().ordinal(), VideoMode.values().length);
        VideoMode mode = VideoMode.values()[index];
        mActionVideoMode.setIcon(App.res().getDrawable(mode.getIconId()));
        updateAction(mActionVideoMode);
        onChangeVideoMode(mode);
        LISTENERS.sendEvent(1024, null, null);
    }

    protected void setOnlyTitleForView(boolean onlyTitle, View v) {
        mOnlyTitle = onlyTitle;
        // The controls dock and the seek bar follow the title-only flag. A MenuView with no
        // entries stays hidden either way, and all other children are left as they are. INVISIBLE
        // keeps each view's layout space.
        if(v.getId() == R.id.controls_dock ||
                v == mSeekBar) {
            v.setVisibility(onlyTitle ? View.INVISIBLE : View.VISIBLE);
        } else if (v instanceof MenuView) {
            if(((MenuView) v).isEmpty())
                v.setVisibility(View.INVISIBLE);
            else
                v.setVisibility(onlyTitle ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void setOnlyTitle(boolean onlyTitle) {
        ViewGroup vp = mViewsParent;
        // This does nothing before initViews has found the controls column.
        if(vp == null)
            return;
        for(int i = vp.getChildCount() - 1; i >= 0; i--) {
            View v = vp.getChildAt(i);
            setOnlyTitleForView(onlyTitle, v);
        }
    }

    public void initViews(final ViewGroup topParent)
    {
        mTopParent = topParent;
        topParent.setBackgroundColor(Color.BLACK);
        LinearLayout vp;
        // Leanback's own SeekBar is used only to find the controls column. Without it the method
        // returns early, leaving mViewsParent, mSeekBar and the title views null.
        View collView = ViewUtils.findViewByClass(topParent, SeekBar.class);
        if (collView == null)
            return;
        collView.setVisibility(View.GONE);
        vp = (LinearLayout) collView.getParent();
        // The column's horizontal padding is moved into each child's margins and then removed from
        // the column. For example, 48px left padding becomes leftMargin 48 on every child and 0
        // padding on the column.
        int ml = vp.getPaddingLeft(), mr = vp.getPaddingRight();
        for (int i = 0; i < vp.getChildCount(); i++) {
            View child = vp.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            lp.leftMargin = ml;
            lp.rightMargin = mr;
        }
        vp.setPadding(0, vp.getPaddingTop(), 0, vp.getPaddingBottom());
        mViewsParent = vp;
        collView = ViewUtils.findViewByClass(vp, RelativeLayout.class);
        if (collView != null)
            collView.setVisibility(View.GONE);
        ViewGroup controlsDock = topParent.findViewById(R.id.playback_controls_dock);
        mRecLayout.attachToView(controlsDock);
        mRecLayout.showClose(false);
        if(App.isPhone())
            mRecLayout.setOnCloseListener(v -> getActivity().onBackPressed());

        mBeforeLoadView = new FrameLayout(getActivity());
        mLoadView.setUseProgressView(false);

        // Each view is inserted at index 2, so later insertions push earlier ones up: the final
        // order is mBeforeLoadView, mTextLine, mLoadView. The error view is appended last, so it
        // is drawn above the others.
        topParent.addView(mLoadView, 2);
        topParent.addView(mTextLine, 2);
        topParent.addView(mBeforeLoadView, 2);
        topParent.addView(mUnderVideoView);

        topParent.addView(mErrorView);
        mErrorView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mErrorView.getLayoutParams();
        lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        lp = (FrameLayout.LayoutParams) mTextLine.getLayoutParams();
        lp.gravity = Gravity.BOTTOM;
        lp.height = Utils.dpToPx(34);
        lp.bottomMargin = Utils.dpToPx(24);

        // Hides the error view and resets the load view before the first item arrives.
        setError(false);
        mSeekBar = createSeekBar(mActivity);
        if(mSeekBar != null) {
            LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The margins are reduced by the seek bar's own horizontal padding so its track lines
            // up with the other children. For example, a 48 margin with 16 padding gives 32.
            seekParams.leftMargin = ml - mSeekBar.getHorzPadding();
            seekParams.rightMargin = mr - mSeekBar.getHorzPadding();
            vp.addView(mSeekBar, 0, seekParams);
        }

        mSubtitleView = createTitle(vp.getContext(), Sizes.FONT_VIDEO_SUBTITLE.size());
        mSubtitleView.setMaxLines(2);
        // Both titles are inserted at index 0, so the column reads title, subtitle, seek bar, then
        // the original controls.
        vp.addView(mSubtitleView, 0);
        mTitleView = createTitle(vp.getContext(), Sizes.FONT_VIDEO_TITLE.size());
        vp.addView(mTitleView, 0);
        ((LinearLayout.LayoutParams)mSubtitleView.getLayoutParams()).bottomMargin = Utils.dpToPx(8);
        ((LinearLayout.LayoutParams)mTitleView.getLayoutParams()).bottomMargin = Utils.dpToPx(8);
        if(App.isPhone()) {
            ViewGroup list = mTopParent.findViewById(R.id.container_list);
            PhonePlayerGestureView gv = new PhonePlayerGestureView(mTopParent.getContext());
            gv.setController(this);
            mTopParent.addView(gv);
        }
    }

    public ViewGroup getViewsParent() {
        return mViewsParent;
    }

    @Override
    public CharSequence getTitle()
    {
        // Before initViews this falls back to the glue's own title.
        return mTitleView == null ? super.getTitle() : mTitleView.getText();
    }

    private TextView createTitle(Context context, int textSize) {
        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextSize(textSize);
        title.setTextColor(Color.WHITE);
        title.setShadowLayer(Utils.dpToPx(3), Utils.dpToPx(3), Utils.dpToPx(3), Color.BLACK);
        return title;
    }

    public void onUserSeekBarChanged(int seconds)
    {
        // Converts seconds to the milliseconds that PlayerAdapter.seekTo expects.
        getPlayerAdapter().seekTo(seconds * 1000);
    }

    @Override
    protected void onDetachedFromHost() {
        // The flags are cleared before super.onDetachedFromHost so callbacks fired during teardown
        // see them. mActivity is nulled last, and setUrl and onPlayStateChanged check it
        // afterwards.
        mAutoPlayPrepare = false;
        mDetached = true;
        super.onDetachedFromHost();
        if(mPlayerPause != null)
            mPlayerPause.destroy();
        LISTENERS.unregisterListener(this);
        LISTENERS.unregisterListener(extPlayer());
        mHandler.stop(true);
        mActivity = null;
    }


    public void setError(boolean error)
    {
        // Every call with true increments the count and schedules a reload, even when already in
        // error. Calling false only hides the error UI.
        mError = error;
        if(error) {
            ++mErrorsCount;
            mHandler.reloadOnError(mErrorsCount);
            MyLog.log("Video error");
        }
        mLoadView.setError(error);
        if(error) {
            mErrorView.setText(IPTV.str("playing_error"));
            mErrorView.setBackgroundResource(0);
        }
        mErrorView.setVisibility(error ? View.VISIBLE : View.INVISIBLE);
    }

    protected void onError() {
        setError(true);
    }

    public void setUrl(String url)
    {
        if(mActivity == null)
            return;

        // The URL is stored even if the playback fragment is missing or destroyed. The data source
        // is set and listeners are notified only while the fragment is alive.
        setAutoPlayOnPrepare(true);
        mUrl = url;
        VideoActivity activity = ((VideoActivity) mActivity);
        VideoPlaybackFragment pf = activity.getPlaybackFragment();
        if (pf != null && !pf.isDestroyed()) {
            App.listeners().playerUrlChange.notifyChange(url);
            MyLog.log("Play url: " + url);
            extPlayer().setDataSource(Uri.parse(url));
        }

    }

    SEEKBAR getSeekBar()
    {
        return mSeekBar;
    }

    ArrayObjectAdapter getPrimaryActionsAdapter()
    {
        // This is null until the glue has a controls row. Callers such as updateAction and
        // updateItemInfo use the result without checking it.
        if(getControlsRow() == null)
            return null;
        return (ArrayObjectAdapter) getControlsRow().getPrimaryActionsAdapter();
    }

    @Override
    protected void onPlayCompleted()
    {
        super.onPlayCompleted();
        extPlayer().onPlayCompleted();
    }

    @Override
    protected void onPlayStateChanged()
    {
        super.onPlayStateChanged();
        // Auto-hide is switched off on every play state change, so the overlay is hidden through
        // hideController, for example from onCheckInactivity.
        VideoPlaybackFragment pf = mActivity == null ? null : ((VideoActivity) mActivity).getPlaybackFragment();
        if(pf != null && !pf.isDestroyed())
            pf.setControlsOverlayAutoHideEnabled(false);
    }

    @Override
    protected void onPreparedStateChanged() {
        super.onPreparedStateChanged();

        // Avoid call function when VideoActivity is finishing

        if(mActivity == null || mDetached)
            return;
        // The autoplay flag tells the extended player whether to start as soon as preparation
        // completes.
        extPlayer().onPrepareStateChanged(mAutoPlayPrepare);
    }

    void setAutoPlayOnPrepare(boolean autoplay) {
        mAutoPlayPrepare = autoplay;
    }

    /**
     * Keeps the row in line with the flag: the play/pause action is reinserted at position 0 or
     * removed. Before a row exists, only the flag changes.
     */
    void setCanPause(boolean can) {
        mCanPause = can;
        ArrayObjectAdapter primaryActionsAdapter = getPrimaryActionsAdapter();
        if(primaryActionsAdapter == null)
            return;
        int currentIndex = primaryActionsAdapter.indexOf(mActionPlayPause);
        if(mCanPause && currentIndex < 0)
            primaryActionsAdapter.add(0, mActionPlayPause);
        if(!mCanPause && currentIndex >= 0)
            primaryActionsAdapter.remove(mActionPlayPause);
    }

    public void setCategory(CATEGORY category)
    {
        mCategory = category;
    }

    private void setCurItemDelayed(ITEM item) {
        mHandler.setDelayed(item);
    }

    public void setCurItem(ITEM item)
    {
        // Analytics fires only when the item actually changes and is non-null. Clearing
        // mDelayedItem makes getCurItem return this item again.
        mStartItemTime = System.currentTimeMillis();
        if(mCurItem != item && item != null)
            Analytics.eventOpenMedia(item);
        mErrorsCount = 0;
        mDelayedItem = null;
        mCurItem = item;
        setError(false);
        startLoadItem();
        mLoadView.animateImage();
        updateItemInfo();
    }

    public ITEM getCurItem()
    {
        return mDelayedItem == null ? mCurItem : mDelayedItem;
    }

    public String getCurItemSubtitle() {
        ITEM item = getCurItem();
        CharSequence subtitle = getItemSubtitle(item);
        return subtitle == null ? "" : subtitle.toString();
    }

    CharSequence getItemSubtitle(ITEM item) {
        // Only items implementing Descripted have a subtitle. Everything else yields null, which
        // setSubtitle shows as empty text.
        return (item instanceof Descripted) ? ((Descripted)item).getDescription() : null;
    }

    protected void setCurrentItemTitle() {
        ITEM item = getCurItem();
        setTitle(getCurItemTitle(false));
        setSubtitle(getItemSubtitle(item));
    }

    public @Override void setTitle(CharSequence title)
    {
        if(mTitleView != null)
            mTitleView.setText(title);
    }

    public boolean goNextPrevious(boolean next)
    {
        if(mCategory == null)
            return false;
        // Steps from the delayed item when there is one, so repeated presses move on from the last
        // pick. For example, with A playing, right gives B, and right again gives C. It returns
        // false when there is no category, no item or no neighbour.
        ITEM item = mDelayedItem == null ? mCurItem : mDelayedItem;
        if(item == null)
            return false;
        @SuppressWarnings("unchecked")
        ITEM nextItem = (ITEM) mCategory.getNextPreviousItem(next, item);
        return nextItem == null ? false : onGoNextPreviuosItem(next, nextItem);
    }

    protected void updateItemInfo()
    {
        setCurrentItemTitle();
        boolean canTimeShift = !App.isPhone() && canUseTimeshiftView();
        // Index 0 means "in favourites". The action is refreshed only when the index does not
        // match the current favourite state.
        boolean isItemInFavourite = isItemInFavourite(mCurItem);
        if(isItemInFavourite != (mActionAddFav.getIndex() == 0)) {
            mActionAddFav.setIndex(isItemInFavourite ? 0 : 1);
            updateAction(mActionAddFav);
        }

        if(mActionParentalControl != null) {
            boolean parental = getParentalControlOn();
            mActionParentalControl.setIndex(parental ? 0 : 1);
            updateAction(mActionParentalControl);
        }

        if(mActionVideoMode != null)
            mActionVideoMode.setIcon(App.res().getDrawable(getVideoMode().getIconId()));

        // Checking programm action
        boolean useProgramm =  canUseProgramm();
        ArrayObjectAdapter actionsAdapter = getPrimaryActionsAdapter();
        // The program action goes directly after play/pause, or first when play/pause is absent.
        int index = actionsAdapter.indexOf(mActionProgramm);
        if(index >= 0 && !useProgramm)
            actionsAdapter.remove(mActionProgramm);
        else if(index < 0 && useProgramm) {
            index = actionsAdapter.indexOf(mActionPlayPause);
            if(index < 0)
                actionsAdapter.add(0, mActionProgramm);
            else
                actionsAdapter.add(index + 1, mActionProgramm);
        }

        // The timeshift action is later inserted at this same position plus one, which pushes the
        // program action down. The result is [playPause, timeshift, program, ...].
        int playPausepos = actionsAdapter.indexOf(mActionPlayPause);

        // Timeshift action
        index = actionsAdapter.indexOf(mActionTimeShift);
        if(!canTimeShift) {
            if (index >= 0)
                actionsAdapter.remove(mActionTimeShift);
        }
        else if(index < 0) {
            if(playPausepos < 0)
                actionsAdapter.add(0, mActionTimeShift);
            else
                actionsAdapter.add(playPausepos + 1, mActionTimeShift);
        }

        if(mSeekBar != null) {
            // The seek text is kept out of focus navigation so D-pad focus moves only between the
            // bar and the actions.
            TextView seekText = mSeekBar.getSeekText();
            seekText.setFocusable(false);
            seekText.setFocusableInTouchMode(false);
        }
    }

    void updateAction(Action action)
    {
        ArrayObjectAdapter primaryActionsAdapter = getPrimaryActionsAdapter();
        // Refreshes only that row position, and only if the action is currently present.
        int pos = primaryActionsAdapter.indexOf(action);
        if(pos >= 0)
            primaryActionsAdapter.notifyItemRangeChanged(pos, 1);
    }

    private void onClickFav()
    {
        // Toggles the favourite through a card item built for the current item. Subclasses
        // returning null make this a no-op.
        BaseCatItem cardItem = createCardItem(mCurItem);
        if(cardItem == null)
            return;
        cardItem.addToFavourite(!cardItem.isFavourite(), mActivity);

    }

    public boolean isError() {
        return mError;
    }

    public boolean onBackPressed() {
        // Tears down the extended player and the handler, then returns false so the caller goes on
        // with its normal back handling.
        extPlayer().destroy();
        mHandler.stop(true);
        return false;
    }

    public void seekSeconds(int seconds, boolean forward) {
    }

    public void onSeekMaxReached() {

    }

    public VideoMode getVideoMode() {
        return App.prefs().getVideoMode();
    }

    public void onShowController(boolean show) {
        // On phones, showing the overlay applies SET_FOCUSABLE_PHONE across the whole view tree.
        if(show && App.isPhone()) {
            ViewUtils.recurseViews(mTopParent, SET_FOCUSABLE_PHONE);
        }

        App.listeners().playerShowController.notifyChange(show);
        if(!show)
            showControlBar(true);
        if(mRecLayout == null)
            return;
        mRecLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mRecLayout.showTexts(false).showClock(show).showClose(show && App.isPhone());
        if(!show)
            mShowControllerOnlyTitle = false;
        mLoadView.setUseTexts(!show);
    }

    public void waitInactivity() {
        mHandler.waitInactivity();
    }

    void onCheckInactivity() {
        hideController(true);
    }

    public boolean isControllerShown() {
        return getHost() != null && getHost().isControlsOverlayVisible();
    }

    void showController(boolean animate) {
        if(!isControllerShown())
            getHost().showControlsOverlay(animate);
    }

    void hideController(boolean animate) {
        if(isControllerShown())
            getHost().hideControlsOverlay(animate);
    }

    public boolean onDpadKeycode(int keyCode) {
        // Up/down open the program list only when nothing above or below can take focus, or when
        // the overlay is hidden. Left/right with a hidden overlay either seek or switch items. Any
        // other D-pad key or Menu expands a hidden or title-only overlay.
        boolean hidden = !getHost().isControlsOverlayVisible();
        boolean onlytitlevisible = hidden || mOnlyTitle;
        boolean downVisible = false, upVisible = false;

        if (!hidden && getActivity() != null) {
            View v = getActivity().getCurrentFocus();
            if (v != null) {
                upVisible = v.focusSearch(View.FOCUS_UP) != null;
                downVisible = v.focusSearch(View.FOCUS_DOWN) != null;
            }
        }

        if(hidden || !upVisible) {
            if((keyCode == KeyEvent.KEYCODE_DPAD_UP) && canUseProgramm()) {
                getHost().hideControlsOverlay(false);
                showProgram(false);
                return true;
            }
        }

        if(hidden || !downVisible) {
            if((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && canUseProgramm()) {
                getHost().hideControlsOverlay(false);
                showProgram(true);
                return true;
            }
        }
        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // With the overlay hidden, left/right seek whenever a seek bar exists. They open the
            // timeshift dialog in interval mode and focus the seek bar otherwise, so switching
            // items is reached only when seeking is unavailable.
            if(hidden && canUseSeekBar()) {
                if(mSeekBar != null) {
                    if (IPTV.getData().isUseIntervalSeeking()) {
                        showTimeshiftDialog(false, keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? Anim.Dir.LEFT : Anim.Dir.RIGHT);
                    }
                    else {
                        getHost().showControlsOverlay(false);
                        mSeekBar.getSeekBarView().requestFocus();
                    }
                    return true;
                }
            }
            if(onlytitlevisible && goNextPrevious(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))
                return true;
        }

        if(onlytitlevisible && (Utils.isDpadEvent(keyCode) || keyCode == KeyEvent.KEYCODE_MENU)) {
            mShowControllerOnlyTitle = false;
            getHost().showControlsOverlay(true);
            return true;
        }
        return false;
    }

    void startLoadItem() {
        // Reads getCurItem, so a delayed item is shown on the load screen before it is committed.
        setCurrentItemTitle();
        mLoadView.setItem(getCurItem());
        mLoadView.setName(getCurItemTitle(false));
    }

    public Activity getActivity()
    {
        return mActivity;
    }

    public String getUrl() { return  mUrl; }

    void setCanAddFav(boolean canAdd) {
        mCanAddFav = canAdd;
    }

    JSONObject insertStatInfo(JSONObject stat, String prefix, Calendar date) throws JSONException {
        String itemName = getCurItemTitle(true).toString();
        // The name is written under two keys. The month is converted from Calendar's 0-based
        // value, so March becomes 3. The year is stored as a string, and _unix holds whole
        // seconds.
        stat.put(prefix + "_name", itemName);
        stat.put(prefix + "_name_a", itemName);
        if(date != null) {
            stat.put(prefix + "_unix", date.getTimeInMillis() / 1000);
            stat.put(prefix + "_weekday", date.get(Calendar.DAY_OF_WEEK));
            stat.put(prefix + "_year", "" + date.get(Calendar.YEAR));
            stat.put(prefix + "_month", date.get(Calendar.MONTH) + 1);
            stat.put(prefix + "_day", date.get(Calendar.DAY_OF_MONTH));
            stat.put(prefix + "_hour", date.get(Calendar.HOUR_OF_DAY));
            stat.put(prefix + "_min", date.get(Calendar.MINUTE));
            stat.put(prefix + "_sec", date.get(Calendar.SECOND));
        }
        return stat;
    }

    protected JSONObject createStatObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // Only a non-empty URL is included, so with no URL the object is empty.
        if (!TextUtils.isEmpty(getUrl()))
            obj.put("url", getUrl());
        return obj;
    }

    @Override
    public void pause() {
        // Pausing is always delegated to the bitmap helper, whose doPause eventually pauses the
        // adapter.
        mPlayerPause.pause();
    }

    public void onRestorePlaying() {
        mHandler.waitInactivity();

        // After one second, and only if still attached, playback is restarted when isPlaying
        // returned false. If isPlaying threw, nothing is done.
        mRecLayout.postDelayed(() -> {
            if(!mRecLayout.isAttachedToWindow())
                return;
            boolean play = false, success = false;
            try {
                play = isPlaying();
                success = true;
            } catch (Throwable ignored) {}
            MyLog.log("Is playing: " + play);
            if(!play && success)
                play();
        }, 1000);
    }

    void setFocusedAction(Action action) {
        if(mTopParent == null)
            return;
        ViewGroup controlBar = mTopParent.findViewById(R.id.control_bar);
        // Assumes the control bar's children are in the same order as the actions adapter, and
        // ignores indexes past the bar's child count.
        int index = getPrimaryActionsAdapter().indexOf(action);
        if(index >= 0 && index < controlBar.getChildCount()) {
            controlBar.getChildAt(index).requestFocus();
        }
    }

    void showControlBar(boolean show) {
        if(mTopParent == null)
            return;
        ViewGroup controlBar = mTopParent.findViewById(R.id.control_bar);

        // The seek bar becomes unfocusable together with a hidden bar, so D-pad focus cannot land
        // on invisible controls.
        if (mSeekBar != null) {
            mSeekBar.getSeekBarView().setFocusable(show);
            mSeekBar.getSeekBarView().setFocusableInTouchMode(show);
        }

        if(controlBar != null)
            controlBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void onSystemPause(boolean pause) {
        mPaused = pause;
    }

    public void setSurface(SurfaceView surface) {
        mSurface = surface;
    }

    public SurfaceView getSurface() {
        return mSurface;
    }

    public TextView getTextLine() {
        return mTextLine;
    }

    public CATEGORY getCategory() {
        return mCategory;
    }

    public boolean onKeyEvent(KeyEvent event) {
        // Media pause keys toggle play/pause
        if(mCanPause && event.getAction() == KeyEvent.ACTION_DOWN &&  mActionPlayPause != null &&
                (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
            onActionClicked(mActionPlayPause);
            return true;
        }
        return false;
    }

    protected MoveView createMoveView() {
        return null;
    }

    public void handleLongPlayInterval() {
        new LongPlayIntervalDlg(getActivity(), () -> exit())
            .setOnActionClick((d, which) -> {
                // Only the callback value -1 continues. Then, and only when the autoclose timer is
                // enabled, the long-play timer is started again. The dialog's other callback exits
                // the player.
                if(which != -1)
                    return;
                if(IPTV.getData() == null || !IPTV.getData().isAutocloseTimer())
                   return;
                getHandler().waitLongPlayTimer();
            }).show();
    }

    public void onBeforeSeekBarChanged() {
        // Any manual seek bar change turns interval seeking off, so later left/right presses focus
        // the seek bar instead of opening the timeshift dialog.
        if(IPTV.getData().isUseIntervalSeeking())
            IPTV.getData().setUseIntervalSeeking(false);
    }

    public boolean restorePlayer(Object player, ITEM item, String url) {
        boolean success = true;
        PlayerAdapter adapter = getPlayerAdapter();
        // Adopts an existing player instance only when its type matches this adapter, at full
        // volume. Any other combination, including the VLC adapter, returns false and changes
        // nothing. On success the item and URL are recorded without setting a new data source.
        if(adapter instanceof MyExoPlayerAdapter && player instanceof SimpleExoPlayer) {
            SimpleExoPlayer exoPlayer = (SimpleExoPlayer)player;
            exoPlayer.setVolume(1f);
            ((MyExoPlayerAdapter) adapter).setPlayer(exoPlayer, true);
        }
        else if(adapter instanceof MyMediaPlayerAdapter && player instanceof MediaPlayer){
            MediaPlayer mp = (MediaPlayer)player;
            mp.setVolume(1f, 1f);
            ((MyMediaPlayerAdapter) adapter).setMediaPlayer(mp);
        }
        else
            success = false;
        if (success) {
            mPlayerItem = item;
            App.listeners().playerUrlChange.notifyChange(url);
            mUrl = url;
        }
        return success;
    }

    public FrameLayout getTopParent() {
        return (FrameLayout) mTopParent;
    }

    public interface OnParentalStatusChangedListener {
        void onParentalStatusChanged(boolean set);
    }

    /**
     * A single shared instance is applied to all views on phones when the overlay appears.
     */
    private static final ViewUtils.SetFocusable SET_FOCUSABLE_PHONE = new ViewUtils.SetFocusable(false);

    public IExtendedPlayer extPlayer() {
        // Every adapter used here must implement IExtendedPlayer, or this cast throws
        // ClassCastException.
        return (IExtendedPlayer) getPlayerAdapter();
    }

    public CharSequence getCurItemTitle(boolean statOnly) {
        ITEM item = getCurItem();
        // This base version returns the plain name whatever statOnly is, and an empty string when
        // there is no item.
        return item == null ? "" : item.getName();
    }
    /**
     * A Runnable that carries the chosen item and direction until it runs on the load view's
     * queue, and then hands both to onNextPrevious.
     */
    protected abstract static class OnGoItem<ITEM extends Interfaces.IdNamed> implements Runnable {

        public OnGoItem(ITEM item, boolean next) {
            this.item = item;
            this.next = next;
        }
        ITEM item;
        boolean next;

        @Override
        public void run() {
            onNextPrevious(item, next);
        }
        abstract void onNextPrevious(ITEM item, boolean next);
    }

    public ControllerHandler getHandler() {
        return mHandler;
    }
}
