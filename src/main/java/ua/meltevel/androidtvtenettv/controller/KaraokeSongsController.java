/*
 * Plays karaoke songs: selecting a song sets the seek bar to its length and requests its URL, and
 * the callback either marks an error or plays the URL. Songs cannot be added to favourites and
 * have no cards, and statistics are reported with the song name under "kar".
 */
package ua.meltevel.androidtvtenettv.controller;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ArrayObjectAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Song;
import tenet.lib.tv.types.SongsCategory;
import tenet.lib.tv.types.UserMessage;

import ua.meltevel.androidtvtenettv.card_items.BaseCatItem;
import ua.meltevel.androidtvtenettv.view.FilmSeekBar;

public class KaraokeSongsController extends BaseController<FilmSeekBar, Song, SongsCategory> implements IPTV.OnVideoUrlLoaded {
    public KaraokeSongsController(FragmentActivity activity) {
        super(activity);
        // Favourites stay off for every song, which matches isItemInFavourite always returning
        // false.
        setCanAddFav(false);
    }

    @Override
    protected FilmSeekBar createSeekBar(Context context) {
        return new FilmSeekBar(context, this);
    }

    @Override
    public void initViews(ViewGroup root) {
        super.initViews(root);
    }

    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter primaryActionsAdapter) {
        super.onCreatePrimaryActions(primaryActionsAdapter);
    }

    @Override
    public void onVideoEvent(int cmd, Object param1, Object param2, Object param3) {
        super.onVideoEvent(cmd, param1, param2, param3);
    }

    @Override
    public void setCurItem(Song item) {
        super.setCurItem(item);
        LISTENERS.sendEvent(16);
        getSeekBar().setMax(item.getDurationSec());
        // This controller itself is the callback, so the URL arrives in onVideoUrlLoaded.
        IPTV.get().loadSongUrl(item, this);
    }

    @Override
    public void onVideoUrlLoaded(String url) {
        if (getActivity() == null || getActivity().isDestroyed())
            return;
        if (url == null)
            setError(true);
        else {
            // Appends "&start=0" only when no start parameter is present, e.g. "...?id=5" becomes
            // "...?id=5&start=0".
            boolean postfix = !url.contains("&start=");
            setUrl(postfix ? url + "&start=0" : url);
        }
    }

    @Override
    protected UserMessage.Type getUserMessageType() {
        return UserMessage.Type.KARAOKE;
    }

    @Override
    protected JSONObject createStatObject() throws JSONException {
        JSONObject statObject = super.createStatObject();
        // Song name is added only when a song is current.
        if (mCurItem != null)
            statObject.put("pesn_name", mCurItem.name);
        return insertStatInfo(statObject, "kar", null);
    }

    @Override
    protected BaseCatItem createCardItem(Song item) {
        return null;
    }

    @Override
    protected boolean isItemInFavourite(Song item) {
        return false;
    }
}
