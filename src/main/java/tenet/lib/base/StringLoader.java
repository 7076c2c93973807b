package tenet.lib.base;

import android.os.AsyncTask;

import tenet.lib.base.utils.NetUtils;

/**
 * Loads the body of a GET request in the background and hands it to the listener on the UI
 * thread: the body, or null when the load failed.
 */
public class StringLoader extends AsyncTask<Void, Void, String> {
    public interface OnStringDataLoaded {
        void onStringDataLoaded(String data);
    }

    private final String mUrl;
    private final OnStringDataLoaded mListener;

    public StringLoader(String url, OnStringDataLoaded listener) {
        mUrl = url;
        mListener = listener;
    }

    public static StringLoader start(String url, OnStringDataLoaded listener) {
        StringLoader loader = new StringLoader(url, listener);
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return loader;
    }

    /**
     * Blocking load of the url; throws on failure. Subclasses call it from doInBackground.
     */
    protected String loadData() throws Throwable {
        return NetUtils.loadUrl(mUrl);
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            return loadData();
        } catch (Throwable e) {
            MyLog.err(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String s) {
        if (mListener != null) mListener.onStringDataLoaded(s);
    }
}
