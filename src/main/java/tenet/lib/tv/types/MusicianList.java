/*
 * Pages through musicians, searching all fields by default, with each page requested through IPTV.
 * Replies are HTML, not JSON: the text is split at hidden-input markers, and the id, name and
 * total values are extracted into parallel arrays.
 */
package tenet.lib.tv.types;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.tasks.BroadcastListTask2;
import tenet.lib.tv.types.json.PagedData;

public class MusicianList extends PagedList<Musician, MusicianList> {

    public MusicianList(IPTV.OnMusicianLoaded notifier) {
        super(notifier);
        setFilmsSearchWhere(FilmsSearchWhere.ALL_FIELDS);
    }

    @Override
    protected void startLoadNextPage() {
        IPTV.get().loadMusicians(this);
    }

    // parse
    @Override
    public PagedData<Musician> getPagedData(String res) throws Exception {
        // Each piece after the split starts with one hidden input's id, which arrayByName matches
        // by name.
        String[] arr = res.split("<input type='hidden' id='");
        String[] ids = BroadcastListTask2.arrayByName("id", arr);
        String[] names = BroadcastListTask2.arrayByName("name", arr);
        String[] totas = BroadcastListTask2.arrayByName("total", arr);

        Musicians data = new Musicians();
        // Only the first total value counts; below 1 an empty page is returned.
        data.setTotal(totas[0]);
        if (data.getTotalCount() < 1) return data;
        for (int i = 0; i < ids.length; ++i) {
            final String id = ids[i];
            // ids and names are read at the same index, and entries with an empty id are skipped.
            if (TextUtils.isEmpty(id)) continue;
            data.list.add(new Musician().setIdAndName(id, Utils.decodeHtml(names[i]).toString()));
        }
        return data;
    }

    /**
     * A minimal page holder that only exposes the parsed list.
     */
    private static class Musicians extends PagedData<Musician> {
        List<Musician> list = new ArrayList<>();
        @Override
        public List<Musician> getItems() {
            return list;
        }
    }

}// class MusicianList
