/*
 * Drives playback of cinema broadcasts on top of BaseController. Choosing a broadcast resolves its
 * cinema, may ask for a parental PIN, and then asks IPTV for the stream URL. That URL comes back
 * through onVideoUrlLoaded and is handed to setUrl. A FilmInfoView overlay shows film details and
 * notification actions; while it is visible it takes back presses and keeps d-pad keys from the
 * base controller. When the player adapter is a MediaPlayerAdapter and the data enables it, every
 * video event is fed to a BufferizationTimeoutChecker, and on timeout the same URL is restarted.
 * The title, statistics, aspect and parental state all follow the current cinema category.
 */
package ua.meltevel.androidtvtenettv.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.media.MediaPlayerAdapter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.Cinema;
import tenet.lib.tv.types.CinemaBroadcast;
import tenet.lib.tv.types.CinemaBroadcastsCategory;
import tenet.lib.tv.types.UserMessage;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.Const;
import ua.meltevel.androidtvtenettv.Dialogs;
import ua.meltevel.androidtvtenettv.GlobListeners;
import ua.meltevel.androidtvtenettv.HorzMenuDrawables;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.VideoMode;
import ua.meltevel.androidtvtenettv.card_items.BaseCatItem;
import ua.meltevel.androidtvtenettv.dialogs.MenuDlg;
import ua.meltevel.androidtvtenettv.dialogs.OnActionClick;
import ua.meltevel.androidtvtenettv.dialogs.PinCodeParentalDlg;
import ua.meltevel.androidtvtenettv.view.CinemaMenuView;
import ua.meltevel.androidtvtenettv.view.FilmInfoView;
import ua.meltevel.androidtvtenettv.view.FilmSeekBar;
import ua.meltevel.androidtvtenettv.view.MenuView;

@SuppressWarnings("rawtypes")
public class CinemaController extends BaseController<FilmSeekBar, CinemaBroadcast, CinemaBroadcastsCategory> implements IPTV.OnVideoUrlLoaded, BufferizationTimeoutChecker.BufferisationTimeoutReachedListener {

    /**
     * Compared by identity in onActionClicked, and inserted at the front of the primary actions.
     */
    private final Action ACTION_INFO = new Action(4, null, null, App.res().getDrawable(R.drawable.ic_info));

    private static final HorzMenuDrawables BROADCAST_DRAWABLES = new HorzMenuDrawables();
    /**
     * Null unless both constructor conditions hold, which is why every use is null-checked.
     */
    private BufferizationTimeoutChecker mBuffChecker;

    private FilmInfoView mFilmInfoView;
    /**
     * Broadcast waiting behind the PIN dialog; onPinCinemaEntered plays it once the PIN is
     * entered.
     */
    private CinemaBroadcast mPinForCinema;
    /**
     * Cinema chosen by goNextPrevious. It overrides the category name in the title until
     * setCurItem clears it.
     */
    private Cinema mSwitchCinema;


    public CinemaController(FragmentActivity host) {
        super(host);
        // Cinema broadcasts can't be paused or added to favourites from this controller.
        setCanPause(false);
        setCanAddFav(false);
        Listeners.createViewListeners(mRecLayout)
                .register(IPTV.getNotifManager().listenersCinemaUpdate, (Runnable) this::onCinemaUpdate)
                .register(App.listeners().cinemaNotificationChange,
                        (GlobListeners.OnCinemaNotificationChanged) this::onCinemaNotificationChanged);
        // The timeout restart in onBufferizationTimeoutReached relies on MediaPlayerAdapter
        // internals, so the checker is only made for that adapter.
        if (getPlayerAdapter() instanceof MediaPlayerAdapter && IPTV.getData().useCinemaBufferisationTimeout()) {
            mBuffChecker = new BufferizationTimeoutChecker(Const.CINEMA_MEDIA_PLAYER_MAX_BUFFERING_TIME, this);
        }
    }

    private void onCinemaUpdate() {
        // Updates can arrive after the activity is destroyed or before the title view exists; the
        // title refresh is skipped then.
        if (getActivity() != null && !getActivity().isDestroyed() && mTitleView != null) {
            setCurrentItemTitle();
        }
    }

    @Override
    public void onVideoEvent(int id, Object o, Object o1, Object o2) {
        // The checker sees each event before the base controller does.
        if (mBuffChecker != null) mBuffChecker.onVideoEvent(id, o, o1, o2);

        super.onVideoEvent(id, o, o1, o2);
    }

    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter primaryActionsAdapter) {
        super.onCreatePrimaryActions(primaryActionsAdapter);
        // Index 0 places the info action before the inherited actions.
        primaryActionsAdapter.add(0, ACTION_INFO);
    }

    @Override
    public void onActionClicked(Action action) {
        if (ACTION_INFO == action) {
            mFilmInfoView.setFilm(getCurItem().getFilm());
            showInfo(true);
        }

        // The base handler still runs for every action, the info action included.
        super.onActionClicked(action);
    }

    @Override
    public void initViews(ViewGroup view) {
        super.initViews(view);

        // Actions chosen in the info view are routed back to onActionClick.
        mFilmInfoView = new FilmInfoView(view.getContext()) {
            @Override
            public void onAction(Act act) {
                CinemaController.this.onActionClick(act);
            }
        }.clear();
        view.addView(mFilmInfoView);
        // The overlay starts hidden; showInfo(true) fills it with data when it opens.
        showInfo(false);
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the info overlay and consumes the key.
        if(isInfoVisible()) {
            showInfo(false);
            return true;
        }
        return super.onBackPressed();
    }

    private void onActionClick(FilmInfoView.Act act) {
         switch (act) {
            case CLOSE:
                showInfo(false);
                break;
            case REM_NOTIFICATION:
            case ADD_NOTIFICATION:
                Dialogs.addOrDeleteCinemaNotification(mCurItem, mActivity);
                break;
        }
    }

    /**
     * Rebuilds the overlay's actions. CLOSE is always there; an add or remove notification action
     * is added only for a broadcast still in the future. Runs when the overlay opens and on each
     * notification change while it is visible.
     */
    void setInfoViewActions() {
        List<FilmInfoView.Act> actions = mFilmInfoView.getActions();
        actions.clear();

        actions.add(FilmInfoView.Act.CLOSE);


        if (mCurItem.isInFuture(IPTVData.getCurTime())) {
            if (IPTV.getData().hasCinemaNotification(mCurItem)) {
                actions.add(FilmInfoView.Act.REM_NOTIFICATION);
            } else {
                actions.add(FilmInfoView.Act.ADD_NOTIFICATION);
            }
        }

        mFilmInfoView.getMenu().requestFocus();
        mFilmInfoView.applyActions();
        if (isInfoVisible()) {
            // Forces focus onto the first action, CLOSE, after a 100 ms post.
            mFilmInfoView.postDelayed(() -> mFilmInfoView.getMenu().selectItem(mFilmInfoView.getActions().get(0), MenuView.Focus.FORCE), 100);
        }
    }

    /**
     * Hiding uses INVISIBLE, which makes isInfoVisible false. Showing also refreshes the film and
     * its actions and hides the controls overlay.
     */
    public void showInfo(boolean show) {
        mFilmInfoView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show) {
            mFilmInfoView.setFilm(mCurItem.getFilm());
            setInfoViewActions();
            getHost().hideControlsOverlay(false);
        }
    }

    private boolean isInfoVisible() {
        return mFilmInfoView.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onDpadKeycode(int code) {
        // While the overlay is shown, returns false without handing the key to the base
        // controller.
        if (isInfoVisible()) return false;
        return super.onDpadKeycode(code);
    }

    @Override
    public CharSequence getCurItemTitle(boolean full) {
        // A cinema chosen by next/previous takes precedence over the category; with neither, the
        // base title is used.
        Interfaces.IdNamed it = mSwitchCinema == null ? mCategory : mSwitchCinema;

        return it != null ? it.getName() : super.getCurItemTitle(full);
    }

    @Override
    protected void setCurrentItemTitle() {
        setTitle(getCurItemTitle(false));

        if (mCategory != null) {
            List<CinemaBroadcast> brs = ((CinemaBroadcastsCategory) mCategory).getShownItems();
            // The subtitle is the first shown broadcast's name, or null when the list is empty.
            setSubtitle(brs.isEmpty() ? null : brs.get(0).getName());
        }

    }

    /**
     * Needs mCategory to be set, and returns null when no broadcasts are shown.
     */
    CinemaBroadcast getFirstBroadcast() {
        List<CinemaBroadcast> brs = ((CinemaBroadcastsCategory) mCategory).getShownItems();
        return brs.isEmpty() ? null : brs.get(0);
    }


    private void onPinCinemaEntered(OnActionClick.Dlg dlg, int action) {
        // Action -1 runs the activity's back handling instead of playing.
        if (action == -1) {
            getActivity().onBackPressed();
            return;
        }

        // Passing false skips the PIN check, so the dialog does not open a second time.
        setCurItem(mPinForCinema, false);
    }

    /**
     * Returns true when a PIN dialog was opened, which stops setCurItem; playback then resumes
     * through onPinCinemaEntered. When the data has no cinema for the item, the current category's
     * cinema is used.
     */
    public boolean showCinemaPinCode(CinemaBroadcast item, Activity act) {

        Cinema cinema = IPTV.getData().getCinema(item);
        if (cinema == null) cinema = mCategory.getCinema();

        if (IPTV.hasParentalControl && cinema.parentalControl) {
            if (!App.prefs().canShowPincodedCinema()) {
                mPinForCinema = item;
                new PinCodeParentalDlg(act).create(cinema, App.str(R.string.enter_pin_for_cinema), this::onPinCinemaEntered);
                return true;
            }
        }
        return false;
    }

    @Override
    public void setCurItem(CinemaBroadcast item) {
        setCurItem(item, true);
    }

    public void setCurItem(CinemaBroadcast item, boolean canShowPin) {
        if (canShowPin && showCinemaPinCode(item, mActivity)) return;

        // Cancels any pending timeout from the previous stream so it cannot restart the new one.
        if (mBuffChecker != null) mBuffChecker.reset();

        mSwitchCinema = null;

        Cinema cm = IPTV.getData().getCinema(item);
        // A broadcast from another cinema switches the category to that cinema's broadcasts.
        if (cm != null && !cm.equals(mCategory.getCinema())) {
            mCategory = IPTV.getData().getCinemaBroadcasts().getBroadcastsCategory(cm);
        }

        // A non-film entry is replaced by the first shown broadcast; nothing plays if there is
        // none.
        if (!item.isFilm()) {
            item = getFirstBroadcast();
            if (item == null) return;
        }
        super.setCurItem(item);
        LISTENERS.sendEvent(16);

        // If the item equals mPlayerItem, no URL is requested: the field is cleared and the
        // loading view hidden. Otherwise the URL for the category's cinema is loaded and arrives
        // in onVideoUrlLoaded.
        if (item.equals(mPlayerItem)) {
            mPlayerItem = null;
            mLoadView.setLoad(false);
        } else
            IPTV.get().loadCinemaUrl(mCategory.getCinema(), this);
    }

    @Override
    public void reloadOnError() {
        // Reached through ControllerHandler's delayed error reload. It shows the loading view and
        // requests the cinema URL again.
        if (mCategory == null) return;
        mLoadView.setLoad(true);
        IPTV.get().loadCinemaUrl(mCategory.getCinema(), this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean goNextPrevious(boolean next) {
        Cinema cm = IPTV.getData().getCinema(getCurItem());
        if (cm == null) return false;
        // Moves to the neighbouring cinema, by id, within the free cinemas list.
        cm = Utils.getNextPreviousItem(next, cm.id, IPTV.getData().getFreeCinemas(), true);
        if (cm != null) {
            CinemaBroadcast it = IPTV.getData().getCinemaBroadcast(cm);
            // Set even when that cinema has no broadcast, so the title still switches to it.
            mSwitchCinema = cm;
            if (it != null) {
                return onGoNextPreviuosItem(next, it);
            }
        }
        return false;
    }

    @Override
    protected BaseCatItem createCardItem(CinemaBroadcast item) {
        return null;
    }

    @Override
    protected boolean getUseParentalControl() {
        return true;
    }

    @Override
    public void onVideoUrlLoaded(String url) {
        // A null or empty URL is treated as a load error.
        if (TextUtils.isEmpty(url))
            setError(true);
        else
            setUrl(url);
    }

    private void onCinemaNotificationChanged(boolean added, CinemaBroadcast item) {
        if (isInfoVisible()) {
            setInfoViewActions();
        }
    }

    @Override
    protected void onSetMenuCategoryItem(Interfaces.IdNamed it, TextView tv) {
        super.onSetMenuCategoryItem(it, tv);
        CinemaBroadcast b = (CinemaBroadcast) it;
        // The icon depends on whether the broadcast is for the current time and whether the row
        // has focus.
        boolean old = b.isForTime(IPTVData.getCurTime());
        Drawable d = BROADCAST_DRAWABLES.getByCinemaBroadcast(b, old, tv.isFocused());
        tv.setCompoundDrawables(d, null, null, null);
    }

    @Override
    public void onUserSeekBarChanged(int progress) {

    }


    @Override
    protected JSONObject createStatObject() throws JSONException {
        JSONObject obj = super.createStatObject();
        if (mCategory != null) {
            // The statistics record the cinema name and the broadcast's name, start time and id
            // under the keys shown.
            obj.put("kinozal_name", ((CinemaBroadcastsCategory) mCategory).name);
        }
        if (mCurItem != null) {
            obj.put("trans_name", ((CinemaBroadcast) mCurItem).name);
            Calendar c = mCurItem.getStartCalendar();
            // The start time is the day text and the time text joined by a space.
            String time = TimeUtils.getDayText(c, null).toString() + " " + TimeUtils.getTimeText(c, true, null);
            Calendar cc = IPTVData.getCurCalendar();
            obj.put("kz_startdate", time);
            insertStatInfo(obj, "kz", cc);
            obj.put("kz_id", ((CinemaBroadcast) mCurItem).id);
        }
        return obj;
    }

    @Override
    protected boolean getParentalControlOn() {
        // Follows the current category's cinema, so mCategory must be set.
        return mCategory.getCinema().isParentalControl();
    }

    @Override
    protected void onClickParentalControl() {
        super.onClickParentalControl();
        // When the change reports that control is on, the activity's back handling runs.
        showChangeParentalControl(mCategory.getCinema(), onisOn -> {
            if (onisOn)
                getActivity().onBackPressed();
        });
    }

    @Override
    protected UserMessage.Type getUserMessageType() {
        return UserMessage.Type.CINEMA;
    }


    @Override
    boolean canUseProgramm() {
        return mCategory != null;
    }

    @Override
    void showProgram(boolean set) {
        // Opens a menu of the current cinema's broadcasts. Picking one dismisses the menu, plays
        // that broadcast (PIN check included) and opens the info overlay.
        CinemaMenuView view = new CinemaMenuView(getActivity());
        view.setCinema(IPTV.getData().getCinema(getCurItem()));
        MenuDlg dlg = new MenuDlg(getActivity()).setCustomView(false, view);
        dlg.show();
        view.getMenu().setOnMenuItemSelected((item, v) -> {
            dlg.dismiss();
            setCurItem((CinemaBroadcast) item);
            showInfo(true);
        });
    }


    @Override
    public VideoMode getVideoMode() {
        // The cinema aspect is stored under its own key, which onChangeVideoMode writes.
        return VideoMode.forAspect(IPTV.getData().getAspect("cinema_aspect"));
    }

    @Override
    void onChangeVideoMode(VideoMode mode) {
        IPTV.get().saveAspect(mode.getAspect(), "cinema_aspect");
        super.onChangeVideoMode(mode);
    }

    @Override
    protected FilmSeekBar createSeekBar(Context c) {
        return null;
    }

    @Override
    protected boolean isItemInFavourite(CinemaBroadcast item) {
        return false;
    }

    @Override
    protected void onDetachedFromHost() {
        // Cancels any pending timeout and detaches this controller as the checker's listener.
        if (mBuffChecker != null) mBuffChecker.release();
        super.onDetachedFromHost();
    }

    /**
     * Called from the checker's Timer thread, not the main thread, so the reload is posted to
     * the main thread.
     */
    @Override
    public void onBufferizationTimeoutReached() {
        // On the UI thread: stops the player, clears MediaPlayerAdapter's private source URI by
        // reflection, then calls setUrl with the same mUrl. A failure is logged and rethrown as a
        // RuntimeException.
        mActivity.runOnUiThread(() -> {
            ((MyMediaPlayerAdapter) getPlayerAdapter()).stop();
            // clear the cached source so that setUrl reloads the same url
            try {
                // The name must match the library's private field; if it is absent,
                // NoSuchFieldException is thrown.
                Field mediaSourceUriField = MediaPlayerAdapter.class.getDeclaredField("mMediaSourceUri");
                mediaSourceUriField.setAccessible(true);
                mediaSourceUriField.set(getPlayerAdapter(), null);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                MyLog.e("MediaPlayerAdapter modification failed");
                MyLog.err(e);
                throw new RuntimeException(e);
            }
            setUrl(mUrl);
        });
    }
}
