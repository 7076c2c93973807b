/*
 * Paged list of songs. Each page load is handed to IPTV, and getPagedData turns the returned
 * markup into songs. The markup is split on hidden input tags and read field by field with
 * arrayByName. The musician set beforehand is attached to every parsed song.
 */
package tenet.lib.tv.types;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.tasks.BroadcastListTask2;
import tenet.lib.tv.types.json.PagedData;

public class SongsList extends PagedList<Song, SongsList> {
    private Musician mMusician;

    public SongsList(IPTV.OnSongsLoaded callback) {
        super(callback);
    }

    @Override
    protected void startLoadNextPage() {
        IPTV.get().loadSongs(this);
    }

    @Override
    public PagedData<Song> getPagedData(String data) throws Exception {
        final String SPLITTER = "<input type='hidden' id='";
        // Song and musician names share the "name" key, and the duration key is used exactly as
        // spelled, "durration".
        final String PAT_SONG_ID = "id",
                PAT_MUSICIAN_NAME = "name",
                PAT_SONG_NAME = PAT_MUSICIAN_NAME,
                PAT_SONG_DURATION = "durration",
                PAT_TOTAL = "total";
        final String[] lines = data.split(SPLITTER);
        final String[] songId = BroadcastListTask2.arrayByName(PAT_SONG_ID, lines);
        final String[] songName = BroadcastListTask2.arrayByName(PAT_SONG_NAME, lines);
        final String[] songDuration = BroadcastListTask2.arrayByName(PAT_SONG_DURATION, lines);
        final String[] totalStr = BroadcastListTask2.arrayByName(PAT_TOTAL, lines);

        final Songs songs = new Songs();
        // Only the first total value is read. A total below 1 returns the empty page before any
        // song array is indexed.
        songs.setTotal(totalStr[0]);
        if (songs.getTotalCount() < 1) return songs;

        // The loop runs over the ids and indexes the name and duration arrays at the same
        // positions, so all three must hold one entry per song in the same order.
        for (int i = 0; i < songId.length; i++)
            songs.list.add(new Song()
                    .setIdAndName(songId[i], Utils.decodeHtml(songName[i]).toString())
                    .setDuration(songDuration[i])
                    .setMusician(mMusician));
        return songs;
    }

    public SongsList setMusician(Musician musician) {
        mMusician = musician;
        return this;
    }

    /**
     * Copies the songs loaded so far into a new category with the given id and name; later pages
     * loaded into this list are not added.
     */
    public SongsCategory toSongsCategory(String id, String name) {
        SongsCategory knownCat = new SongsCategory().setIdAndName(id, name);
        knownCat.items.addAll(items);
        return knownCat;
    }

    private static class Songs extends PagedData<Song> {
        List<Song> list = new ArrayList<>();

        @Override
        public List<Song> getItems() {
            return list;
        }
    }

}
