/*
 * Main screen of the TV client: it loads the portal data, picks a start screen, keeps one content
 * view in a frame beside a collapsible side menu, and routes remote-control keys, back presses,
 * auth, update installs and outside intents. Control runs from onCreate to loadData, then to the
 * asynchronous IPTV load, whose callback onIPTVDataLoaded calls initView, which picks a
 * MainScreenItem and passes it to showView. Later reloads from auth, language change, retry
 * buttons and reloadIPTVData go back through loadData. The current content view mView, the side
 * menu mMenu, the context menu provider and the loading/auth overlay are shared by every handler,
 * and each screen switch must update them together.
 */
package ua.meltevel.androidtvtenettv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import tenet.lib.base.Anim;
import tenet.lib.base.Err;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.base.utils.Utils;
import tenet.lib.market.AppInfo;
import tenet.lib.market.TenetMarket;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.TvServerMessenger;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Cinema;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmCategory;
import tenet.lib.tv.types.Notif;
import tenet.lib.tv.types.SearchType;
import tenet.lib.tv.types.Subscription;
import tenet.lib.tv.types.TvCategory;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.Chromecast;
import ua.meltevel.androidtvtenettv.GlobListeners;
import ua.meltevel.androidtvtenettv.IMainScreen;
import ua.meltevel.androidtvtenettv.MainScreenItem;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.card_items.ChannelCardItem;
import ua.meltevel.androidtvtenettv.card_items.CinemaItem;
import ua.meltevel.androidtvtenettv.card_items.SettingItems;
import ua.meltevel.androidtvtenettv.dialogs.BlockedDlg;
import ua.meltevel.androidtvtenettv.dialogs.ChannelNumInputDlg;
import ua.meltevel.androidtvtenettv.dialogs.MigrationDialog;
import ua.meltevel.androidtvtenettv.dialogs.NumInput;
import ua.meltevel.androidtvtenettv.dialogs.OnActionClick;
import ua.meltevel.androidtvtenettv.dialogs.PhoneEnterDialog;
import ua.meltevel.androidtvtenettv.dialogs.RightMenuDlg;
import ua.meltevel.androidtvtenettv.dialogs.TryAfterDlg;
import ua.meltevel.androidtvtenettv.providers.DesktopProvider;
import ua.meltevel.androidtvtenettv.reelview.BaseReelView;
import ua.meltevel.androidtvtenettv.reelview.MainContextMenuProvider;
import ua.meltevel.androidtvtenettv.reelview.ReelChannelView;
import ua.meltevel.androidtvtenettv.reelview.ReelCinemaView;
import ua.meltevel.androidtvtenettv.reelview.ReelFilmInfoView;
import ua.meltevel.androidtvtenettv.reelview.ReelFilmsView;
import ua.meltevel.androidtvtenettv.reelview.ReelSearchView;
import ua.meltevel.androidtvtenettv.reelview.ReelSettingsView;
import ua.meltevel.androidtvtenettv.reelview.ReelSubscribeView;
import ua.meltevel.androidtvtenettv.view.LoadAndAuthView;
import ua.meltevel.androidtvtenettv.view.MainMenuView;
import ua.meltevel.androidtvtenettv.view.OverScreenWebView;
import ua.meltevel.androidtvtenettv.view.VideoFullView;

public class ReelMainActivity extends BaseActivity implements GlobListeners.OnOpenNotif, IPTV.OnAuthCompleted, IMainScreen {
    /**
     * Request code for the APK installer started by installApk; onActivityResult matches it to
     * clean up the file and restart or report the error.
     */
    private static final int REQ_CODE_INSTALL = 15;
    /**
     * Package launched for the DTV menu item; it is public and static, so other code can change it
     * before the item is chosen.
     */
    public static       String  DTV_PKG         = "th.dtv";
    /**
     * One-shot delay in milliseconds before loadData starts the real load; zero means no delay,
     * and loadData resets it to zero once it has posted the delayed run.
     */
    public static       long    RESTART_TIMEOUT = 0;
    //region Fields
    private TvServerMessenger mServMessenger;
    /**
     * Created on the main thread, so delayed reloads posted here run on the UI thread; onDestroy
     * removes them.
     */
    private Handler mHandler = new Handler();
    /**
     * Listeners that receive each permission request code passed to onRequestPermissionsResult, so
     * dialogs or views that asked for a permission can react.
     */
    private Listeners.ValueListeners<Integer> mPermissionListeners = new Listeners.ValueListeners<>();
    /**
     * Static pending-registration hook: while it is set, loadData waits for its listeners to fire
     * once before it loads any data.
     */
    public static PhoneEnterDialog.AfterRegister afterRegister;
    /**
     * Overlay drawn over the content while the menu is expanded; tapping it collapses the menu.
     */
    private View mContentShadow;
    private MainContextMenuProvider mContextMenuProvider;
    private FrameLayout mFragmentPlace;
    private LoadAndAuthView mLoadAndAuthView;
    //endregion
    private View mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the layout is inflated, so the menu view is built
        // with the padding setting already stored in preferences; onIPTVDataLoaded stores a new
        // value that the next creation picks up.
        MainMenuView.initConstants(App.prefs().usePadding());
        super.onCreate(savedInstanceState);
        if (App.isPhone()) {
            Chromecast.get();
        }

        View v = getLayoutInflater().inflate(R.layout.activity_main_reel, null);
        if (Build.VERSION.SDK_INT >= 29)
            v.setForceDarkAllowed(false); //отключаем авто dark theme для resource qualifiers
        setContentView(v);

        mFragmentPlace = findViewById(R.id.mFragmentPlace);
        mMenu = findViewById(R.id.mMenu);
        // The menu starts at its collapsed width; expansion is handled by MainMenuView itself.
        mMenu.getLayoutParams().width = MainMenuView.WIDTH_COLLAPSED;
        mLoadAndAuthView = findViewById(R.id.mLoadAndAuthView);

        mContentShadow = findViewById(R.id.mContentShadow);
        // Only collapses the menu; the shadow is invisible and takes no clicks while the menu is
        // collapsed.
        mContentShadow.setOnClickListener(v1 -> {
            if (mMenu.isExpanded())
                mMenu.showExpanded(false);
        });
        mContentShadow.setVisibility(View.INVISIBLE);

        mMenu.setOnItemClicked(this::onMenuItemClicked);
        mMenu.setOnMainMenuExpand(this::onMainMenuExpand);
        // The provider needs this activity to open screens and dialogs, so an anonymous subclass
        // hands it over.
        mContextMenuProvider = new MainContextMenuProvider() {
            @Override
            protected ReelMainActivity getActivity() {
                return ReelMainActivity.this;
            }
        };
        mMenu.setContextMenuProvider(mContextMenuProvider);

        // Starts the first data load; the loader overlay stays up until the chosen screen reports
        // that it is ready.
        loadData();

        App.listeners().simplifiedPortalChange.registerTag(this, this::onChangeSimplifiedPortal);
        App.listeners().channelChange.registerTag(this, this::onChangeChannel);
        IPTV.getNotifManager().listenersEndAuth.registerTag(this, this::onAuthExpired);
        IPTV.getNotifManager().checkBroadcastsUpdated();
    }

    @Override
    protected void onDestroy() {
        // mLoadData is the same Runnable instance that loadData posts, so this removal cancels a
        // pending delayed reload and keeps it from running on a destroyed activity.
        mHandler.removeCallbacks(mLoadData);
        // Stops the server-message listener started after a successful load; it is null when data
        // never loaded successfully.
        if (mServMessenger != null)
            mServMessenger.cancel();
        super.onDestroy();
    }

    @Override
    TextView getTextLine() {
        return findViewById(R.id.mTextLine);
    }

    /**
     * Called when playback switches channel: it stores the category and the channel picked in it,
     * so the channel screen can restore them later, and it collapses the menu if it is open.
     */
    private void onChangeChannel(Channel channel, TvCategory cat) {
        App.prefs().setLastTvCategory(cat);
        App.prefs().setCategorySelectedChannel(cat, channel);
        if (mMenu.isExpanded()) {
            mMenu.clearFocus();
            mMenu.showExpanded(false);
        }
    }

    /**
     * Shown when the notification manager reports that auth has ended; the dialog's only action
     * restarts the app, which sends the user back through loading and the auth screen.
     */
    private void onAuthExpired() {
        String msg = IPTV.str("Ознакомительный период завершен, но просмотр TENET-TV легко продолжить. Зарегистрируйтесь и выберите желаемый пакет.");
        new RightMenuDlg(this)
                .setTitle(R.string.auth)
                .setMessage(msg)
                .setOnActionClick(new OnActionClick() {
                    @Override
                    public void onActionClick(Dlg dlg, int id) {
                        App.restart();
                    }
                })
                .addAction(R.string.register_title)
                .show();
    }

    /**
     * Rebuilds the menu and start screen when the simplified-portal flag changes, because initView
     * picks both from that flag.
     */
    private void onChangeSimplifiedPortal(Boolean simplifiedPortal) {
        initView();
    }

    //region Menu items
    private MainMenuView mMenu;

    /**
     * Runs only for expansions that should animate the shadow's alpha. Expanding fades it from 0
     * to 255 and collapsing from 255 to 0 over 300 ms, and on expand the collapsed-state highlight
     * of the current item is turned off.
     */
    private void onMainMenuExpand(boolean expand, boolean alpha, MainMenuView menu) {
        if(!alpha)
            return;
        if(expand)
            mMenu.setCollapsedSel(false);
        Anim a = Anim.CREATOR
                .duration(300)
                .intAnim("alpha", expand ? 0 : 255, !expand ? 0 : 255);
        a.start(mContentShadow);

        mContentShadow.setVisibility(expand ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Picking the item already on screen does nothing on TV and toggles the menu on a phone.
     * Payment is an exception and always re-runs, and so is Channels while a full-screen video is
     * showing, so the channel list replaces the video.
     */
    private void onMenuItemClicked(MainMenuView.MainMenuItem item) {
        MainScreenItem curr = mContextMenuProvider.getMainScreenItem();
        if(item.getScreenItem() == curr && item.getScreenItem() != MainScreenItem.PAYMENT
                && !(curr == MainScreenItem.CHANNELS && mView instanceof VideoFullView)) {
            if(App.isPhone())
                mMenu.showExpanded(!mMenu.isExpanded());
        } else {
            if(item.isCinemaMenu) {
                // Cinema menu entries are looked up by the item's icon id. An empty ip means the
                // stream is found by cinema id; otherwise the ip is used directly.
                Cinema.CinemaMenuItem menuItem = IPTV.getData().cinemaMenuItems.get(item.mIconId);
                VideoFullView v = new VideoFullView(this);
                if(menuItem.ip.isEmpty())
                    v.setCinemaId(menuItem.cinema_id);
                else
                    v.setIp(menuItem.ip);
                showView(v);
                // A full-screen video has no ready callback, so the loader is hidden at once.
                mLoadAndAuthView.show(false);
            } else {
                showView(item.getScreenItem());
            }
        }
    }

    /**
     * Swaps the single content view: the old one is removed, the provider learns the new one so
     * context actions target it, and reel screens get the shared overlay web view moved into their
     * preview container.
     */
    void showView(View v) {
        mFragmentPlace.removeAllViews();
        mContextMenuProvider.setOpenView(v);
        mView = v;
        mFragmentPlace.addView(v);

        if(v instanceof BaseReelView) {
            OverScreenWebView.current.show(((BaseReelView)v).getReelTitle().getPreviewContainer());
        }
    }

    /**
     * Returns the host for the overlay web view, which is the preview container of the current
     * reel screen; any other screen has none, so it returns null.
     */
    @Override
    public View getViewForWebView() {
        if (mView instanceof BaseReelView) {
            return ((BaseReelView) mView).getReelTitle().getPreviewContainer();
        }
        return null;
    }
    //endregion

    //region Начальная загрузка данных
    private Runnable mLoadData = this::loadData;

    void loadData() {
        // With no network the load is not tried; the error dialog's Retry button calls loadData
        // again.
        if(!NetUtils.hasNetworkConnection(App.get())) {
            showConnectionError(null, App.str(R.string.err_no_connection));
            return;
        }

        mLoadAndAuthView.show(true);
        // After a registration flow, the load waits for its completion event. The handler
        // unregisters itself and clears the static hook before reloading, so a second event or the
        // next loadData call does not wait again.
        if (afterRegister != null) {
            afterRegister.listeners.registerTag(this, (changed) -> {
                afterRegister.listeners.unregisterTag(this);
                afterRegister = null;
                loadData();
            });
            return;
        }

        // A pending restart delay sends this call back through mLoadData later. For example, with
        // a delay of 3000 the load begins three seconds later, because the field is zero by the
        // time the posted call runs.
        if (RESTART_TIMEOUT > 0L) {
            mHandler.postDelayed(mLoadData, RESTART_TIMEOUT);
            RESTART_TIMEOUT = 0L;
            return;
        }

        // If IPTV is already loading, this call only attaches the callback; otherwise it starts a
        // new load. Either way the result arrives in onIPTVDataLoaded.
        if (!IPTV.get().setDataListenerIfLoad(this::onIPTVDataLoaded))
            IPTV.get().loadData(this::onIPTVDataLoaded);
    }

    public void showMenu(boolean showOrHide) {
        mMenu.showExpanded(showOrHide);
    }

    /**
     * Central result handler for every data load. The early return guards against the async
     * callback arriving after the activity is gone. OK configures the session and shows a screen,
     * ERR_NO_AUTH shows login, and every other error shows the retry dialog. The dataLoad
     * listeners get the error code on every path that gets past the destroyed check.
     */
    private void onIPTVDataLoaded(Err err, Throwable ex) {
        if(isDestroyed())
            return;
        MyLog.log("App start: " + (System.currentTimeMillis() - App.START_APP) + " ms");
        switch(err) {
            case OK:
                IPTVData d = IPTV.getData();
                App.get().setLocale(d.getLang());
                // Tags crash reports with the account id from the loaded data.
                FirebaseCrashlytics.getInstance().setUserId(d.getLS());
                boolean usePadding = d.isUsePaddings();
                if(usePadding != App.prefs().usePadding())
                    App.prefs().setUsePadding(usePadding);

                // A blocked portal shows no content screen, only the blocked dialog; the steps
                // after this if/else still run in both cases.
                if(d.isPortalBlocked()) {
                    mLoadAndAuthView.show(false);
                    onPortalBlocked();
                } else {
                    DesktopProvider.get().onIPTVDataLoaded();
                    checkUpdates();
                    initView();
                    // In simplified mode initView has just built the channel screen, so playback
                    // of a channel starts at once.
                    if (d.isSimplifiedPortal()) {
                        if(mView instanceof ReelChannelView) {
                            ReelChannelView rch = (ReelChannelView) mView;
                            rch.startShowChannel();
                        }
                    }
                }

                // These follow-up steps run after every successful load, including reloads: a new
                // server-message listener, the launch intent handled again, the crash check, the
                // device list load and the migration check.
                listenServerMessages();
                processStartIntent(getIntent());
                App.get().checkCrash();
                IPTV.get().loadAllDevices((devices, ex1) -> {
                    MyLog.log("Load devices ");
                });
                checkOwnNetwork();
                break;
            case ERR_NO_AUTH:
                App.get().setLocale(IPTV.getLang());
                // Passing true shows the auth screen with a cancel option.
                showAuth(true);
                break;
            default:
                showConnectionError(ex, IPTV.getAppDelegate().getErrorText(err));
                mLoadAndAuthView.show(false);
        }
        App.listeners().dataLoad.notifyChange(err);
    }

    /**
     * The migration dialog appears on every successful load whose migrationNum is anything other
     * than 1.
     */
    private void checkOwnNetwork() {
        int migrationNum = IPTV.getData().migrationNum;
        if(migrationNum == 1) {
            return;
        } else {
            new MigrationDialog(this).show();
        }
    }

    /**
     * Cancels any earlier messenger first, so repeated loads never leave two listeners running.
     * Each server message is passed on to the app-wide serverMessages listeners instead of being
     * handled here.
     */
    private void listenServerMessages() {
        if (mServMessenger != null)
            mServMessenger.cancel();
        mServMessenger = new TvServerMessenger() {
            @Override
            protected void handleServerMessage(Msg msg) {
                App.listeners().serverMessages.notifyChange(msg);
            }
        };
        mServMessenger.start();
    }

    private void onServerMessage(String msg) {
        MyLog.log("Server message: " + msg);
    }

    /**
     * Update offers are limited to beta, inext or test-user builds. The app's own update comes
     * first: if its build number is higher than the installed one, it is handed to the context
     * menu and the box check is skipped. Only inext builds then check the box companion package.
     */
    private void checkUpdates() {
        if (!App.isBeta() && !App.isInext() && !IPTV.getData().isTestUser()) {
            return;
        }
        AppInfo updateAppInfo = IPTV.getData().getAppInfo();
        if (updateAppInfo != null && !TextUtils.isEmpty(updateAppInfo.version)) {
            // Versions are compared as build numbers from TenetMarket.getBuildNum; for example, an
            // installed 120 against an offered 121 triggers the offer, while equal numbers do not.
            int buildNumCurrent = TenetMarket.getBuildNum(App.getVersion());
            int buildNumUpdate = TenetMarket.getBuildNum(updateAppInfo.version);
            if(buildNumCurrent < buildNumUpdate) {
                mContextMenuProvider.setUpdateAppInfo(updateAppInfo);
                return;
            }
        }

        if(!App.isInext()) {
            return;
        }

        //Проверяем не предложить ли установить tenet box
        PackageInfo boxInfo = null;
        try {
            // getPackageInfo throws when the package is not installed; the catch leaves boxInfo
            // null, and that counts as missing below.
            boxInfo = getPackageManager().getPackageInfo("tv.tenet.box", 0);
        } catch (Throwable ex) {
            MyLog.err(ex);
        }
        AppInfo boxUpdateAppInfo = IPTV.getData().getBoxInfo();
        if (boxUpdateAppInfo != null && !TextUtils.isEmpty(boxUpdateAppInfo.version)) {
            // The box app is offered when it is absent or when its installed build is lower than
            // the offered one. The package name is written into the info so showUpdateDialog can
            // pick the box title.
            if(boxInfo == null ||
                    (TenetMarket.getBuildNum(boxUpdateAppInfo.version) > TenetMarket.getBuildNum(boxInfo.versionName))) {
                boxUpdateAppInfo.packege = "tv.tenet.box";
                mContextMenuProvider.setUpdateAppInfo(boxUpdateAppInfo);
            }
        }
    }
//endregion

    //region Обработка переходов извне
    @Override
    protected void onNewIntent(Intent intent) {
        // Intents that arrive while the activity is open go through the same routing as the launch
        // intent.
        super.onNewIntent(intent);
        processStartIntent(intent);
    }

    /**
     * The desktop provider sees every intent once with true. A notification passed as a JSON
     * "notif" extra is opened directly; otherwise the provider is called a second time with false.
     */
    private void processStartIntent(Intent intent) {
        DesktopProvider.get().processStartIntent(this, intent, true);

        String s = intent.getStringExtra("notif");
        Notif notif = TextUtils.isEmpty(s) ? null : new Gson().fromJson(s, Notif.class);
        if (notif != null) {
            onOpenNotif(notif);
        } else {
            DesktopProvider.get().processStartIntent(this, intent, false);
        }
    }

    /**
     * The category argument is not used; the film info view opens as a dialog over the current
     * screen.
     */
    public void runFilm(Film film, FilmCategory category) {
        new ReelFilmInfoView(this)
                .set(film, null)
                .showDialog();
    }

    //Далает открытие на клиенте
    @Override
    public void onOpenNotif(Notif notif) {
        // A temporary "search" category named after the notification's channel becomes the context
        // for the item opened: a cinema is opened through its card's click, and a channel through
        // the video activity.
        TvCategory cat = new TvCategory().setIdAndName("search", notif.channelName);
        IPTV.getData().setTempCategory(cat);
        if(notif.isCinema())
            new CinemaItem(notif.getCinema()).onClick(this);
        else
            VideoActivity.run(this, new ChannelCardItem(notif.getChannel(), cat));
    }

    //endregion

    //region Work
    public void showAuth(boolean showCancel) {
        // On phones the stored login is cleared before the form opens.
        if (App.isPhone())
            App.prefs().setLogin("");
        // The focused view is remembered so restoreFocus can return focus to it when back hides
        // the auth overlay.
        mFocusedView = getCurrentFocus();
        if (mLoadAndAuthView.getVisibility() != View.VISIBLE)
            mLoadAndAuthView.setVisibility(View.VISIBLE);
        mLoadAndAuthView.showAuth(showCancel);
    }

    private void showView(MainScreenItem item) {
        // These items are actions, not screens: they open a dialog, launch another app or start
        // payment, then return without changing the selected menu item, the saved start screen or
        // the content view.
        switch (item) {
            case UPDATE:
                showUpdateDialog();
                return;
            case DTV:
                launchApp(this, DTV_PKG, true);
                return;
            case YOUTUBE:
                launchApp(this, "com.google.android.youtube.tv", true);
                return;
            case FILEMAN:
                // The first file manager package is tried silently; the second is the fallback and
                // shows the error dialog if it is also missing.
                if (!launchApp(this, "com.softwinner.TvdFileManager", false))
                    launchApp(this, "com.droidlogic.FileBrower", true);
                return;
            case PAYMENT:
                new SettingItems.SettingPayment().onClick(this);
                return;
        }

        mContextMenuProvider.setMainScreenItem(item);
        // Search is never saved as the start screen; every other content item is stored in
        // preferences.
        if (item != MainScreenItem.SEARCH)
            App.prefs().setMainScreen(item);
        ViewGroup v = null;
        switch (item) {
            case SEARCH:
                v = new ReelSearchView(this, SearchType.FULL);
                break;
            case MAIN_BANNER:
                // Full-screen video screens have no ready callback, so the loader is hidden right
                // away.
                v = new VideoFullView(this).loadBanner();
                mLoadAndAuthView.show(false);
                break;
            case NEW_YEAR:
                v = new VideoFullView(this).loadNewYear();
                mLoadAndAuthView.show(false);
                break;
            case FILMS:
                ReelFilmsView rv = new ReelFilmsView(this);
                v = rv;
                rv.setFilmsCategories();
                break;
            case SUBSCRIBES:
                v = new ReelSubscribeView(this);
                break;
            case SETTINGS:
                ReelSettingsView settings = new ReelSettingsView(this);
                v = settings;
                settings.initSettings();
                break;
            case CINEMAS:
                ReelCinemaView cinemasView = new ReelCinemaView(this);
                v = cinemasView;
                cinemasView.setCinemas(IPTV.getData().getCinemas());
                break;

            default:
                ReelChannelView vcat = new ReelChannelView(this);
                v = vcat;
                vcat.initCategories();
        }

        // Reel screens hide the loader only once their interface reports ready, so it covers the
        // screen while its rows are built.
        if(v instanceof BaseReelView) {
            ((BaseReelView)v).setOnInterfaceReady(() -> {
                mLoadAndAuthView.show(false);
            });
        }
        // mView still holds the previous screen here; leaving a full-screen video clears the
        // menu's forced collapsed highlight.
        if (mView instanceof VideoFullView) {
            mMenu.forceRemoveCollapsedSel();
        }
        mMenu.setSelectedItem(item);
        // Only the main banner shows its menu entry highlighted while the menu is collapsed.
        mMenu.setCollapsedSel(item == MainScreenItem.MAIN_BANNER);
        // Calls the View overload, which replaces the content and updates mView.
        showView(v);
    }
    //endregion

    //region UpdateApp

    private void showUpdateDialog() {
        // Uses the update info that checkUpdates stored in the context menu provider. The box
        // package gets its own title wording, and install is the only action that starts a
        // download.
        AppInfo info = mContextMenuProvider.getUpdateAppInfo();
        String ver = "tv.tenet.box".equals(info.packege)
                ? App.str(R.string.app_update_ver) + ": Example-TV Box " + info.version : App.str(R.string.app_update_ver) + ": " + info.version;
        new RightMenuDlg(this)
                .setTitle(ver)
                .setMessage(info.description)
                .addAction(R.string.app_update_install)
                .addCancel()
                .setOnActionClick((dlg, id) -> {
                    if (dlg.getClickedId() == R.string.app_update_install) {
                        installApk();
                    }
                })
                .show();
    }

    /**
     * The progress dialog's message is updated with the loaded and total sizes and dismissed when
     * the download ends. Its cancel action stops the task only while it is running. The install
     * result comes back through onActivityResult with REQ_CODE_INSTALL.
     */
    private void installApk() {
        AppInfo info = mContextMenuProvider.getUpdateAppInfo();
        RightMenuDlg dlg = new RightMenuDlg(this)
                .setTitle(R.string.load_apk)
                .setMessage("Подключение...")
                .addCancel();
        AsyncTask task = TenetMarket.downloadAndInstall(this, REQ_CODE_INSTALL, info, (dlInfo) -> {
            dlg.setMessage(Formatter.formatShortFileSize(this, dlInfo.load)
                    + " / " + Formatter.formatShortFileSize(this, dlInfo.size));
        }, (file, ex) -> {
            dlg.dismiss();
        });
        dlg.setOnActionClick(new OnActionClick() {
            @Override
            public void onActionClick(Dlg dlg, int id) {
                if (task.getStatus() == AsyncTask.Status.RUNNING)
                    task.cancel(true);
            }
        });
        dlg.show();
    }

    //endregion

    private void initView() {
        // Set by reloadIPTVData: a reload keeps the current screen and only fades the loader out.
        // The flag is cleared, so the next load rebuilds the screen normally.
        if(mNoChangeViewOnLoad) {
            mLoadAndAuthView.withTransparentAnim().show(false);
            mNoChangeViewOnLoad = false;
        } else {
            // Simplified portals open on Channels with the menu hidden; full portals open on the
            // main banner with the menu visible.
            mMenu.setGeneralItems();
            if(IPTV.getData().isSimplifiedPortal()) {
                showView(MainScreenItem.CHANNELS);
            } else {
                showView(MainScreenItem.MAIN_BANNER);
            }
            mMenu.setVisibility(IPTV.getData().isSimplifiedPortal() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void onPortalBlocked() {
        new BlockedDlg(this)
                .create(this::onBlockedActionClicked);
    }

    /**
     * An id of -1 closes the activity whatever button is reported. Otherwise the clicked id picks
     * the branch listed in the comment below.
     */
    private void onBlockedActionClicked(OnActionClick.Dlg dlg, int id) {
        if (id == -1) {
            finish();
            return;
        }
        // ид кнопок диалога: 1 - Выйти, 2 - Другой Логин, 3 - Сменить Пакет, 4 - Оплатили
        switch ((int) dlg.getClickedId()) {
            case 1:
                finish();
                break;
            case 2:
                mLoadAndAuthView.show(true);
                // The current data is marked unavailable before logout, and the logout callback
                // sends the result through the ERR_NO_AUTH branch, so the login screen appears.
                IPTV.get().setIPTVData(Err.ERR_NOT_AVALIABLE, null, null, false);
                IPTV.get().loadLogout(err -> {
                    onIPTVDataLoaded(Err.ERR_NO_AUTH, null);
                });
                break;
            case 3:
                // Payment is forced to restart the app, so the portal is checked again after
                // paying.
                new SettingItems.SettingPayment().setForceRestart(true).onClick(this);
                break;
            case 4: {
                new SettingItems.SettingRefresh().onClick(this);
            }
        }
    }

    /**
     * With an exception the raw message is replaced by a generic data error text, and a button is
     * added to send the stack trace. Retry calls loadData and Exit closes the activity. Any
     * failure to show the dialog is only logged.
     */
    void showConnectionError(Throwable ex, CharSequence msg) {
        if (ex != null) {
            MyLog.err(ex);
            msg = App.str(R.string.err_data_exception);
        }
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_error)
                    .setTitle(R.string.err_title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.retry, (dialog, which) -> loadData())
                    .setNegativeButton(R.string.exit, (dialog, which) -> finish());
            if (ex != null)
                b.setNeutralButton(R.string.send_error, (dialog, which) -> sendLoadException(ex));
            b.show();
        } catch (Throwable e) {
            MyLog.err(e);
        }
    }

    /**
     * The report holds the data URL, a separator line and the stack trace. It goes to the JSON
     * logger under the DataLoad title, and the activity then closes after a confirmation toast.
     */
    private void sendLoadException(Throwable ex) {
        String url = IPTV.getLoadDataUrl();
        String msg = Utils.getStackString(ex);
        msg = url + "\n===\n" + msg;
        IPTV.jsonLogger().title("DataLoad").log(msg);
        Toast.makeText(App.get(), R.string.send_error_confirmed, Toast.LENGTH_LONG).show();
        finish();
    }
    //endregion

    //region Menu button
    @Override
    protected boolean onLongBackPressed() {
        // A long back press opens direct channel-number entry; returning true consumes the press.
        try {
            new ChannelNumInputDlg(this).show();
        } catch (Throwable e) {
            MyLog.err(e);
        }
        return true;
    }
    //endregion

    //region Events
    /**
     * при удержании клавиши меню при быстрой прокрутке не меняет элементы меню
     * так как обрабатывает keyRepeat для быстрой прокрутки
     */
    private boolean mEatDownUpRepeats = false;

    /**
     * True only for the release of DPAD_UP or DPAD_DOWN.
     */
    private static boolean isUpKey(KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_UP
                && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN);
    }

    /**
     * Collects digits typed on the remote while a reel screen is shown and draws them in that
     * screen's title container.
     */
    NumInput mNumInput = new NumInput();

    /**
     * Handlers are tried in a fixed order and the first that consumes the key wins: the
     * loader/auth overlay, number entry on reel screens, the context menu, the repeat-eating
     * state, full-screen video keys, left to open the menu, then right inside an open menu.
     * Anything left goes to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        if (mLoadAndAuthView.getVisibility() == View.VISIBLE) {
            if (mLoadAndAuthView.onDispatchKey(ev))
                return true;
        }
        if (mView instanceof BaseReelView) {
            BaseReelView baseReelsView = (BaseReelView) mView;
            FrameLayout titleContainer = baseReelsView.getTitleContainer();
            if (mNumInput.processKey(ev, this, titleContainer))
                return true;
        }
        if (mContextMenuProvider.processKey(ev)) {
            return true;
        }

        // The first key release after the flag was set clears it; the release is swallowed only if
        // it is up or down.
        if (ev.getAction() == KeyEvent.ACTION_UP && mEatDownUpRepeats) {
            mEatDownUpRepeats = false;
            if (isUpKey(ev))
                return true;
        }


        // Example: holding DPAD_DOWN on the banner gives repeat 0, which expands the menu and sets
        // the flag; repeats 1, 2 and so on are dropped here; the final release clears the flag.
        if(mEatDownUpRepeats && ev.getRepeatCount() > 0) {
            return true;
        }

        // Only fresh presses on a full-screen video with the menu collapsed are handled here:
        // Enter opens Channels, up or down expands the menu, and left or back expands it too.
        if (mView instanceof VideoFullView && ev.getRepeatCount() == 0 && !mMenu.isExpanded()) {
            if (Utils.isKeyEnter(ev)) {
                showView(MainScreenItem.CHANNELS);
                return true;
            } else if (Utils.isKeyUp(ev) || Utils.isKeyDown(ev)) {
                if(!mMenu.isExpanded()) {
                    mMenu.showExpanded(true);
                    mEatDownUpRepeats = true;
                    // Returns false without passing the event to the default dispatch.
                    return false;
                }
            }
            else if (Utils.isKeyLeft(ev) || (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                // retrun from fullscreen
                mMenu.showExpanded(true);
                return true;
            }
        }

        // Left opens the menu on reel screens only when the screen says the focused view is at its
        // left edge; simplified portals and screens with no data loaded keep left for their own
        // navigation.
        if (Utils.isKeyLeft(ev) && ev.getRepeatCount() == 0 && IPTV.getData() != null && !IPTV.getData().isSimplifiedPortal()) {
            if (mView instanceof BaseReelView) {
                BaseReelView baseReelsView = (BaseReelView) mView;
                if (baseReelsView.canShowMainMenu(getCurrentFocus())) {
                    mMenu.showExpanded(true);
                    return true;
                }
            }
        }
        // при раскрытом меню нажатие вправо, когда дальше идти некуда, выбирает текущий пункт
        if (Utils.isKeyRight(ev)) {
            if(getCurrentFocus() != null && mMenu.isExpanded()) {
                if(!mMenu.canGoRight(getCurrentFocus())) {
                    mMenu.onClick(getCurrentFocus());
                    return true;
                }
            }
        }


        return super.dispatchKeyEvent(ev);
    }

    private View mFocusedView;

    /**
     * Used once: the saved view gets focus back and the reference is dropped.
     */
    private void restoreFocus() {
        if (mFocusedView != null) {
            mFocusedView.requestFocus();
            mFocusedView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // While loading with no data, back leaves as usual; once data exists, back only hides the
        // overlay and puts focus back.
        if (mLoadAndAuthView.isShown()) {
            if (IPTV.getData() != null) {
                mLoadAndAuthView.setVisibility(View.INVISIBLE);
                restoreFocus();
            } else {
                super.onBackPressed();
            }
            return;
        }
        // On TV with a full portal, back first tries to open the menu and is consumed when
        // showExpanded returns true.
        if (!App.isPhone() && IPTV.getData() != null && !IPTV.getData().isSimplifiedPortal()) {
            boolean expanded = mMenu.showExpanded(true);
            if (expanded)
                return;
        }

        long currTime = System.currentTimeMillis();
        // Double press to exit. The first press always shows the toast, because mLastBackPressed
        // starts at 0. A second press within 1300 ms exits: with the first at time t, a press at
        // t+1000 leaves, while one at t+1500 shows the toast again and starts a new window.
        if (currTime - mLastBackPressed > 1300) {
            try {
                Toast.makeText(this, R.string.press_back_twice, Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
                MyLog.err(e);
            }
            mLastBackPressed = currTime;
            return;
        }
        super.onBackPressed();
    }

    long mLastBackPressed = 0;
    //endregion

    // region Activity lifecycle
    @Override
    protected void onPause() {
        super.onPause();
        // The current screen is told whether it is paused, so it can stop or resume its own
        // playback.
        if(mView instanceof IActivityView) {
            IActivityView lv = (IActivityView) mView;
            lv.onPause(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mView instanceof IActivityView) {
            IActivityView lv = (IActivityView) mView;
            lv.onPause(false);
        }
    }
    //endregion

    //region Callbacks
    /**
     * Auth
     */
    @Override
    public void onAuthCompleted(Err err, String msg) {
        // A successful auth restarts the full data load. ERR_TRY_LATER shows a wait dialog whose
        // retry calls loadAuthTry with this same callback. Any other error only shows its message.
        if (err.isOk()) {
            loadData();
        } else if(err == Err.ERR_TRY_LATER) {
            new TryAfterDlg(this, () -> IPTV.get().loadAuthTry(this::onAuthCompleted))
                    .show();
        } else {
            new RightMenuDlg(this)
                    .setTitle(R.string.err_title)
                    .setMessage(msg)
                    .addAction(R.string.cancel)
                    .show();
        }
    }

    public void onSubscribeChanged(Subscription sub) {
        // A film subscription sets a flag; a cinema subscription frees that cinema and refreshes
        // the cinemas screen if it is open; any other subscription restarts the app after 10 *
        // 1000 ms.
        if ("video".equals(sub.radius)) {
            IPTV.getData().setFilmsSubscribeBuyed(true);
        } else if (sub.isCinema()) {
            Cinema cinema = sub.getCinema(IPTV.getData().getCinemas());
            IPTV.getData().setFreeCinema(cinema);
            if (mView instanceof ReelCinemaView)
                ((ReelCinemaView)mView).refreshAllCategories();
        } else {
            App.restartDelayed(10 * 1000);
        }
    }
    //endregion

    public void refreshCurrentView() {
        if(mView instanceof BaseReelView) {
            ((BaseReelView)mView).refreshAllCategories();
        }
    }

    //region Other
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The downloaded APK is deleted whatever the result; -1 is Activity.RESULT_OK, which
        // restarts the app, and any other result shows the installer's error text.
        if (requestCode == REQ_CODE_INSTALL) {
            MyLog.log("Install");
            deleteApkFile();
            if (resultCode == -1) {
                App.restart();
            } else {
                new RightMenuDlg(this)
                        .setTitle(R.string.error_install)
                        .setMessage(getInstallErrorStr(data))
                        .addCancel()
                        .show();
            }
        }
    }

    private void deleteApkFile() {
        AppInfo info = mContextMenuProvider.getUpdateAppInfo();
        if (info != null)
            TenetMarket.fileForApk(info).delete();
    }

    /**
     * Reading the extra sits in a try, so an intent it cannot read gives the general message.
     * Codes without a dedicated text are appended to the general message, so a result of -4 yields
     * that text followed by " -4".
     */
    String getInstallErrorStr(Intent intent) {
        int check = 0;
        try {
            check = intent.getIntExtra("android.intent.extra.INSTALL_RESULT", 0);
        } catch (Throwable th) {
            return App.str(R.string.err_install_general);
        }

        switch (check) {
            case -25://INSTALL_FAILED_VERSION_DOWNGRADE			-25
                return App.str(R.string.err_install_version_downgrade);
            case -11://INSTALL_FAILED_DEXOPT						-11
                return App.str(R.string.err_install_cant_bad_file_or_storage);
            case -10://INSTALL_FAILED_REPLACE_COULDNT_DELETE 		-10
                return App.str(R.string.err_install_cant_delete_app);
            case -7://INSTALL_FAILED_INCOMPATIBLE				-7
                return App.str(R.string.err_install_version_incompatible);
        }

        return App.str(R.string.err_install_general) + " " + check;
    }

    public Listeners.ValueListeners<Integer> getPermissionListeners() {
        return mPermissionListeners;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionListeners.notifyChange(requestCode);
    }

    /**
     * True when the package has a launchable activity.
     */
    public static boolean hasApp(String packageId) {
        return App.get().getPackageManager().getLaunchIntentForPackage(packageId) != null;
    }

    /**
     * A missing launch intent is turned into an exception so it shares the error path with a
     * failed startActivity. With showError false the caller can try another package silently.
     */
    public static boolean launchApp(Activity ctx, String packageId, boolean showError) {
        try {
            Intent i = ctx.getPackageManager().getLaunchIntentForPackage(packageId);
            if (i == null) {
                throw new IllegalArgumentException("No package " + packageId);
            }
            ctx.startActivity(i);
            return true;
        } catch (Throwable ex) {
            if (showError)
                new RightMenuDlg(ctx)
                        .setDrawable(R.drawable.ic_error)
                        .setTitle(R.string.err_title)
                        .setMessage(R.string.err_launch_app)
                        .addCancelIcon()
                        .show();
            return false;
        }
    }
    //endregion

    private boolean mNoChangeViewOnLoad = false;

    @Override
    public void onLangChange(String s) {
        // The menu is rebuilt so its items use the new language, then the data is loaded again.
        mMenu.setGeneralItems();
        loadData();
    }

    @Override
    public void reloadIPTVData() {
        // The flag goes up before the load starts, so the screen stays as it is when the reload
        // finishes. The remote cache is cleared first, then the app's cache, then the data is
        // loaded again.
        mNoChangeViewOnLoad = true;
        IPTV.get().cleanRemoteCache((result) -> {
            App.cleanCache();
            loadData();
        });
    }

    @Override
    void onLoginOtherDevice() {
        // Besides the base handling, a reel screen's player is stopped when the account logs in on
        // another device.
        super.onLoginOtherDevice();
        if(mView instanceof BaseReelView) {
            ((BaseReelView) mView).stopPlayer();
        }
    }
}
