/*
 * Schedules reminders for upcoming broadcasts and drives periodic refreshes of TV data. It keeps
 * the notification list persisted through IPTVPrefs and arms one exact alarm for the first unshown
 * future broadcast, which wakes IPTVBroadcastReceiver. showNotification marks that broadcast
 * shown, removes it and arms the next alarm. HandlerBroadcastUpdate ticks broadcast-list listeners
 * every minute and reloads broadcasts at the earlier of the next day's start or two hours. It also
 * reloads the text line every 15 minutes or at the marquee's restart interval. HandlerCinemaUpdate
 * ticks cinema listeners at each minute boundary while any are registered.
 */
package tenet.lib.tv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import tenet.lib.base.MyLog;
import tenet.lib.base.StringLoader;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Marquee;
import tenet.lib.tv.types.Notif;
import tenet.lib.tv.types.NotifList;

import ua.meltevel.androidtvtenettv.App;

public class IPTVManager {

    private NotifList mNotifs; // List of all scheduled notifications
    /**
     * The constructor registers setServerNotifications here, so every list delivered through
     * mOnNotifLoaded replaces mNotifs.
     */
    public final Listeners<IPTV.OnNotifLoaded> serverNotifChangedListeners = App.listeners().add(new Listeners<IPTV.OnNotifLoaded>());
    public Listeners<Runnable> listenersBroadcastListUpdate = App.listeners().add(new Listeners<Runnable>());
    public Listeners.Runners listenersEndAuth=App.listeners().add(new Listeners.Runners());
    private HandlerBroadcastUpdate mHandler;

    private static final int MSG_RELOAD_BROADCASTS = 42;
    private static final int MSG_LOAD_TEXT_LINE = 43;
    private static final int MSG_HIDE_TEXT_LINE = 44;
    /**
     * Serves both as a message code and as the one-minute delay. Its value, 60000, cannot clash
     * with the codes 42–44. HandlerCinemaUpdate sends it on its own handler.
     */
    private static final int MSG_UPDATE = (int) TimeUnit.MINUTES.toMillis(1);
    private static final long INTERVAL_BROADCASTS_RELOAD = TimeUnit.HOURS.toMillis(2); // Broadcast list reload interval
    private static final long INTERVAL_TEXT_LINE_RELOAD = TimeUnit.MINUTES.toMillis(15); // Text line reload interval
    // Updates cinema broadcasts info data every minute
    private HandlerCinemaUpdate mCinemaUpdateHandler;

    /**
     * Starts the minute timer only when the first listener registers and size becomes 1. Once the
     * list is empty, HandlerCinemaUpdate stops rescheduling itself.
     */
    public final Listeners.Runners listenersCinemaUpdate = App.listeners().add(new Listeners.Runners() {
        @Override
        protected void onRegisterChange(boolean registered) {
            super.onRegisterChange(registered);
            if(registered && size()==1){
                if(mCinemaUpdateHandler==null)
                    mCinemaUpdateHandler = new HandlerCinemaUpdate();
                mCinemaUpdateHandler.start();
            }
        }
    });

    public Listeners.ValueListeners<String> listenersTextLine = App.listeners().add(new Listeners.ValueListeners<String>());
    private long mBroadcastsLoadTime=0;

    /**
     * Passes a non-null server notification list on to every serverNotifChangedListeners entry,
     * including setServerNotifications.
     */
    private IPTV.OnNotifLoaded mOnNotifLoaded =new IPTV.OnNotifLoaded() {
        @Override
        public void onNotifsLoaded(NotifList notifs) {
            if(notifs==null)
                return;
            for(IPTV.OnNotifLoaded l: serverNotifChangedListeners.getList())
                l.onNotifsLoaded(notifs);
        }
    };

    /**
     * Any non-null string counts as a change signal; its content is ignored and the full
     * notification list is reloaded.
     */
    private StringLoader.OnStringDataLoaded mNotifChangeListener=new StringLoader.OnStringDataLoaded() {
        @Override
        public void onStringDataLoaded(String stringData) {
            if(stringData==null)
                return;
            IPTV.get().loadBroadcastNotifications(mOnNotifLoaded);
        }
    };

    Marquee mMarquee=null;

    private AlarmManager mAlarmManager = (AlarmManager) App.get().getSystemService(Context.ALARM_SERVICE);

    IPTVManager(IPTVPrefs prefs){
        mNotifs = prefs.loadNotifs();
        serverNotifChangedListeners.registerListener((IPTV.OnNotifLoaded) this::setServerNotifications);
        mHandler=new HandlerBroadcastUpdate();
    }

    /**
     * true starts the minute tick and the broadcast reload, and loads the text line after 5 s.
     * false stops the tick and the reload but leaves pending text line loads queued.
     */
    void startBroadcastUpdateTimer(boolean startNow){
        if(startNow) {
            mHandler.startUpdate();
            mHandler.sendEmptyMessageDelayed(MSG_LOAD_TEXT_LINE, 5000);
        }else
            mHandler.stopUpdate();
    }

    StringLoader.OnStringDataLoaded getNotifChangeListener() {
        return mNotifChangeListener;
    }

    IPTV.OnNotifLoaded getOnNotifLoaded() {
        return mOnNotifLoaded;
    }

    public NotifList getNotifs() {
        return mNotifs;
    }

    public void setServerNotifications(NotifList notifs) {
        mNotifs = notifs;
        IPTV.get().getPrefs().saveNotifs(mNotifs);
        checkNotifs();
    }

    public void loadTextLine() {
        mHandler.removeMessages(MSG_LOAD_TEXT_LINE); // Prevent double load
        IPTV.get().loadMarquee(this::onTextLineLoad);
    }

    /**
     * An empty message becomes null so listeners hide the line. A positive sessionlife also
     * updates the session interval.
     */
    private void onTextLineLoad(Marquee m, Throwable e) {
        String text = null;
        if(m!=null && !TextUtils.isEmpty(m.message))
            text = m.message;

        if(m!=null && m.sessionlife>0)
            IPTV.get().setSessionInterval(m.sessionlife);

        MyLog.log("Text line loaded: " + text);
        mMarquee=m;

        listenersTextLine.notifyChange(text);

        // Drops any pending load before scheduling, so only the reloads below are queued: one in
        // 15 minutes and, with a positive restart interval in seconds, another after that interval
        // (60 gives 60000 ms). Whichever fires first calls loadTextLine, which removes the other.
        mHandler.removeMessages(MSG_LOAD_TEXT_LINE);
        mHandler.sendEmptyMessageDelayed(MSG_LOAD_TEXT_LINE, INTERVAL_TEXT_LINE_RELOAD);
        if(mMarquee!=null && mMarquee.getRestartInterval()>0){
            long del=mMarquee.getRestartInterval() * 1000L;
            mHandler.sendEmptyMessageDelayed(MSG_LOAD_TEXT_LINE, del);
        }
    }

    /**
     * Groups cinema or channel notifications that start from forTime up to 3 minutes later, so
     * they can share one alarm. For a forTime of 20:00, broadcasts at 20:02 and 20:03 are
     * included, but not those at 19:59 or 20:04.
     */
    NotifList getNotifListForNotification(long forTime) {

        NotifList notifs=new NotifList();

        for(Notif n: mNotifs){
            if(!n.isCinema() && !n.hasChannel())
                continue;

            long curTime=n.broadcast.getStartMillis();
            if(curTime>=forTime && curTime-forTime<=TimeUnit.MINUTES.toMillis(3))
                notifs.add(n);
        }

        return notifs;
    }

    /**
     * Takes the first notification in list order that is unshown and still in the future, so list
     * order decides which one is armed.
     */
    public void checkNotifs() {
        Notif curNotif = null;
        String shownNotifIds = IPTV.get().getPrefs().getShownNotifications();
        for (Notif notif : mNotifs)
            if (!IPTVPrefs.stringContainsId(shownNotifIds, notif.broadcast.id) && notif.broadcast.isInFuture(IPTVData.getCurTime())) {
                curNotif = notif;
                break;
            }

        if (curNotif == null) {
            // We don't have upcoming notifications
            return;
        }

        long startTime = curNotif.broadcast.getStartMillis();

        PendingIntent intent = IPTVBroadcastReceiver.getIntentShowNotifs(getNotifListForNotification(startTime));
        // Clears the earlier alarm; it matches because getIntentShowNotifs always reuses one
        // request code.
        mAlarmManager.cancel(intent);

        // The delay is measured in server time and then added to the phone clock, so an offset
        // between the two clocks does not shift the alarm. Example: a broadcast at 20:00 server
        // time, server now 19:50 and a 5-minute lead give an alarm 5 minutes from now.
        long delay = startTime - IPTVData.getCurTime();
        delay -= IPTV.getAppDelegate().getNotificationTimeBeforeBroadcast();
        long absoluteTime = System.currentTimeMillis()+delay;

        // If notification is almost now, just schedule it 30 seconds to be safe
        if (absoluteTime < System.currentTimeMillis())
            absoluteTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);

        MyLog.log("Set alarm at: "+ TimeUtils.getDateText(TimeUtils.calendar(absoluteTime)));

        MyLog.log("Alarm broadcast: "+curNotif.broadcast.toString());

        // RTC_WAKEUP with setExact fires at that wall-clock time even while the device sleeps.
        mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, absoluteTime, intent);
    }

    /**
     * Marks only the first broadcast as shown and removes it from the list before display.
     * checkNotifs then arms the alarm for the next unshown one.
     */
    public void showNotification(NotifList notifs){

        if (notifs.isEmpty())
            return;

        Broadcast b = notifs.get(0).broadcast;

        IPTV.get().getPrefs().addShownNotifications(b.id);
        MyLog.log("Show notification: "+b.toString());
        getNotifs().removeByBroadcast(b.id);
        IPTV.getAppDelegate().showNotification(notifs);

        checkNotifs();
    }

    /**
     * Listeners refresh, the next reload is scheduled, and cinema listeners run once the cinema
     * load finishes, whatever its error.
     */
    void onBroadacastsReloaded() {
        notifyBroadcastListUpdated();

        mHandler.postBroadcastsReloadByTimer();

        IPTV.get().loadCinemaBroadcasts(err -> listenersCinemaUpdate.notifyRun());
    }

    void notifyBroadcastListUpdated() {
        for(Runnable r: listenersBroadcastListUpdate.getList())
            r.run();
    }

    public void checkBroadcastsUpdated() {
        if(IPTV.getData()==null)
            return;
        // Data loaded within the last two hours is kept and only the timers restart. Otherwise,
        // including when nothing has been loaded yet (time 0), a reload is queued at once with any
        // older one removed.
        if(mBroadcastsLoadTime!=0 && System.currentTimeMillis()-mBroadcastsLoadTime<=INTERVAL_BROADCASTS_RELOAD){
            startBroadcastUpdateTimer(true); // Start autoupdate timer
        }else{
            mHandler.removeMessages(MSG_RELOAD_BROADCASTS);
            mHandler.sendEmptyMessage(MSG_RELOAD_BROADCASTS);
        }
    }

    public Listeners<Runnable> getListenersBroadcastUpdate() {
        return listenersBroadcastListUpdate;
    }

    /**
     * A Handler built without a Looper runs its messages on the Looper of the thread that created
     * the manager.
     */
    private class HandlerBroadcastUpdate extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==MSG_UPDATE){
                notifyBroadcastListUpdated();
                // Reposts itself, so the tick repeats every minute until stopUpdate removes it.
                sendEmptyMessageDelayed(MSG_UPDATE, MSG_UPDATE);
            }else if(msg.what==MSG_RELOAD_BROADCASTS){
                // The load start time recorded here tells checkBroadcastsUpdated and startUpdate
                // whether the data is fresh.
                mBroadcastsLoadTime=System.currentTimeMillis();
                IPTV.get().reloadBroadcasts();
            }else if(msg.what==MSG_HIDE_TEXT_LINE){
                if(mMarquee!=null)
                    mMarquee.message=null;
                listenersTextLine.notifyChange(null);
            }else if(msg.what==MSG_LOAD_TEXT_LINE){
                if(IPTV.getData()==null)
                    return;
                loadTextLine();
            }
        }

        private void postBroadcastsReloadByTimer(){
            // Next broadcast loading time will be the minimum of two:
            // 1) Beginning of the next day
            // 2) Or, in two hours
            long time = Math.min(getTimeForNextDayStart(),
                    System.currentTimeMillis()+INTERVAL_BROADCASTS_RELOAD);
            MyLog.log("Next broadcast reload:"+TimeUtils.getDateText(TimeUtils.calendar(time)));
            sendEmptyMessageDelayed(MSG_RELOAD_BROADCASTS, time - System.currentTimeMillis());
        }

        private long getTimeForNextDayStart() {

            // With a server time of 23:30, the delay is 30 minutes, so the phone time returned is
            // 30 minutes from now even if the phone clock differs from the server's.
            long delay = TimeUtils.getNextDayStart(IPTVData.getCurTime()).getTimeInMillis()-IPTVData.getCurTime();

            // Convert this time to phone time space
            long phoneTime = System.currentTimeMillis()+delay;

            MyLog.log("Next day:"+TimeUtils.getDateText(TimeUtils.calendar(phoneTime)));
            return phoneTime;
        }

        private void stopUpdate() {
            removeMessages(MSG_RELOAD_BROADCASTS);
            removeMessages(MSG_UPDATE);
        }

        /**
         * Restarts the minute tick. It schedules the next reload if broadcasts were loaded and
         * dates exist, and otherwise loads them after 1.5 s. IPTV.getData() must be non-null
         * whenever mBroadcastsLoadTime is set.
         */
        public void startUpdate() {
            removeMessages(MSG_UPDATE);
            sendEmptyMessageDelayed(MSG_UPDATE, MSG_UPDATE);

            // Start broadcast reload timer
            if(mBroadcastsLoadTime!=0 && IPTV.getData().getDates()!=null)
                // Set next broadcast reload time
                postBroadcastsReloadByTimer();
            else
                // Broadcasts weren't loaded yet
                sendEmptyMessageDelayed(MSG_RELOAD_BROADCASTS, 1500);
        }
    }

    /**
     * Static, so it reaches the manager through IPTV.getNotifManager() instead of an outer
     * instance.
     */
    private static class HandlerCinemaUpdate extends Handler{

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            IPTV.getNotifManager().listenersCinemaUpdate.notifyRun();
            // Reschedules only while listeners remain, so the timer stops after the last one
            // leaves; a later first registration starts it again.
            if (!IPTV.getNotifManager().listenersCinemaUpdate.isEmpty())
                start();
        }

        public void start() {
            long now = IPTVData.getCurTime();
            // Aligns ticks to minute boundaries in server time: at 10:15:42.5 the delay is 17.5 s.
            long delay = TimeUtils.getNextMinuteStart(now)-now;
            sendEmptyMessageDelayed(MSG_UPDATE, delay);
        }
    }

}
