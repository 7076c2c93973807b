/*
 * Plays films and serial episodes: picking an item loads its stream URL from IPTV, and the result
 * arrives in onFilmDataLoad, which starts playback or first asks whether to resume at a saved
 * position. Seeking works in one of three ways, chosen per item: a timeshift URL for a given
 * second, a plain player seek for Megogo and MP4 items, or a fresh URL with a start parameter,
 * whose offset is kept in mStartPos and added back in getCurSecond. The watched position goes to
 * the server on back, on pause, on item change and on end. For serials, FilmInfo supplies the
 * starting and next episode.
 */
package ua.meltevel.androidtvtenettv.controller;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Action;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tenet.lib.base.MyLog;
import tenet.lib.base.StringLoader;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.AudioTrack;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmCategory;
import tenet.lib.tv.types.FilmData;
import tenet.lib.tv.types.FilmInfo;
import tenet.lib.tv.types.FilmPos;
import tenet.lib.tv.types.Lang;
import tenet.lib.tv.types.TimeshiftFilmInfo;
import tenet.lib.tv.types.UserMessage;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.Chromecast;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.VideoMode;
import ua.meltevel.androidtvtenettv.card_items.BaseCatItem;
import ua.meltevel.androidtvtenettv.card_items.FilmCardItem;
import ua.meltevel.androidtvtenettv.dialogs.PinDialog;
import ua.meltevel.androidtvtenettv.dialogs.RightMenuDlg;
import ua.meltevel.androidtvtenettv.dialogs.SerialDialog;
import ua.meltevel.androidtvtenettv.view.FilmSeekBar;
import ua.meltevel.androidtvtenettv.view.MoveView;

public class FilmController extends BaseController<FilmSeekBar, Film, FilmCategory> {

    static Pattern CLIP_PATTERN = Pattern.compile("clipFrom/\\d+/");
    /**
     * Toolbar action for choosing an audio track; setMultilang shows it only when the loaded
     * FilmData has more than one language.
     */
    private final Action mActionMultilang = new Action(4L, null, null,
            ResourcesCompat.getDrawable(App.res(), R.drawable.ic_lang, null));
    private FilmData mFilmData;
    private FilmInfo mFilmInfo;
    private Film mSerial;
    private int mFilmStart = 0;
    private int mStartPos = 0; //Для перемотки файла без mp4.
    private Uri mFilmUri = null;
    /**
     * Milliseconds to seek once the player reports it is prepared (video event 1); zero means no
     * pending seek.
     */
    private long mSeekOnPrepare = 0;
    /**
     * Set by onBackPressed so that the pause which follows does not send the position a second
     * time.
     */
    private boolean mFilmPosSended = false;
    /**
     * Answer to the resume question: null means not asked yet, true means resume at mFilmStart,
     * false means start at zero.
     */
    private Boolean mStartFromCurPos = null;
    /**
     * Audio track to select by id once the film's languages are known; cleared when the user picks
     * a language by hand.
     */
    private AudioTrack soundtrackOverride;

    public FilmController(FragmentActivity activity) {
        super(activity);
    }

    public FilmController(FragmentActivity activity, AudioTrack soundtrackOverride) {
        this(activity);
        this.soundtrackOverride = soundtrackOverride;
    }

    @Override
    protected FilmSeekBar createSeekBar(Context context) {
        return new FilmSeekBar(context, this);
    }

    @Override
    protected UserMessage.Type getUserMessageType() {
        return UserMessage.Type.FILM;
    }

    @Override
    protected void onClickPlayPause() {
        if (getPlayerAdapter().isPlaying())
            pause();
        else
            getPlayerAdapter().play();
    }

    @Override
    protected void setCurrentItemTitle() {
        super.setCurrentItemTitle();
        setSubtitle("");
    }

    public void setMultilang(boolean on) {
        showOrHideAction(mActionMultilang, on, mActionPlayPause);
    }

    @Override
    public CharSequence getCurItemTitle(boolean two_line) {
        // For a serial episode the serial title is put in front, e.g. "Серия 3" becomes "Title
        // (серия 3)" on two lines or "Title - Серия 3" on one.
        CharSequence itemTitle = super.getCurItemTitle(two_line);
        String res = itemTitle == null ? "" : itemTitle.toString();
        if (mFilmInfo != null && mFilmInfo.isSerial()) {
            if (two_line) {
                if (res.contains("Серия") || res.contains("Эпизод"))
                    res = res.toLowerCase();
                res = mFilmInfo.getTitle() + " (" + res + ")";
            } else
                res = mFilmInfo.getTitle() + " - " + res;
        }
        return res;
    }

    @Override
    protected boolean isItemInFavourite(Film item) {
        return IPTV.getData().isFavouriteFilm(item);
    }

    @Override
    protected BaseCatItem createCardItem(Film item) {
        return new FilmCardItem(item, mCategory);
    }

    @Override
    protected JSONObject createStatObject() throws JSONException {
        JSONObject res = super.createStatObject();
        // Position is sent in whole seconds, or 0 before the player is prepared.
        res.put("vod_play_position",
                        getPlayerAdapter().isPrepared() ? getPlayerAdapter().getCurrentPosition() / 1000 : 0);
        insertStatInfo(res, "vod", null);
        if (getPlayerAdapter().isPrepared()) {
            // The playback position in milliseconds is added to this calendar with its HOUR
            // cleared, and hour, minute and second are read back from it.
            Calendar calendar = TimeUtils.calendar(0);
            calendar.set(Calendar.HOUR, 0);
            calendar.add(Calendar.MILLISECOND, (int) getPlayerAdapter().getCurrentPosition());
            res.put("vod_play_hour", calendar.get(Calendar.HOUR_OF_DAY));
            res.put("vod_play_minute", calendar.get(Calendar.MINUTE));
            res.put("vod_play_second", calendar.get(Calendar.SECOND));
        }
        return res;
    }

    @Override
    public void setCurItem(Film item) {
        // The outgoing item's position is saved before the base class replaces it.
        if (getCurItem() != null && isPlaying())
            sendFilmPos(false);
        super.setCurItem(item);
        LISTENERS.sendEvent(16);
        // A new item must ask the resume question again.
        mStartFromCurPos = null;
        if (mSerial != null)
            App.prefs().setSerialItem(mSerial.getId(), item);

        reloadOnError();
    }

    /**
     * Also serves as the normal loading path. A serial first needs its FilmInfo; once that is
     * loaded, setFilmInfo calls setCurItem with the start episode, and control returns here to
     * fetch that episode's URL.
     */
    @Override
    public void reloadOnError() {
        Film item = getCurItem();
        if (!mLoadView.isLoad())
            mLoadView.setLoad(true);
        if (item.isSerial()) {
            mSerial = item;
            if (mFilmInfo == null)
                IPTV.get().loadFilmInfo(item, this::onFilmInfoLoaded, true);
            else {
                Film film = mFilmInfo.getStartSerialFilm();
                // With no start episode, nothing is loaded and the loading view stays up.
                if (film == null)
                    return;
                if (film.equals(item)) {
                    loadFilmUrl(null);
                } else
                    setCurItem(film);
            }
        } else {
            // Plain films have no URL offset yet, so getCurSecond counts from zero.
            mStartPos = 0;
            mSeekBar.setMax(item.getDuration());
            loadFilmUrl(null);
        }
    }

    private void loadFilmUrl(String lang) {
        Film item = getCurItem();
        if (soundtrackOverride == null)
            IPTV.get().loadFilmUrl(item, item.isMegogo(), true, lang, this::onFilmDataLoad);
        else
            IPTV.get().loadFilmUrl(item, item.isMegogo(), true, lang, (data, error) -> {
                if (data != null && data.isMultilang()) {
                    String soundTrackId = findFilmSoundtrackFromOverride(data.arLangs);
                    IPTV.get().loadFilmUrl(item, item.isMegogo(),
                            true, soundTrackId, this::onFilmDataLoad);
                } else
                    onFilmDataLoad(data, error);
            });
    }

    private void onFilmInfoLoaded(Film film, FilmInfo info) {
        if (info == null)
            return;
        setFilmInfo(info);
    }

    /**
     * With simpleSeek the URI is returned unchanged; otherwise its start parameter is set to pos
     * in seconds, e.g. 90 gives start=90.
     */
    private static Uri makeSeekUri(boolean simpleSeek, Uri uri, int pos) {
        return simpleSeek ? uri : NetUtils.replaceUriParam(uri, "start", String.valueOf(pos));
    }

    @Override
    public void onUserSeekBarChanged(int progress) {
        // Timeshift streams are reopened at the chosen second; Megogo and MP4 items seek inside
        // the player and, when a Chromecast is connected, on it in milliseconds.
        if (getTsInfo() != null) {
            setUrl(getTsInfo().getUrl(progress));
            getSeekBar().setProgress(progress);
        } else if (mCurItem.isMegogo() || mCurItem.getScheme() == Film.Scheme.MP4
                || mCurItem.getScheme() == Film.Scheme.MP4_CONTAINER) {
            super.onUserSeekBarChanged(progress);
            if (Chromecast.get().isConnected())
                Chromecast.get().seek(progress * 1000L);
        } else if (mFilmUri != null) {
            // Any other stream is reopened from the chosen second, so the player counts from zero
            // again and mStartPos supplies the offset.
            mStartPos = progress;
            Uri uri = makeSeekUri(mCurItem.getScheme() == Film.Scheme.MP4_CONTAINER, mFilmUri, progress);
            MyLog.log("Seek by url:" + uri.toString());
            setUrl(uri.toString());
        }
    }

    private void seekMp4Container(final int sec) {
        String mp4file = "";
        for (String path : mFilmUri.getPathSegments()) {
            if (path.endsWith(".mp4")) {
                mp4file = path;
                break;
            }
        }
        IPTV.get().loadFilmSeekUrl(mCurItem, mp4file, sec, new StringLoader.OnStringDataLoaded() {
            @Override
            public void onStringDataLoaded(String url) {
                if (!TextUtils.isEmpty(url)) {
                    mStartPos = sec;
                    setUrl(url);
                }
            }
        });
    }

    private void startWithPos(String url) {
        // mFilmStart is in seconds and is applied in the same three ways as a user seek.
        mSeekBar.setProgress(mFilmStart);
        if (getTsInfo() != null) {
            setAutoPlayOnPrepare(true);
            setUrl(getTsInfo().getUrl(mFilmStart));
        } else if (mCurItem.isMegogo() || mCurItem.getScheme() == Film.Scheme.MP4
                || mCurItem.getScheme() == Film.Scheme.MP4_CONTAINER) {
            // The player seek has to wait for prepare, e.g. 125 s is stored as 125000 ms and
            // applied on video event 1.
            mSeekOnPrepare = (mFilmStart) * 1000L;
            setUrl(url);
        } else {
            mSeekOnPrepare = 0;
            mStartPos = mFilmStart;
            boolean simpleSeek = mCurItem.getScheme() == Film.Scheme.MP4_CONTAINER;
            mFilmUri = makeSeekUri(simpleSeek, Uri.parse(url), mFilmStart);
            setUrl(mFilmUri.toString());
        }
    }

    private void showStartFilmDialog() {
        CharSequence time = TimeUtils.getTimeRangeText(mFilmStart, null);
        String message = App.str(R.string.show_with_pos_desc).replace("[POSITION]", time.toString());

        ((RightMenuDlg) new RightMenuDlg(getActivity())
                .setTitle(App.str(R.string.action_play_continue) + '?')
                .setMessage(message)
                .addAction(R.string.play_continue)
                .addAction(R.string.play_start)
                .setBackgroundImage(0))
                .setOnActionClick((dlg, cmd) -> startFilm(!(mStartFromCurPos = cmd != 1))).show();
    }

    /**
     * mFilmUri has to be set already, which onFilmDataLoad does. Starting from the beginning also
     * resets a non-Megogo M3U8 URI to start=0.
     */
    private void startFilm(boolean frombegin) {
        if (frombegin) {
            mFilmStart = 0;
            if (!mCurItem.isMegogo() && mCurItem.getScheme() == Film.Scheme.M3U8) {
                mFilmUri = makeSeekUri(mCurItem.getScheme() == Film.Scheme.MP4_CONTAINER, mFilmUri, 0);
            }
        }
        setAutoPlayOnPrepare(true);
        startWithPos(mFilmUri.toString());
    }

    @Override
    public void onSystemPause(boolean pause) {
        super.onSystemPause(pause);
        // When back has already sent the position, this pause only clears the flag.
        if (pause)
            if (mFilmPosSended)
                mFilmPosSended = false;
            else
                sendFilmPos(false);
    }

    TimeshiftFilmInfo getTsInfo() {
        if (mFilmData == null)
            return null;
        return mFilmData.tsInfo;
    }

    /**
     * Returns the position in the whole film, e.g. an offset of 600 with the player at 15 gives
     * 615. A timeshift position past the duration raises event 256, which onVideoEvent handles as
     * the end of the film.
     */
    @Override
    public int getCurSecond() {
        if (getTsInfo() != null) {
            int res = getTsInfo().getStartedSecond() + super.getCurSecond();
            if (res > getTsInfo().getDuration())
                onVideoEvent(256, null, null, null);
            return res;
        }
        return mStartPos + super.getCurSecond();
    }

    /**
     * Does nothing without a current item or a prepared player. The position is also stored in
     * mFilmInfo as its startPos, and any failure is only logged.
     */
    private void sendFilmPos(boolean frombeginning) {
        Film item = getCurItem();
        if (item == null) return;
        if (!isPrepared())
            return;
        try {
            int pos = frombeginning ? 0 : getCurSecond();
            if (mFilmInfo != null)
                mFilmInfo.startPos = new FilmPos(item.getId(), pos);
            IPTV.get().sendFilmStop(item, pos);
        } catch (Throwable e) {
            MyLog.err(e);
        }
    }

    @Override
    boolean canUseProgramm() {
        return mSerial != null;
    }

    @Override
    void showProgram(boolean keysUp) {
        String clickfilmId = mCurItem == null ? null : mCurItem.getId();
        // On keys up the episode after the current one is preselected in the dialog.
        if (clickfilmId != null && keysUp) {
            Film film = mFilmInfo.getNextFilm(clickfilmId);
            if (film != null)
                clickfilmId = film.getId();
        }
        SerialDialog dlg = new SerialDialog(getActivity())
                .setSelectedFilm(clickfilmId)
                .setOnSeriesClick(dialog1 -> setCurItem(dialog1.getClickedFilm()));
        dlg.setFilm(mSerial, mFilmInfo);
        dlg.show();
    }

    @Override
    public void onActionClicked(Action action) {
        if (action == mActionMultilang) {
            showLangsMenu();
            return;
        }
        super.onActionClicked(action);
    }

    private void showLangsMenu() {
        if (mFilmData == null || mFilmData.arLangs == null)
            return;
        RightMenuDlg dlg = new RightMenuDlg(getActivity());
        dlg.setTitle(R.string.sound_track);
        dlg.setMessage(IPTV.str("selectlangtext"));
        dlg.setDrawable(R.drawable.ic_lang);
        // Every entry is added with ++i, so the first language gets 2; the current language has a
        // check icon, and the others get 24 padding to line up with it.
        int i = 1;
        for (Lang lang : mFilmData.arLangs) {
            String name = IPTV.str(lang.name.toString());
            if (TextUtils.isEmpty(name))
                name = lang.name.toString();
            if (lang.equals(mFilmData.getCurLang()))
                dlg.addIconAction(R.drawable.ic_check_circle, name, ++i);
            else {
                dlg.setItemsAddPadding(24);
                dlg.addAction(name, ++i);
                dlg.setItemsAddPadding(0);
            }
        }
        dlg.setOnActionClick((dialog, cmd) -> {
            if (cmd == -1) return;
            Lang lang = mFilmData.arLangs.get(cmd);
            if (!lang.equals(mFilmData.getCurLang())) {
                // A choice made by hand replaces the override. The current position is kept in
                // milliseconds, e.g. 300 s becomes 300000, and onFilmDataLoad resumes from it.
                soundtrackOverride = null;
                mFilmData.startMsAfterLoad = getCurSecond() * 1000L;
                loadFilmUrl(lang.getId());
            }
        });
        dlg.show();
    }

    @Override
    public boolean onBackPressed() {
        // Flag is set before the position is sent so the pause that follows skips sending it
        // again.
        mFilmPosSended = true;
        sendFilmPos(false);
        return super.onBackPressed();
    }

    String findFilmSoundtrackFromOverride(List<Lang> newLanguages) {
        String soundTrackId = null;
        if (soundtrackOverride != null && newLanguages != null) {
            // Override id is matched against the loaded languages by Utils.itemByName; the result
            // is the matched language's id, or null when there is no override, no list or no
            // match.
            Lang lang = Utils.itemByName(soundtrackOverride.getId(), newLanguages);
            if (lang != null) {
                soundTrackId = lang.id;
            }
        }
        return soundTrackId;
    }

    @Override
    public void onVideoEvent(int cmd, Object param1, Object param2, Object param3) {
        super.onVideoEvent(cmd, param1, param2, param3);
        // Event 1 applies any pending seek and announces the film; event 512 saves the position;
        // event 256 without an error saves position 0 and moves to the next episode, or exits when
        // there is none.
        if (cmd == 1) {
            if (mSeekOnPrepare != 0) {
                getPlayerAdapter().seekTo(mSeekOnPrepare);
                mSeekOnPrepare = 0;
            }
            String film_id = mFilmInfo != null && !TextUtils.isEmpty(mFilmInfo.filmid) ? mFilmInfo.filmid : getCurItem().getId();
            App.listeners().filmView.notifyChange(film_id);
        }
        if (cmd == 512) {
            sendFilmPos(false);
        }
        if (cmd == 256 && !isError()) {
            sendFilmPos(true);
            Film film = mFilmInfo != null ? mFilmInfo.getNextFilm(getCurItem().getId()) : null;
            if (film == null)
                exit();
            else {
                if (mFilmInfo != null)
                    mFilmInfo.setStartId(film.getId());
                setCurItem(film);
            }
        }
    }

    @Override
    protected boolean getParentalControlOn() {
        return mCurItem.isParentalControl();
    }

    @Override
    protected void onClickParentalControl() {
        super.onClickParentalControl();
        int msg = mCurItem.isParentalControl() ?
                R.string.parental_control_disable : R.string.parental_control_enable;
        // On a confirmed PIN the lock flips locally, is persisted and announced, then sent with
        // the PIN. When the server does not confirm it, all of that is undone.
        new PinDialog(mActivity).setMessage(msg).setListener(new PinDialog.OnPinEntered() {
            @Override
            public void onPinEntered(boolean confirmed, String pin) {
                if (confirmed) {
                    mCurItem.setParentalControl(!mCurItem.isParentalControl());
                    IPTV.get().setFilmPersistLocked(mCurItem, mCurItem.isParentalControl());
                    updateItemInfo();
                    App.listeners().notifyParentalControlChange(mCurItem);
                    IPTV.get().setParentalControl(mCurItem, pin, new StringLoader.OnStringDataLoaded() {
                        @Override
                        public void onStringDataLoaded(String result) {
                            // Only the reply "1" keeps the change; any other reply, null included,
                            // flips the lock back and announces it again.
                            if ("1".equals(result))
                                return;
                            mCurItem.setParentalControl(!mCurItem.isParentalControl());
                            IPTV.get().setFilmPersistLocked(mCurItem, mCurItem.isParentalControl());
                            updateItemInfo();
                            App.listeners().notifyParentalControlChange(mCurItem);
                        }
                    });
                }
            }
        }).show();
    }

    /**
     * mFilmInfo must not be null. A serial uses the info's own film as mSerial, and middle
     * ellipsizing keeps both ends of the combined serial and episode title in view.
     */
    public void setFilmInfo(FilmInfo filmInfo) {
        mFilmInfo = filmInfo;
        if (mFilmInfo.isSerial())
            mSerial = filmInfo.getFilm();
        else
            mSerial = null;

        Film film = mFilmInfo.getStartSerialFilm();
        if (film != null)
            setCurItem(film);

        if (mTitleView != null)
            mTitleView.setEllipsize(mSerial == null ? TextUtils.TruncateAt.END : TextUtils.TruncateAt.MIDDLE);
    }

    @Override
    void onChangeVideoMode(VideoMode videoMode) {
        super.onChangeVideoMode(videoMode);
        // Film aspect is stored under its own key, the one getVideoMode reads.
        IPTV.get().saveAspect(videoMode.getAspect(), "films_aspect");
    }

    @Override
    public VideoMode getVideoMode() {
        return VideoMode.forAspect(IPTV.getData().getAspect("films_aspect"));
    }

    @Override
    public void seekSeconds(int sec, boolean show) {
        // Negative targets are clamped, e.g. second 5 minus 10 gives 0.
        onUserSeekBarChanged(Math.max(getCurSecond() + sec, 0));
        if (show)
            showController(false);
    }

    @Override
    protected MoveView createMoveView() {
        return new MoveView(getActivity()) {
            @Override
            public boolean canSeekSeconds(int i) {
                int sec = FilmController.this.getCurSecond() + i;
                // Seeking is allowed only for targets in the range from 0 to just below the
                // duration.
                if (sec < 0 || sec >= FilmController.this.getDuration())
                    return false;
                return true;
            }

            @Override
            public void seekSeconds(int i) {
                FilmController.this.seekSeconds(i, true);
            }
        };
    }

    public void onFilmDataLoad(FilmData md, Throwable error) {
        // Late responses for a closed activity are ignored. An error, missing data or empty URL
        // sends event 2 instead of playing.
        if (mActivity == null || mActivity.isDestroyed())
            return;
        if (error != null || md == null || TextUtils.isEmpty(md.url)) {
            LISTENERS.sendEvent(2);
        } else {
            // After a language switch the new data resumes at the stored time, and setting
            // mStartFromCurPos to true skips the dialog.
            if (mFilmData != null && mFilmData.startMsAfterLoad >= 0) {
                mStartFromCurPos = true;
                md.startSecond = (int) (mFilmData.startMsAfterLoad / 1000);
            }
            mFilmData = md;
            mFilmUri = Uri.parse(md.url);
            mFilmStart = md.startSecond;
            boolean play = true;

            // Dialog is shown only for a positive saved start that was not answered before;
            // startFilm(false) keeps mFilmStart only when the earlier answer was to resume.
            if (mFilmStart > 0 && mStartFromCurPos == null)
                showStartFilmDialog();
            else {
                if (mStartFromCurPos != null && mStartFromCurPos)
                    play = false;
                startFilm(play);
            }

            setMultilang(mFilmData.isMultilang());
            if (getTsInfo() != null)
                getSeekBar().setMax(getTsInfo().getDuration());
        }
    }

    @Override
    public boolean canUseTimeshiftView() {
        return true;
    }

    @Override
    protected boolean getUseParentalControl() {
        return true;
    }

    @Override
    public boolean goNextPrevious(boolean next) {
        return false;
    }
}
