/*
 * Fetches a subscription list as JSON, making up to three attempts, and passes it to an optional
 * listener on the main thread, or null if every attempt failed.
 */
package tenet.lib.tv.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.List;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Subscription;
import tenet.lib.tv.types.json.SubscriptionsInfo;

public class SubscribeTask extends AsyncTask<Void, Void, List<Subscription>> {

    private String   mUrl;
    private IPTV.OnSubscribesLoaded mListener;

    public static SubscribeTask start(String url, IPTV.OnSubscribesLoaded listener) {
        SubscribeTask task = new SubscribeTask();
        task.mUrl      = url;
        task.mListener = listener;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    @Override
    protected List<Subscription> doInBackground(Void... params) {

        // Retries immediately, without a pause, on any failure, including a JSON parse error.
        for (int i = 0; i < 3; i++) {
            try {
                String json = NetUtils.loadUrl(mUrl);
                return new Gson().fromJson(json, SubscriptionsInfo.class).getSubscriptions();
            } catch (Throwable throwable) {
                MyLog.err(throwable);
            }
        }
        // Reached only when all three attempts threw.
        return null;
    }

    @Override
    protected void onPostExecute(List<Subscription> subscriptions) {
        super.onPostExecute(subscriptions);
        if (mListener != null)
            mListener.onSubscribesLoaded(subscriptions);
    }
}
