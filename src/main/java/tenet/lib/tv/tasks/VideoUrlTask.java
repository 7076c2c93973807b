/*
 * Fetches a JSON object holding a video "url", passes it through IPTV.checkSid and delivers it to
 * the listener. It makes up to three attempts, 500 ms apart, and returns null if all fail. The
 * constructor does not execute the task, so the caller must start it.
 */
package tenet.lib.tv.tasks;

import android.os.AsyncTask;

import org.json.JSONObject;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.tv.IPTV;

public class VideoUrlTask extends AsyncTask<Void, Void, String> {
    private final IPTV.OnVideoUrlLoaded mListener;
    private final String mUrl;

    public VideoUrlTask(String url, IPTV.OnVideoUrlLoaded listener) {
        mListener = listener;
        mUrl = url;
    }

    @Override
    protected String doInBackground(Void... params) {

        for (int i = 0; i < 3; i++) {
            try {
                final String json = NetUtils.loadUrl(mUrl);
                JSONObject jsonObject = new JSONObject(json);
                // A missing "url" key throws JSONException, which counts as a failed attempt and
                // is retried.
                return IPTV.checkSid(jsonObject.getString("url"));
            } catch (Throwable throwable) {
                MyLog.err(throwable);
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // IPTV is told the task ended before the listener receives the URL, which may be null.
        IPTV.get().onTaskEnd(VideoUrlTask.this);
        if (mListener != null)
            mListener.onVideoUrlLoaded(s);
    }
}
