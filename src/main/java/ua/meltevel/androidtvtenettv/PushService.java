/*
 * Receives Firebase Cloud Messaging pushes and relays server messages to the app's listeners on
 * the main thread. onMessageReceived parses the "notif" data field as JSON into PushContent and
 * turns its body into a TvServerMessenger message. It hands that message to the Handler created in
 * onCreate on the main looper, which notifies serverMessages. New registration tokens are saved to
 * the preferences' pushToken.
 */
package ua.meltevel.androidtvtenettv;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import tenet.lib.base.MyLog;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.TvServerMessenger;

public class PushService extends FirebaseMessagingService {
    Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                TvServerMessenger.Msg message = (TvServerMessenger.Msg) msg.obj;
                App.listeners().serverMessages.notifyChange(message);
            }
        };
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        MyLog.log("Message received: " + remoteMessage);
        String str = remoteMessage.getData().get("notif");
        if (str != null && !str.isEmpty()) {
            try {
                PushContent obj = new Gson().fromJson(str, PushContent.class);
                TvServerMessenger.Msg msg = TvServerMessenger.parseFunc(obj.body);
                if (msg != null) {
                    // Dropping any queued message with code 1 first means only the newest message
                    // is delivered when several arrive before the main thread runs.
                    mHandler.removeMessages(1);
                    mHandler.sendMessage(mHandler.obtainMessage(1, msg));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // This runs for every received push, whether or not it carried a parsable notif field.
        IPTV.getNotifManager().loadTextLine(); //only if message received
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        MyLog.log("New token: " + s);
        App.prefs().pushToken.set(s);
    }

    static class PushContent {
        String title;
        String body;
    }
}
