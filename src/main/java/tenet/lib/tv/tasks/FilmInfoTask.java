/*
 * Loads film details as JSON, which Gson maps onto FilmInfo. The details are copied into the film
 * when it has no country yet, and FilmInfo gets the film's url and its saved start position. With
 * useCache, the result is also stored in IPTV's data. onPostExecute reports the task as ended to
 * IPTV, then gives the listener the film and the info, which is null on any failure.
 */
package tenet.lib.tv.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmInfo;

public class FilmInfoTask extends AsyncTask<Void, Void, FilmInfo> {
    private IPTV.OnFilmInfoLoaded mListener;
    private Film mFilm;
    private String mUrl;
    private boolean mUseCache;

    public static FilmInfoTask start(String url, Film film, IPTV.OnFilmInfoLoaded listener, boolean useCache) {
        FilmInfoTask task = new FilmInfoTask();
        task.mFilm = film;
        task.mListener = listener;
        task.mUrl = url;
        task.mUseCache = useCache;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    @Override
    protected FilmInfo doInBackground(Void... params) {
        try {
            String json = NetUtils.loadUrl(mUrl);
            Gson gson = new Gson();

            FilmInfo filmInfo = gson.fromJson(json, FilmInfo.class);
            // The film is filled from the loaded info only when its country is still null.
            if (mFilm.country == null)
                filmInfo.fillFilm(mFilm);
            filmInfo.url = mFilm.url;
            // The start position comes from the stored playback positions, looked up by the loaded
            // info.
            filmInfo.startPos = IPTV.getData().getFilmPos(filmInfo);
            if (mUseCache)
                IPTV.getData().setFilmInfo(mFilm.id, filmInfo);

            return filmInfo;

        } catch (Throwable t) {
            MyLog.err(t);
            return null;
        }
    }

    /**
     * Lets callers see whether this load writes to the cache.
     */
    public boolean isUseCache() {
        return mUseCache;
    }

    @Override
    protected void onPostExecute(FilmInfo filmInfo) {
        super.onPostExecute(filmInfo);
        IPTV.get().onTaskEnd(this);
        if (mListener != null)
            mListener.onFilmInfoLoaded(mFilm, filmInfo);
    }
}
