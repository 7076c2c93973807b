/*
 * Loads a film's data text on a background thread, builds FilmData from it with FilmData.fromData
 * and the startZero flag, and gives the listener the result together with any caught error.
 */
package tenet.lib.tv.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmData;

public class FilmUrlTask extends AsyncTask<Void, Void, FilmData> {
    private Film mFilm;
    private String mUrl;
    private Interfaces.OnLoad<FilmData> mListener;
    private boolean mStartZero;
    private Throwable mErr;

    public static FilmUrlTask start(Film film, String url, boolean startZero, Interfaces.OnLoad<FilmData> listener) {
        FilmUrlTask task = new FilmUrlTask();
        task.mFilm = film;
        task.mUrl = url;
        task.mListener = listener;
        task.mStartZero = startZero;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    @Override
    protected FilmData doInBackground(Void... params) {
        try {
            String json = NetUtils.loadUrl(mUrl);
            // An empty response returns null with mErr still null. The listener then gets (null,
            // null), which differs from a failed load, where the error is set.
            if (!TextUtils.isEmpty(json))
                return FilmData.fromData(mFilm, json, mStartZero);
        } catch (Throwable t) {
            MyLog.err(t);
            mErr = t;
        }
        return null;
    }

    @Override
    protected void onPostExecute(FilmData data) {
        super.onPostExecute(data);
        // mErr was set on the background thread and is read only here, after doInBackground has
        // finished.
        if (mListener != null)
            mListener.onLoad(data, mErr);
    }
}
