/*
 * Drives live TV and timeshift playback for one channel at a time on top of BaseController,
 * switching between a live stream URL and a timeshift URL whose "shift" parameter is the number of
 * seconds behind current server time. The flag mCanGoToLive marks timeshift mode, and
 * mTimeshiftTime holds the absolute position to resume from; pause/resume, seeking, broadcast
 * clicks and channel switches all end up in setCurItem (live) or loadBroadcast/loadTimeShift
 * (timeshift). Owner-defined block intervals are checked before any broadcast loads, and a
 * self-reposting dialog tracks them. Playback errors fall back from multicast to HTTP, then to
 * medium quality, then to an error state.
 */
package ua.meltevel.androidtvtenettv.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.base.utils.Utils;
import tenet.lib.base.utils.ViewUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.Loc;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Lang;
import tenet.lib.tv.types.Notif;
import tenet.lib.tv.types.TvCategory;
import tenet.lib.tv.types.UdpMode;
import tenet.lib.tv.types.UserMessage;
import tenet.lib.tv.types.VideoQuality;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.Const;
import ua.meltevel.androidtvtenettv.Dialogs;
import ua.meltevel.androidtvtenettv.HorzMenuDrawables;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.VideoMode;
import ua.meltevel.androidtvtenettv.card_items.BaseCatItem;
import ua.meltevel.androidtvtenettv.card_items.ChannelCardItem;
import ua.meltevel.androidtvtenettv.card_items.NotifFutureCardItem;
import ua.meltevel.androidtvtenettv.dialogs.AddCategoryDlg;
import ua.meltevel.androidtvtenettv.dialogs.DialogFullScreen;
import ua.meltevel.androidtvtenettv.dialogs.OnActionClick;
import ua.meltevel.androidtvtenettv.dialogs.PinCodeParentalDlg;
import ua.meltevel.androidtvtenettv.dialogs.RightMenuDlg;
import ua.meltevel.androidtvtenettv.dialogs.SubscriptionsDialog;
import ua.meltevel.androidtvtenettv.dialogs.TvDialog;
import ua.meltevel.androidtvtenettv.view.MoveView;
import ua.meltevel.androidtvtenettv.view.TvSeekBar;
import ua.meltevel.androidtvtenettv.view.VertMenuUserMessages;

public class TvController
        extends BaseController<TvSeekBar, Channel, TvCategory>
        implements TvDialog.OnTvDialogSelect
{
    /**
     * Static, so shared by every controller instance. Set when the server check reports the
     * channel as blocked, and cleared with a follow-up checkChannel call the next time a live or
     * timeshift URL arrives.
     */
    public static boolean STOPPED_BY_BLOCK; // Заблокировано оператором
    /**
     * Action ids for the more-menu and the block dialog; onMoreMenuAction and the block dialog's
     * click handler compare against them.
     */
    private final static int ID_SIMPLIFIED_PORTAL = 31;
    private final static int ID_CATEGORY = 30;
    private final static int ID_GOTO_TIME = 32;
    private final static int ID_LANG = 33;
    private final static int ID_GO_LIVE = 34;
    private final static int ID_NEXT_BROADCAST=35, ID_PREV_BROADCAST=36, ID_TV_PROGRAMM=37, ID_EXIT=38;
    /**
     * Pause length (40 s) below which resuming just continues or reloads the live stream instead
     * of starting timeshift.
     */
    private static final long MIN_TIMESHIFT_INTERVAL = 40 * 1000;
    /**
     * Static, so all instances share one drawable set for broadcast rows in the category menu.
     */
    private static HorzMenuDrawables BROADCAST_DRAWABLES=new HorzMenuDrawables(); // Рисованные пиктограммы
    private Action mActionToLive;
    private List<Broadcast> mBroadcasts; // Список телепередач
    /**
     * True while playing a recorded (timeshift) position rather than live; drives the Live action,
     * the seek bar's visibility and forward-seek permission.
     */
    private boolean mCanGoToLive;
    /**
     * Absolute epoch millis of the timeshift position; 0 after a system pause in live mode, which
     * makes onRestorePlaying go live.
     */
    private long mTimeshiftTime=0;
    private boolean mRetryInMediumQuality =false;
    private boolean mUrlLoading; // В состоянии загрузки
    private boolean mLoadFromTimeshift=false; // Загружаем URL из timeshift
    private Broadcast mInitBroadcast,mCurBroadcast;
    private String mPrevChannelName ="";
    private int mPrevChannelSec=0;
    private int mBroadcastSecond=0;
    /**
     * Watches video events and reports a buffering error, after which onVideoEvent reloads the
     * live channel.
     */
    private BufferisationChecker mBufferisationChecker=new BufferisationChecker();
    private RightMenuDlg mTimeBlockDialog; // Show dialog while broadcast is blocked
    private Channel.BlockInterval mTimeBlockInterval; // Current block time interval
    /**
     * Channel waiting for parental PIN entry; applied by onPinChannelEntered.
     */
    private Channel mPinForChannel;
    private boolean mTestProcessed=false;
    /**
     * Once set by onError it stays set, so canUseMulticast returns false for later loads unless
     * the UDP mode forces multicast.
     */
    private boolean mMulticastError=false;
    /**
     * Moment a timeshift URL was handed to the player; read by isShiftTimeoutActive to ignore one
     * early end-of-seek-bar event.
     */
    private long mTimeShiftLaunchTime=0;
    private View mClosedWebView;
    /**
     * mTimeshiftLoad and mTimeshiftUrl cache the last timeshift URL; loadTimeShift reuses it for
     * two hours, and setCurItem clears both on every channel change.
     */
    private long mTimeshiftLoad;
    private String mTimeshiftUrl;

    public TvController(FragmentActivity activity) {
        super(activity);
        // The Live action is created once and shown or hidden by setCanGoToLive, so identity
        // comparison in onActionClicked works.
        mActionToLive = new Action(2131886498L, App.str(R.string.live));
    }

    @Override
    protected TvSeekBar createSeekBar(Context context) {
        return new TvSeekBar(context,this);
    }


    /**
     * Refreshes the current broadcast from the channel's schedule when a broadcast update arrives,
     * but only in live mode, because in timeshift the broadcast follows the seek position.
     */
    private void onBroadcastUpdate() {
        if(mCanGoToLive) return;
        if(getCurItem()!=null) {
            if(mBroadcasts==null) setBroadcasts();
            mCurBroadcast =getCurItem().getCurBroadcast();
            updateItemInfo();
        }
    }

    /**
     * Hides the "forward seek blocked" notice unless the error view is showing a real error.
     */
    private void hideForvardMoveBlock(){
        if(!isError()) mErrorView.setVisibility(View.INVISIBLE);
    }

    /**
     * The Live action is toggled only on a real state change, which avoids adding or removing it
     * twice, while the recording indicator is refreshed every time.
     */
    private void setCanGoToLive(boolean canGoToLive){
        boolean change = mCanGoToLive !=canGoToLive;
        mCanGoToLive = canGoToLive;
        if(change) showOrHideAction(mActionToLive, canGoToLive, mActionPlayPause);
        mRecLayout.setVisibility(View.VISIBLE);
        mRecLayout.showRec(canGoToLive);
    }

    private final Runnable mOnBlockForvardMove= this::onBlockForvardMove;

    private final Runnable mHideForvardMoveBlock= this::hideForvardMoveBlock;

    /**
     * Shows the blocked-forward-seek text in the error view for 2 seconds; the earlier hide
     * callback is removed first, so repeated presses restart the 2 s timer instead of hiding
     * early.
     */
    private void onBlockForvardMove() {
        String text = IPTV.str("block_timeshift_text1");
        mErrorView.setText(text);
        mErrorView.setBackgroundResource(android.R.drawable.alert_dark_frame);
        mErrorView.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mHideForvardMoveBlock);
        mHandler.postDelayed(mHideForvardMoveBlock,2000);
    }

    @Override
    public void onShowController(boolean show) {
        super.onShowController(show);
        if(show) {
            // In timeshift, focus goes to play/pause; when live, focus goes to the programme
            // action.
            setFocusedAction(mCanGoToLive ?mActionPlayPause : mActionProgramm);
        }
        if(mCanGoToLive) {
            mRecLayout.setVisibility(View.VISIBLE);
            mRecLayout.showRec(true);
        }
    }

    @Override
    public void onSystemPause(boolean pause) {
        super.onSystemPause(pause);
        if(pause) {
            if(mCanGoToLive) setPausedTime();
            else mTimeshiftTime =0;
        }
    }

    @Override
    public void onRestorePlaying() {
        if(mSeekBar==null) return;
        long curtime= IPTVData.getCurTime();
        // Example: paused at 12:00:00 and restored at 12:00:30 gives a 30 000 ms difference, under
        // 40 000, so playback simply continues; after a 5 minute pause the timeshift URL is
        // reloaded at the saved position.
        long restore_time_diff=curtime- mTimeshiftTime;
        // The 1 second delay postpones goLive until after the restore; goLive reloads the channel
        // through setCurItem.
        if(mTimeshiftTime==0) mSeekBar.postDelayed(()->{goLive(true);},1000);
        else {
            setCanGoToLive(true);
            setBroadcastByPause();
            if(restore_time_diff<MIN_TIMESHIFT_INTERVAL) play();
            else loadTimeShift();
        }
    }

    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter primaryActionsAdapter) {
        super.onCreatePrimaryActions(primaryActionsAdapter);
    }

    @Override
    RightMenuDlg createMoreMenu() {
        RightMenuDlg dlg = super.createMoreMenu();

        // The simplified-portal entry is moved to position 0 so it heads the menu; the language
        // entry appears only when the player reports at least one audio track.
        if(IPTV.getData().isSimplifiedPortal()) dlg.addIconAction(R.drawable.ic_simplified_portal,IPTV.str("uproshenniy_portal"),ID_SIMPLIFIED_PORTAL).setActionPos(ID_SIMPLIFIED_PORTAL,0);
        dlg.addIconAction(R.drawable.ic_category,R.string.channel_category_menu,ID_CATEGORY);
        List<Lang> langs = extPlayer().getAudioTracks();
        if(langs!=null && !langs.isEmpty()) dlg.addIconAction(R.drawable.ic_refresh, Loc.str("yazik",R.string.set_language),ID_LANG);
        return dlg;
    }

    /** Установка передачи для просмотра при timeshift */
    void setBroadcastByPause() {
        // Finds the broadcast airing at the paused moment and places the seek bar inside it.
        // Example: broadcast starting 20:00:00 with timeshift time 20:05:10 gives mBroadcastSecond
        // = 310. When no broadcast covers the time, nothing changes.
        long timeMls= mTimeshiftTime;
        Broadcast broadcast = Broadcast.getCurrentBroadcast(mCurItem.getBroadcasts(timeMls), timeMls);
        if(broadcast!=null) {
            mCurBroadcast =broadcast;
            setCanGoToLive(true);
            mBroadcastSecond = (int)((timeMls-broadcast.getStartMillis()) / 1000);
            getSeekBar().setBroadcast(broadcast, mBroadcastSecond);
            updateItemInfo();
        }
    }

    /**
     * In timeshift the position comes from the seek bar; in live mode it is the current server
     * time, so a later resume can compute how long the pause lasted.
     */
    void setPausedTime(){
        if(mCanGoToLive) mTimeshiftTime = getSeekBar().getTimeMillis();
        else mTimeshiftTime = IPTVData.getCurTime();
        MyLog.log("Stop data: "+ TimeUtils.getDateText(TimeUtils.calendar(mTimeshiftTime)));
    }

    @Override
    protected void onClickPlayPause() {
        // Pausing also arms the handler's timeshift start after MIN_TIMESHIFT_INTERVAL; any
        // earlier arming is reset first so only one is pending.
        mHandler.resetStartTimeshift();
        if(getPlayerAdapter().isPlaying()) {
            doPlayPause();
            setPausedTime();
            mHandler.notifyStartTimeshift(MIN_TIMESHIFT_INTERVAL);
            return;
        }
        long curtime= IPTVData.getCurTime();
        long restore_time_diff=curtime- mTimeshiftTime;
        // Если время паузы больше заданного, загружаем через timeshift
        if(!mCurItem.hasTimeShifting || restore_time_diff<MIN_TIMESHIFT_INTERVAL) goLive(false);
        else {
            setBroadcastByPause();
            loadTimeShift();
        }
    }

    /**
     * Clearing the block dialog reference and interval lets the next block check create a fresh
     * dialog. The cached URL is reused only if loaded under 2 hours ago; otherwise the cache time
     * is zeroed so onTimeShiftUrlLoaded records a new one. Requests always ask for MEDIUM quality.
     */
    private void loadTimeShift() {
        mTimeBlockDialog = null;
        mTimeBlockInterval = null;
        if(!TextUtils.isEmpty(mTimeshiftUrl) && System.currentTimeMillis()-mTimeshiftLoad< TimeUnit.HOURS.toMillis(2)) onTimeShiftUrlLoaded(mTimeshiftUrl);
        else {
            mTimeshiftLoad=0;
            IPTV.get().loadTimeShiftUrl(mCurItem, this::onTimeShiftUrlLoaded, VideoQuality.MEDIUM);
        }
    }

    @Override
    protected boolean isItemInFavourite(Channel item) {
        return IPTV.getData().isFavouriteChannel(item);
    }


    @Override
    public void onActionClicked(Action action) {
        super.onActionClicked(action);
        // The base class handles the standard actions first; only the Live action is handled here,
        // by returning to live.
        if(action==mActionToLive) goLive(true);
    }

    @Override
    boolean canUseProgramm() {
        return mCurItem!=null;
    }

    @Override
    void showProgram(boolean show) {
        new TvDialog(this).show();
    }

    /** Добавление/удаление канала из категории */
    private void showChannelCategoryDialog(TvCategory categoryToSelect) {
        // Builds a menu whose position 0 is "add new category" and positions 1..n map to the
        // custom categories in list order, each offering add or remove depending on whether the
        // channel is already in that category. The category passed in (after creating a new one)
        // is preselected, with positions counted from 1 for the same reason.
        List categories = IPTV.getData().getCustomTvCategories();
        Channel chan= getChannel();
        OnActionClick listener = (dlg, which) -> onChannelCategoryAction(categories,dlg,which);
        RightMenuDlg dlg= new RightMenuDlg(getActivity()).setDrawable(R.drawable.ic_category).setTitle(R.string.channel_category_menu).setMessage(R.string.channel_category_menu_msg).setOnActionClick(listener).addIconAction(R.drawable.ic_add_circle, R.string.add_new_category);
        int pos=0,i=1;
        for(TvCategory cat:(List<TvCategory>)categories) {
            if(cat.equals(categoryToSelect)) pos=i;
            if(cat.getItemById(chan.getId())==null) dlg.addIconAction(R.drawable.ic_add_circle,App.str(R.string.add_to_category)+": "+cat.getName());
            else dlg.addIconAction(R.drawable.ic_close,App.str(R.string.remove_from_category)+": "+cat.getName());
            i++;
        }
        dlg.selectPosition(pos);
        dlg.addCancelIcon().show();
    }

    private void onChannelCategoryAction(List categories, OnActionClick.Dlg dlg, int which) {
        // which is -1 on cancel, 0 for "add new category" (which reopens this dialog on the new
        // category through the callback), and otherwise indexes categories shifted by one.
        if(which==-1) return;
        if(which==0) new AddCategoryDlg(getActivity()).create(this::showChannelCategoryDialog).show();
        else {
            TvCategory category= (TvCategory) categories.get(which-1);
            IPTV.get().addOrDelChannelToCategory(mCurItem, category);
            App.listeners().userCategoryChanged.notifyChange(category);
        }
    }

    @Override
    protected void onClickParentalControl() {
        super.onClickParentalControl();
        // If the parental-control change leaves the channel hidden (show is true), the activity is
        // backed out of.
        showChangeParentalControl(mCurItem, show -> {if(show) getActivity().onBackPressed();});
    }

    public Channel getChannel() {
        return (Channel) mCurItem;
    }

    public Broadcast getCurBroadcast() {
        return mCurBroadcast;
    }


    @Override
    protected void onPlayCompleted() {
        super.onPlayCompleted();
        // Posted so the switch to live runs after the completion callback returns; only a finished
        // timeshift stream goes live, while a live stream completing does nothing here.
        mHandler.post(()->{
            if(mCanGoToLive) goLive(false);
        });
    }

    @Override
    public void setUrl(String url) {
        // Item info is refreshed before the URL reaches the player so the seek bar visibility
        // matches the new mode.
        updateItemInfo();
        super.setUrl(url);
    }

    private void onTimeShiftUrlLoaded(String url) {
        // A null URL means the timeshift request failed; playback of the prepared stream resumes
        // and the mode flags stay unchanged.
        if(url==null) {
            if(isPrepared()) getPlayerAdapter().play();
            return;
        }
        mTimeshiftUrl=url;
        if(mTimeshiftLoad<1) mTimeshiftLoad=System.currentTimeMillis();
        MyLog.log("Play data: "+ TimeUtils.getDateText(TimeUtils.calendar(mTimeshiftTime)));
        // Example: server time 12:00:00 and mTimeshiftTime 11:30:00 give shift=1800. The cache
        // time is only set when zero, so reuses of the cached URL keep the original load time.
        url = NetUtils.replaceUrlParam(url, "shift", String.valueOf((IPTVData.getCurTime() -mTimeshiftTime)/1000));
        updateItemInfo();
        setCanGoToLive(true);
        saveTimeshift(false);
        // Marks the load as timeshift so onError falls back to live instead of retrying the
        // channel.
        mLoadFromTimeshift=true;
        if(STOPPED_BY_BLOCK) {IPTV.get().checkChannel(false,"0",null); STOPPED_BY_BLOCK =false;}
        mTimeShiftLaunchTime=System.currentTimeMillis();
        setUrl(url);
    }

    /**
     * Returns true once if the timeshift URL was launched within
     * Const.TIMESHIFT_SEEK_IGNORE_DELAY, clearing the launch time so only the first call is
     * suppressed; onSeekMaxReached uses this to ignore the seek bar hitting its end right after a
     * new stream starts.
     */
    boolean isShiftTimeoutActive() {
        if(mTimeShiftLaunchTime==0) return false;
        if(System.currentTimeMillis()- mTimeShiftLaunchTime<Const.TIMESHIFT_SEEK_IGNORE_DELAY) {
            mTimeShiftLaunchTime=0;
            return true;
        }
        return false;
    }

    @Override
    protected void setCurrentItemTitle() {
        Channel channel = getCurItem();
        setTitle(App.prefs().getShowChannelNumbers() ? channel.getNameWithNumber() : channel.name);
        // A pending initial broadcast (chosen before the channel loaded) takes priority over the
        // current one for the subtitle.
        Broadcast b= mInitBroadcast !=null ? mInitBroadcast : mCurBroadcast;
        setSubtitle(b==null ? null : b.name);
    }

    @Override
    protected void updateItemInfo() {
        super.updateItemInfo();
        // The seek bar shows only in timeshift mode and when the view is not in title-only mode;
        // OSD listeners are told only when visibility actually changes.
        int newVisibility = mOnlyTitle || !mCanGoToLive ? View.GONE : View.VISIBLE;
        boolean change=newVisibility!=mSeekBar.getVisibility();
        mSeekBar.setVisibility(newVisibility);
        if(change) App.listeners().osdUiChanged.notifyRun();
    }

    @Override
    public void reloadOnError() {
        super.reloadOnError();
        // Clears the quality retry and timeshift flags so the reload goes through loadChannel as a
        // fresh live load at default quality.
        mRetryInMediumQuality =false;
        mLoadFromTimeshift=false;
        loadChannel(null);
    }

    /**
     * res -1 is a cancelled PIN entry; with nothing playing yet, the screen exits. Otherwise the
     * stored channel is set with checkPin false to avoid asking again.
     */
    private void onPinChannelEntered(OnActionClick.Dlg dlg, int res) {
        if(res==-1) {if(mCurItem==null) exit();}
        else setCurItem(mPinForChannel,false);
    }

    @Override
    public void setCurItem(Channel item) {
        setCurItem(item,true);
    }


    /**
     * Returns true when a PIN dialog was opened; the caller must then wait for onPinChannelEntered
     * instead of switching channels.
     */
    public boolean showChannelPinCode(Channel item, Activity activity) {
        if(IPTV.hasParentalControl && item.parentalControl && !App.prefs().canShowPincodedChannel()) {
            new PinCodeParentalDlg((FragmentActivity) activity).create(item, App.str(R.string.enter_pin_for_channel_view), this::onPinChannelEntered);
            return true;
        }
        return false;
    }

    /**
     * Central channel switch used by live playback, goLive and broadcast clicks. It clears the
     * timeshift URL cache, asks for a PIN if needed, notifies channel-change listeners when the
     * channel differs, records how long the previous channel was watched for statistics, then
     * starts playback in one of three ways: continue a preview already playing this channel, load
     * the live URL, or load the initial broadcast. mInitBroadcast is consumed at the end.
     */
    public void setCurItem(Channel item,boolean checkPin) {
        mTimeshiftLoad=0;
        mTimeBlockInterval=null;
        mTimeshiftUrl=null;
        if(checkPin && showChannelPinCode(item,getActivity())) {mPinForChannel=item; return;}
        if(mTimeBlockInterval!=null) onChannelChangedBlockTime(null);
        dismissTimeBlockDialog();
        if(mCurItem!=item) {
            App.listeners().channelChange.notifyListeners(item, mCategory);
        }
        if(mCurItem!=null && mStartItemTime>0) {
            // Example: a channel started at T and switched away from at T+95 000 ms gives
            // mPrevChannelSec 95, reported by createStatObject.
            mPrevChannelSec = (int)((System.currentTimeMillis()- mStartItemTime)/1000);
            mPrevChannelName = ((Channel)mCurItem).name;
        }
        mHandler.removeMessages(1024);
        mRetryInMediumQuality =false;
        // With no preview player item, a prepared player is reset so the previous stream stops
        // before the new one loads.
        if(mPlayerItem==null && isPrepared()) extPlayer().reset();
        if(mInitBroadcast==null) mCurBroadcast=item.getCurBroadcast();
        super.setCurItem(item);
        // Pausing is allowed only on channels with timeshift, and every switch starts in live
        // mode.
        setCanPause(mCurItem.hasTimeShifting);
        setCanGoToLive(false);
        if(mPlayerItem!=null && mPlayerItem.getId().equals(item.getId())) {
            // Start video play directly from preview
            mPlayerItem=null;
            mLoadView.setLoad(false);
        } else if(mInitBroadcast==null) {
            mLoadFromTimeshift=false;
            loadChannel(null);
        } else {
            loadBroadcast(mInitBroadcast);
        }
        setBroadcasts();
        mInitBroadcast = null;
    }

    /**
     * The today list is fetched only while mBroadcasts is null, which is also when the current
     * broadcast is chosen (initial broadcast first); item info is refreshed every call.
     */
    private void setBroadcasts() {
        if(mCurItem==null) return;
        if(mBroadcasts==null) {
            mBroadcasts=((Channel)mCurItem).getTodayBroadcasts();
            mCurBroadcast = mInitBroadcast ==null ? mCurItem.getCurBroadcast() : mInitBroadcast;
        }
        updateItemInfo();
    }

    @Override
    public void setCategory(TvCategory cat) {
        super.setCategory(cat);
    }

    private void onChannelUrlLoaded(String url) {
        // Clearing the loading flag re-enables onError, which ignores errors while a URL request
        // is in flight.
        mUrlLoading =false;
        if(url==null) {
            MyLog.log("Video url empty!");
            setError(true);
            return;
        }
        // If the server supplies closed-channel text, it is shown over the video and the stream is
        // paused instead of played; the block flag is reset either way.
        boolean closed_text_show = showClosedText(IPTV.getData().getClosedChannelText(getChannel()));
        if(STOPPED_BY_BLOCK) {STOPPED_BY_BLOCK =false; IPTV.get().checkChannel(false,"0",null);}
        if(closed_text_show){
            pause();
            mLoadView.setLoad(false);
        } else setUrl(url);
        mHandler.checkChannel();
    }

    /**
     * Empty html removes and drops the overlay and returns false. Otherwise a black, centred,
     * white-text TextView is created once, added to mBeforeLoadView at full size (-1 means match
     * parent), made visible and filled with the decoded text; returns true.
     */
    private boolean showClosedText(String html) {
        if(TextUtils.isEmpty(html)) {
            if(mClosedWebView!=null){
                mClosedWebView.setVisibility(View.INVISIBLE);
                ViewUtils.removeFromParent(mClosedWebView);
                mClosedWebView=null;
            }
            MyLog.log("Show closed text: false");
            return false;
        }
        if(mClosedWebView==null) {
            TextView view = new TextView(App.get());
            mClosedWebView=view;
            view.setBackgroundColor(Color.BLACK);
            int padding_side = Utils.dpToPx(32);
            view.setPadding(padding_side,padding_side,padding_side,padding_side);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(18);
            view.setTextColor(Color.WHITE);
            mBeforeLoadView.addView(mClosedWebView,-1,-1);
        }
        mClosedWebView.setVisibility(View.VISIBLE);
        MyLog.log("Show closed text: true");
        CharSequence decodedHtml = Utils.decodeHtml(html);
        ((TextView)mClosedWebView).setText(decodedHtml.toString());
        return true;
    }

    /**
     * Asks the server whether the current channel is blocked, only for channels the data allows to
     * be blocked. A non-empty reply marks STOPPED_BY_BLOCK, pauses, and shows the message with a
     * single action that exits.
     */
    void onCheckChannel() {
        Channel item = getCurItem();
        if(!IPTV.getData().canBlockChannel(item)) return;

        IPTV.get().checkChannel(true, item.channelId, message -> {
            if(TextUtils.isEmpty(message)) return;
            STOPPED_BY_BLOCK =true;
            pause();
            new RightMenuDlg(getActivity()).setTitle("").setMessage(message).addAction(R.string.close).setOnActionClick((dlg, which) -> {exit();}).show();
        });
    }

    /**
     * NORMAL picks HIGH for HD channels and MEDIUM otherwise; ONLY_MEDIUM and ONLY_HIGH are fixed;
     * any other value keeps the MEDIUM default.
     */
    public static VideoQuality getChannelQuality(Channel channel) {
        VideoQuality quality = VideoQuality.MEDIUM;
        switch (channel.showQuality) {
            case NORMAL:quality= channel.isHd ? VideoQuality.HIGH :VideoQuality.MEDIUM;break;
            case ONLY_MEDIUM:quality=VideoQuality.MEDIUM;break;
            case ONLY_HIGH:quality=VideoQuality.HIGH;break;
        }
        return quality;
    }

    @Override
    void startLoadItem() {
        super.startLoadItem();
        // The loading screen describes the pending initial broadcast if one exists, otherwise the
        // current one.
        Broadcast broadcast = mInitBroadcast!=null ? mInitBroadcast : mCurBroadcast;
        if(broadcast!=null) mLoadView.setDescription(broadcast.name);
    }

    /**
     * Starts a live load. A null quality means the channel's default from getChannelQuality. With
     * multicast allowed, the channel's UDP URL is played directly with no request; otherwise the
     * loading view and mUrlLoading stay set until onChannelUrlLoaded.
     */
    private void loadChannel(VideoQuality vq) {
        mBufferisationChecker.reset();
        if(vq==null) vq= getChannelQuality(mCurItem);
        mCurBroadcast =getCurItem().getCurBroadcast();
        if(canUseMulticast(mMulticastError)) {
            onChannelUrlLoaded(getCurItem().getUdpUrl());
        } else {
            mLoadView.setLoad(true);
            mUrlLoading =true;
            LISTENERS.sendEvent(16); // Начало загрузки URL видео
            IPTV.get().loadChannelVideoUrl(mCurItem, this::onChannelUrlLoaded, vq);
        }
    }

    /**
     * UDP mode forces multicast even after an error; a previous error, server-side disabling or
     * HTTP mode rule it out; otherwise multicast is used only when the active network is Ethernet.
     */
    public static boolean canUseMulticast(boolean error) {
        UdpMode udp_mode = IPTV.getData().getUdpMode();
        if(udp_mode==UdpMode.UDP) return true;
        if(error || !IPTV.getData().canUseMulticast() || udp_mode==UdpMode.HTTP) return false;
        NetworkInfo info = ((ConnectivityManager)App.get().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info!=null && info.getType()==ConnectivityManager.TYPE_ETHERNET;
    }

    public void goLive(boolean isUser) {
        // Leaving timeshift and clearing the broadcast before setCurItem makes it pick the
        // channel's current broadcast and load the live URL again.
        setCanGoToLive(false);
        mCurBroadcast = null;
        setCurItem(mCurItem);
    }

    @Override
    public void onVideoEvent(int tag, Object obj, Object int1, Object int2) {
        super.onVideoEvent(tag, obj, int1, int2);

        // A buffering error detected by the checker triggers a full live reload, with a toast in
        // debug builds.
        mBufferisationChecker.onVideoEvent(tag, obj, int1, int2);
        if(mBufferisationChecker.isError()) {
            MyLog.log("Bufferisation error, reload");
            loadChannel(null);
            if(App.isDebug()) Toast.makeText(getContext(), "Buffer reload", Toast.LENGTH_LONG).show();
        }

        if(tag==512 && mSeekBar!=null) {
            mSeekBar.setBroadcastLoading(false);
        }
        // Event tag 8 with code 804 is routed to onError; the cast assumes int1 is an Integer for
        // that tag.
        if(tag==8 && 804==(Integer)int1) onError();
    }

    @Override
    void sendMediaError(int adapter_error, Object o, Object o2) {
        // Media errors are reported only when a channel is set, no medium-quality retry is still
        // pending, and mErrorsCount equals exactly 3.
        if(mCurItem==null) return;
        if(canRetryInMediumQuality()) return;
        if(mErrorsCount!=3) return;
        super.sendMediaError(adapter_error, o, o2);
    }

    /**
     * A retry is possible once per load: not already tried, the channel is not forced to high
     * quality, and the user enabled automatic quality change.
     */
    private boolean canRetryInMediumQuality() {
        return !mRetryInMediumQuality && ((Channel)mCurItem).showQuality!= Channel.ShowQuality.ONLY_HIGH && App.prefs().getAutochangeQuality();
    }

    @Override
    protected void onError() {
        // Error order: ignore while a URL is loading; a failed timeshift jumps the seek bar to its
        // end and goes live; a failure while multicast was in use marks multicast as failed so
        // later loads use HTTP; then one medium-quality retry; otherwise show the error.
        if(mUrlLoading) return;
        if(mLoadFromTimeshift) {
            mLoadFromTimeshift=false;
            mSeekBar.setProgress(mSeekBar.getMax());
            goLive(true);
            return;
        }
        if(canUseMulticast(mMulticastError)) mMulticastError=true;
        if(canRetryInMediumQuality()) {
            MyLog.log("Try medium quality");
            mRetryInMediumQuality =true;
            loadChannel(VideoQuality.MEDIUM);
            return;
        }
        setError(true);
    }

    @Override
    protected void onVideoStartSuccess() {mRetryInMediumQuality =false;}

    @Override
    protected OnGoItem<Channel> createGoItem(Channel item, boolean isNext) {
        mCurBroadcast=null;
        if(item.isLocked || mCanGoToLive) return new OnGoItem<Channel>(item, isNext) {
            @Override
            void onNextPrevious(Channel item, boolean isNext) {
                if(item.isLocked) new SubscriptionsDialog(getActivity()).forChannel(item).show();
                else {
                    // The [CHANNEL] placeholder in the description is replaced with the target
                    // channel's name.
                    String descr = App.str(R.string.channel_change_desc).replace("[CHANNEL]", item.name);
                    Dialogs.yesNoDialog(mActivity, App.str(R.string.channel_change_title), descr, R.drawable.ic_refresh, dialogResult -> {
                        if(dialogResult==DialogInterface.BUTTON_POSITIVE) {
                            startLoadItem();
                            setCurItem(item);
                        }
                    });
                }
            }
        }; else return super.createGoItem(item, isNext);
    }

    /** Нажатие на передачу в программе */
    public boolean onBroadcastClick(Channel channel, Broadcast broadcast) {
        // Returns true when the click was handled. Virtual and expired broadcasts are refused;
        // future ones toggle a reminder notification; past ones play through timeshift, either
        // directly on the current channel or by setting the initial broadcast and switching
        // channel. A null channel means the current one.
        if(broadcast.isVirtual()) return false;
        if(broadcast.isExpired(channel)) return false;
        dismissTimeBlockDialog();
        if(channel==null) channel=getCurItem();
        if(broadcast.isInFuture(IPTVData.getCurTime())) {
            NotifFutureCardItem.addOrDeleteNotif(new Notif(broadcast).setChannel(channel),mActivity);
            return true;
        }
        if(channel!=null && channel.hasTimeShifting) {
            if(channel.equals(getCurItem())) loadBroadcast(broadcast);
            else {
                setInitBroadcast(broadcast);
                setCurItem(channel);
            }
            return true;
        }
        return false;
    }

    /**
     * Clearing mTimeBlockInterval makes the next checkTimeBlockInterval see any active block as
     * new and show the dialog again.
     */
    private void dismissTimeBlockDialog() {
        mTimeBlockInterval=null;
        if(mTimeBlockDialog!=null) {mTimeBlockDialog.dismiss(); mTimeBlockDialog=null;}
    }

    @Override
    protected BaseCatItem createCardItem(Channel item) {
        return new ChannelCardItem((Channel)item,mCategory);
    }

    /** Проверка интервала блокировки */
    boolean checkTimeBlockInterval(long curTime, boolean showDialog) {
        if(getCurItem()==null) return false;
        Channel.BlockInterval blockInterval = getCurItem().getBlockInterval(curTime);
        MyLog.log("Check block interval "+blockInterval);
        boolean changed=showDialog ? blockInterval!=mTimeBlockInterval : blockInterval!=null; // Changed
        if(blockInterval!=mTimeBlockInterval) onChannelChangedBlockTime(blockInterval);
        return changed;
    }

    /**
     * The dialog is shown only when moving into a new non-null interval; playback is paused
     * whenever an interval is active.
     */
    private void onChannelChangedBlockTime(Channel.BlockInterval blockInterval) {
        boolean changed=mTimeBlockInterval!=blockInterval;
        mTimeBlockInterval=blockInterval;
        if(changed && blockInterval!=null) showTimeBlockDialog(blockInterval);
        if(mTimeBlockInterval!=null && isPlaying()) pause();
    }

    /** Следующая или предыдущая передача. Телепередача может быть null**/
    Broadcast getNextPrevBroadcast(boolean next) {
        // Looks up the schedule from the current broadcast's end (next) or start (previous) and
        // takes the neighbouring item by id; null when there is no current broadcast or no
        // schedule.
        Broadcast cur_broadcast = getCurBroadcast();

        if(cur_broadcast==null) return null;

        List<Broadcast> broadcasts = ((Channel)getCurItem()).getBroadcasts(next ? cur_broadcast.getEndMillis() : cur_broadcast.getStartMillis());
        if(cur_broadcast ==null || broadcasts==null || broadcasts.isEmpty()) return null;
        return (Broadcast) Utils.getNextPreviousItem(next, cur_broadcast.getId(), broadcasts,false);
    }

    private final Runnable mUpdateBlockDialog= this::onUpdateBlockRunnable;
    /**
     * Polls every 600 ms while the block dialog is shown. When the block ends, the dialog closes
     * and the current broadcast reloads; otherwise the message shows the remaining time in place
     * of <hours>, or is empty when the available time is Long.MAX_VALUE. Polling stops when the
     * dialog is gone or nothing is playing.
     */
    private void onUpdateBlockRunnable() {
        mHandler.removeCallbacks(mUpdateBlockDialog);

        if(mTimeBlockDialog!=null && mTimeBlockDialog.isDialogShown()) {
            if(mCurBroadcast==null || getCurItem()==null) return;
            Channel.BlockInterval blockInterval = getCurItem().getBlockInterval(getCurTime());
            if(blockInterval==null) {
                mTimeBlockDialog.dismiss();
                mTimeBlockDialog=null;
                loadBroadcast(mCurBroadcast);
            } else {
                String msg = IPTV.str("block_timeshift_text3");
                long available_time = blockInterval.getAvailableTime(IPTVData.getCurTime());
                msg=available_time== Long.MAX_VALUE ? "" : msg.replace("<hours>",TimeUtils.getTimeRangeText((int) (available_time / 1000), true, null).toString());
                mTimeBlockDialog.setMessage(msg);
                mHandler.postDelayed(mUpdateBlockDialog,600);
            }
        }
    }

    /**
     * The dialog is built once, with dismiss-on-action disabled so the handler decides when it
     * closes; later calls only retitle it. Next/previous entries are added only when their caption
     * exists, the neighbour broadcast exists, its start is not blocked and it has already begun.
     * Exit is added last, and ID_TV_PROGRAMM falls through to the programme dialog.
     */
    private void showTimeBlockDialog(Channel.BlockInterval interval) {
        boolean first_show=mTimeBlockDialog==null;
        MyLog.log("Show timeblock dialog for interval:"+interval.toString());
        if(first_show) mTimeBlockDialog = new RightMenuDlg(getActivity()).setDismissOnAction(false);
        String title = Loc.str("block_timeshift_text2",R.string.broadcast_blocked_by_owner);
        mTimeBlockDialog.setTitle(title);

        if(first_show) {
            Broadcast browadcast_next=getNextPrevBroadcast(true), browadcast_prev=getNextPrevBroadcast(false);
            mTimeBlockDialog.addAction(IPTV.str("tvprogramm"), ID_TV_PROGRAMM);
            mTimeBlockDialog.addAction(R.string.live, ID_GO_LIVE);

            String caption_next=IPTV.str("play_next_zapis");
            String caption_prev=IPTV.str("play_prev_zapis");
            if(!TextUtils.isEmpty(caption_next) && browadcast_next!=null && getCurItem().getBlockInterval(browadcast_next.getStartMillis())==null && !browadcast_next.isInFuture(IPTVData.getCurTime())) {
                mTimeBlockDialog.addAction(caption_next,ID_NEXT_BROADCAST);
                mTimeBlockDialog.setActionDescription(ID_NEXT_BROADCAST,browadcast_next.getName(false).toString());
            }
            if(!TextUtils.isEmpty(caption_prev) && browadcast_prev!=null && getCurItem().getBlockInterval(browadcast_prev.getStartMillis())==null && !browadcast_prev.isInFuture(IPTVData.getCurTime())) {
                mTimeBlockDialog.addAction(caption_prev,ID_PREV_BROADCAST);
                mTimeBlockDialog.setActionDescription(ID_PREV_BROADCAST,browadcast_prev.getName(false).toString());
            }
            mTimeBlockDialog.setOnActionClick((dlg, id) -> {
                long clicked_id = dlg.getClickedId();
                if(clicked_id==ID_GO_LIVE) {dismissTimeBlockDialog(); goLive(false);}
                else if(clicked_id==ID_EXIT) {dismissTimeBlockDialog(); exit();}
                else if(clicked_id==ID_NEXT_BROADCAST) {dismissTimeBlockDialog(); loadBroadcast(getNextPrevBroadcast(true));}
                else if(clicked_id==ID_PREV_BROADCAST) {dismissTimeBlockDialog(); loadBroadcast(getNextPrevBroadcast(false));}
                else showProgram(false);
            });
            mTimeBlockDialog.addAction(R.string.exit, ID_EXIT);
            mTimeBlockDialog.show();
            // Starts the 600 ms polling that updates the remaining time and detects when the block
            // ends.
            mHandler.postDelayed(mUpdateBlockDialog,600);
        }
    }

    /**
     * A broadcast whose start falls in a block interval only pauses and shows the block dialog.
     * Otherwise the old position is saved, the seek bar shown, and playback starts at the
     * broadcast start plus startSec, a one-shot offset reset to 0 after use.
     */
    private void loadBroadcast(Broadcast broadcast) {
        Channel channel = getChannel();
        Channel.BlockInterval block_interval = channel.getBlockInterval(broadcast.getStartMillis());
        if(block_interval!=null) {
            pause();
            showTimeBlockDialog(block_interval);
        } else {
            saveTimeshift(true);
            mSeekBar.setVisibility(View.VISIBLE); App.listeners().osdUiChanged.notifyRun();
            mCurBroadcast=broadcast;
            mBroadcastSecond=0;
            mTimeshiftTime=broadcast.getStartMillis();
            if(broadcast.startSec>0) {
                mBroadcastSecond=broadcast.startSec;
                // Example: start 10:00:00 with startSec 930 gives mTimeshiftTime 10:15:30 and the
                // seek bar at second 930.
                mTimeshiftTime+=broadcast.startSec*1000L;
                broadcast.startSec=0;
            }
            mSeekBar.setBroadcast(mCurBroadcast, mBroadcastSecond);
            loadTimeShift();
        }
    }

    public void goToTime(long time) {
        // Without a timeshift subscription, the subscription dialog is shown instead of seeking.
        if(!IPTV.getData().hasTimeshiftSubscription()) {
            new SubscriptionsDialog(getActivity()).forTimeshift().show();
            return;
        }
        goToTime(time,false);
    }

    public void goToTime(long time,boolean dataLoaded){
        // Any time at or past the server's current time means live.
        if(time>=IPTVData.getCurTime()) {
            goLive(false);
            return;
        }

        mTimeshiftTime=time;
        Broadcast broadcast = getCurItem().getBroadcastByTime(time);
        if(broadcast!=null) {
            // The offset into the found broadcast is passed through startSec for loadBroadcast. If
            // no broadcast is known, that day's schedule is loaded once and the call repeats with
            // dataLoaded true, so a missing schedule cannot loop.
            broadcast.startSec = (int)((time-broadcast.getStartMillis())/1000);
            loadBroadcast(broadcast);
        }
        else {
            if(dataLoaded) return;
            IPTV.get().loadBroadcasts(getCurItem(), (channel, list, data)->{goToTime(time,true);}, TimeUtils.getDayText(time, null).toString());
        }
    }

    public long getCurTime(){
        // Timeshift position comes from the seek bar only while a broadcast is set; otherwise
        // server time.
        return mCanGoToLive && mCurBroadcast!=null ? mSeekBar.getTimeMillis() : IPTVData.getCurTime();
    }

    @Override
    public void onSeekMaxReached() {
        if(isShiftTimeoutActive()) {
            MyLog.log("Shift timeout active, ignore onSeekMaxReached");
            return;
        }
        super.onSeekMaxReached();
        // Reaching the end of the seek bar seeks to the current position, which either goes live
        // (if not behind server time) or loads the broadcast covering that moment.
        goToTime(getCurTime(),false);
    }

    @Override
    public void onUserSeekBarChanged(int secondTo) {
        if(mCurBroadcast==null) return;
        // secondTo is an offset in seconds from the current broadcast's start, so 600 means ten
        // minutes in.
        goToTime(mCurBroadcast.getStartMillis() + secondTo*1000L,false);
    }

    @Override
    public VideoMode getVideoMode() {
        Channel item = getCurItem();
        return item==null ? super.getVideoMode() : VideoMode.forAspect(item.chaspect);
    }

    @Override
    public boolean onBackPressed() {
        mHandler.removeCallbacks(mUpdateBlockDialog);
        // The timeshift position is saved and block polling stopped before leaving.
        saveTimeshift(true);
        return super.onBackPressed();
    }

    void saveTimeshift(boolean saveSeconds) {
        // Saves only in timeshift with a known broadcast; saveSeconds false stores 0 instead of
        // the seek bar position.
        if(!mCanGoToLive || mCurBroadcast==null) return;
        IPTV.get().saveTimeshift(mCurBroadcast, getCurItem(),saveSeconds ? mSeekBar.getUserSeconds(): 0);
    }

    @Override
    void onChangeVideoMode(VideoMode vm) {
        super.onChangeVideoMode(vm);
        Channel item = getCurItem();
        if(item==null) return;
        // The chosen aspect is stored on the channel and saved remotely, so getVideoMode restores
        // it next time.
        item.chaspect=vm.getAspect();
        IPTV.get().saveAspect(item.chaspect, item.channelId);
    }

    @Override
    public void initViews(ViewGroup root) {
        super.initViews(root);
        // Listener registration is tied to the root views, so broadcast updates drive
        // onBroadcastUpdate while those views exist.
        Listeners.createViewListeners(root).register(IPTV.getNotifManager().getListenersBroadcastUpdate(), (Runnable) this::onBroadcastUpdate);
    }

    @Override
    protected void onSetMenuCategoryItem(Interfaces.IdNamed item, TextView tv) {
        super.onSetMenuCategoryItem(item, tv);
        Broadcast broadcast = (Broadcast)item;
        // The icon depends on the broadcast, the row's focus and whether the channel supports
        // timeshift; the cast assumes menu items here are broadcasts.
        tv.setCompoundDrawables(BROADCAST_DRAWABLES.getByBroadcast(broadcast,tv.isFocused(),getChannel().hasTimeShifting),null,null,null);
    }

    public boolean canAutoChangeBroadcast(long time) {
        Broadcast cur = mCurBroadcast;
        // True once the current broadcast is no longer airing at the given time; false with no
        // broadcast.
        return cur!=null && !cur.isCurrent(time);
    }

    @Override
    protected boolean getParentalControlOn() {
        if(mCurItem!=null) return ((Channel)mCurItem).parentalControl;
        return super.getParentalControlOn();
    }

    @Override
    public boolean canUseSeekBar() {
        return mCanGoToLive;
    }

    @Override
    protected void setOnlyTitleForView(boolean onlyTitle, View v) {
        // In live mode the seek bar stays hidden, whatever the title-only setting asks.
        if(v==mSeekBar && !mCanGoToLive) {mSeekBar.setVisibility(View.GONE); return;}
        super.setOnlyTitleForView(onlyTitle, v);
    }

    public void setInitBroadcast(Broadcast initBroadcast) {
        mInitBroadcast = initBroadcast;
    }

    @Override
    protected UserMessage.Type getUserMessageType() {
        return mCanGoToLive ? UserMessage.Type.TV_BROADCAST : UserMessage.Type.TV;
    }

    @Override
    protected JSONObject createStatObject() throws JSONException {
        JSONObject obj = super.createStatObject();
        if(mCurItem==null) return obj;
        // Timeshift sessions report "ts" with the seek position; live sessions report "tv" plus
        // current and previous channel names and how long the previous channel was watched.
        String chan_name=mCurItem.getName().toString();
        if(mCanGoToLive) insertStatInfo(obj,"ts", TimeUtils.calendar(mSeekBar.getTimeMillis()));
        else {
            insertStatInfo(obj,"tv",null);
            obj.put("tv_channel_name", chan_name);
            obj.put("tv_prev_channel_name", mPrevChannelName);
            obj.put("tv_prev_channel_sec", mPrevChannelSec);
        }
        obj.put("tv_name",chan_name);
        obj.put("tv_name_a",chan_name);
        obj.put("tv_channel_ip", mCurItem.getIpNoPort());
        return obj;
    }

    @Override
    void onMoreMenuAction(int id) {
        // The simplified portal dialog's "yes" (which 0) switches the portal back to the full
        // version and notifies listeners with the new value.
        if(id==ID_LANG) showLangDialog();
        else if(id==ID_CATEGORY) showChannelCategoryDialog(null);
        else if(id==ID_GOTO_TIME) {showTimeEnterDialog(); super.onMoreMenuAction(id);}
        else if(id==ID_SIMPLIFIED_PORTAL) new RightMenuDlg(getActivity())
                .setDrawable(R.drawable.ic_simplified_portal)
                .setTitle(IPTV.str("uproshenniy_portal"))
                .setMessage(Html.fromHtml(IPTV.str("Вы находитесь в упрощенной версии портала.<br>Желаете вернуться на расширенную версию?")).toString())
                .addAction(R.string.yes).addAction(R.string.no).setOnActionClick((dlg, which) -> {
                    if(which==0) {
                        IPTV.getData().setSimplifiedPortal(false);
                        App.listeners().simplifiedPortalChange.notifyChange(IPTV.getData().isSimplifiedPortal());
                    }
        }).show();
        else super.onMoreMenuAction(id);
    }

    private void showLangDialog() {
        RightMenuDlg dlg = new RightMenuDlg(getActivity()).setTitle(Loc.str("yazik", R.string.set_language));
        List langs=extPlayer().getAudioTracks();
        if(langs!=null) {
            int id=1;
            for(Lang lang:(List<Lang>)langs) {
                dlg.addAction(lang.name,id);
                id++;
            }
        }
        // id -1 is a cancel; other ids come from the track numbering above, which starts at 1.
        dlg.setOnActionClick(new OnActionClick() {
            @Override
            public void onActionClick(Dlg dialog, int id) {
                if(id==-1) return;
                extPlayer().setAudioTrack((Lang)langs.get(id));
            }
        });
        dlg.addCancel().show();
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // MEDIA_STOP in timeshift acts like the Live action; test-channel handling runs before the
        // base key handling.
        if(event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_STOP && mCanGoToLive) {
            onActionClicked(mActionToLive);
            return true;
        }
        if(processTestChannel(event)) return true;
        return super.onKeyEvent(event);
    }

    /** Открываем меню сообщений при удержании Center на тестовом канале */
    private boolean processTestChannel(KeyEvent event) {
        // Applies only to the test channel with the overlay hidden and to Enter keys, and then
        // consumes every such event. The first key-down clears the hold flag, the first
        // auto-repeat (key held) opens the user messages menu, and a key-up without a hold is
        // passed on as a normal D-pad press.
        if(getHost()==null || getHost().isControlsOverlayVisible()) return false;
        Channel item = getCurItem();
        if(item==null || !IPTV.getData().isTestChannel(item)) return false;
        if(!Utils.isKeyEnter(event.getKeyCode())) return false;

        if(event.getAction()==KeyEvent.ACTION_DOWN)
        {
            if(event.getRepeatCount() == 0) mTestProcessed = false;
            else if(event.getRepeatCount() == 1) {mTestProcessed =true; showTestMenu();}
        } else if(event.getAction()==KeyEvent.ACTION_UP) {
            if(!mTestProcessed) onDpadKeycode(event.getKeyCode());
        }
        return true;
    }

    /** Отображение списка пользовательских сообщений */
    private void showTestMenu() {
        VertMenuUserMessages dlg = new VertMenuUserMessages(getActivity());
        new DialogFullScreen(dlg).show();
    }

    @Override
    public boolean canUseTimeshiftView() {
        Channel channel = getCurItem();
        return channel!=null && channel.hasTimeShifting;
    }

    @Override
    protected MoveView createMoveView() {
        return new MoveView(getActivity()) {
            // Forward seeking is allowed only in timeshift; backward seeking always, which enters
            // timeshift from live.
            @Override public boolean canSeekSeconds(int secs) {
                return mCanGoToLive || secs<0;
            }
            @Override public void seekSeconds(int secs) {
                TvController.this.seekSeconds(secs,true);
            }
        };
    }

    @Override
    public void seekSeconds(int secs,boolean needShowController) {
        // Forward seeks on channels marked blockFF only show the blocked notice. Other seeks go
        // through goToTime from the current position, so a forward seek past now returns to live.
        if(secs>0 && ((Channel)getCurItem()).blockFF) mOnBlockForvardMove.run();
        else {
            goToTime(getCurTime()+ TimeUnit.SECONDS.toMillis(secs));
            if(!App.isPhone()) showControlBar(false);
            if(needShowController) showController(false);
        }
    }

    @Override  public boolean onTvDialogSelect(TvCategory cat, Channel chan, Broadcast broadcast) {
        // A different category is switched to first. A broadcast starting in a block time is
        // refused (false); otherwise broadcast clicks follow onBroadcastClick, and a bare channel
        // selection switches channel with a PIN check.
        TvCategory cur_category= getCategory();
        if(cat!=null && cur_category!=null && !cat.equals(cur_category)) setCategory(cat);
        if(broadcast!=null) {
            if(chan.isBlockTime(broadcast.getStartMillis())) return false;
            return onBroadcastClick(chan, broadcast);
        }
        setCurItem(chan,true);
        return true;
    }

    @Override
    protected boolean getUseParentalControl() {
        return true;
    }
}
