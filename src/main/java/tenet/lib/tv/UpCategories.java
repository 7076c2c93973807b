/*
 * Keeps a user-defined category order as a JSON array of ids, stored under mKey in a shared
 * user-data JSONObject. setUserData must be called before the methods that use data(), because it
 * is dereferenced unchecked. applyCategories reconciles the array with a live list, drops ids that
 * are gone, inserts new ones after their predecessor, sorts the list by array position and saves
 * when something changed. moveCategory reconciles first and then shifts one id a step up or down.
 */
package tenet.lib.tv;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.types.BaseCategory;

public class UpCategories {
    private final String mKey;
    private static final String TOP_CAT_ID = "TOP_CAT";
    private JSONObject mUserData;

    UpCategories(String key) {
        mKey = key;
    }

    private JSONObject data(){
        return mUserData;
    }

    void setUserData(JSONObject userData){
        mUserData = userData;
    }


    public boolean hasUpCategories() {
        return data() != null && data().has(mKey);
    }

    private static String removeUps(String id, JSONArray ar) {
        for (int i = 0; i < ar.length(); i+=2) {
            if (id.equals(ar.optString(i))){
                ar.remove(i);
                return (String) ar.remove(i);
            }
        }
        return null;
    }

    public void moveCategory(String id, List<? extends BaseCategory> list, boolean up) {
        JSONArray ar = getUpCategories();
        applyCategories((List) list);

        int arIndex = arIndex(id, ar);

        // An unknown id, the first id moving up and the last id moving down all leave the array as
        // it is.
        if (arIndex < 0 || (up && arIndex == 0) || (!up && arIndex >= ar.length() - 1))
            return;

        if (up){
            // Removing and reinserting one slot over swaps the id with its neighbour. For example,
            // moving c up in [a,b,c] gives [a,b] and then [a,c,b]. Moving a down gives [b,c] and
            // then [b,a,c].
            putAr(arIndex - 1, (String) ar.remove(arIndex), ar);
        } else {
            putAr(arIndex + 1, (String) ar.remove(arIndex), ar);
        }
    }

    public JSONArray getUpCategories() {
        // When the key is absent, an empty array is created and attached, so edits to the returned
        // array land in the user data.
        JSONArray ar = data().optJSONArray(mKey);
        if (ar == null) {
            ar = new JSONArray();
            try {
                data().put(mKey, ar);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ar;
    }

    private static int arIndex(String id, JSONArray ar) {
        // Scans from the end, so for a duplicated id the last position wins. Returns -1 when the
        // id is absent.
        for (int i = ar.length() - 1; i >= 0; i--) {
            if (id.equals(ar.optString(i)))
                return  i;
        }
        return -1;
    }

    private static void putAr(int index, String id, JSONArray ar) {
        try {
            // Shifts the entries from index onward right by one, then writes id at index. An index
            // equal to the length simply appends.
            for (int i = ar.length(); i > index; i--) {
                ar.put(i, ar.get(i-1));
            }
            ar.put(index, id);
        } catch (Throwable e) {
            MyLog.err(e);
        }
    }

    public <T extends BaseCategory<?, ?>> void applyCategories(List<T> list) {
        // Without a stored order the list keeps its given order and no array is created.
        if (!hasUpCategories())
            return;
        JSONArray ar = getUpCategories();
        boolean hasChanges = false;


        // Iterating backwards keeps the remaining indices valid while stale ids are removed.
        for (int i = ar.length() - 1; i >= 0; i--) {
            int ind = Utils.indexById(ar.optString(i), list);
            if (ind < 0) {
                ar.remove(i);
                hasChanges = true;
            }
        }

        // New ids go right after their predecessor in the list, and the pass repeats when that
        // predecessor is not placed yet. For example, with array [a] and list [x,y,a], x goes
        // first to give [x,a], then y goes after x to give [x,y,a].
        boolean again = true;
        while (again)
        {
            again = false;
            for (int i = 0; i < list.size(); i++) {
                String s = list.get(i).getId();
                if (arIndex(s, ar) < 0) {
                    if (i==0){
                        putAr(0, s, ar);
                    } else {
                        int putInd = arIndex(list.get(i-1).getId(), ar);
                        if (putInd >= 0) {
                            putAr(putInd+1, s, ar);
                        } else {
                            again = true;
                            hasChanges = true;
                            continue;
                        }
                    }
                    hasChanges = true;
                }
            }
        }

        // The sort key is each id's array position. After reconciliation every list id is in the
        // array, so no -1 keys occur.
        Collections.sort(list, createComparator());
        // A save is requested only if ids were removed or inserted.
        if (hasChanges){
            IPTV.get().saveUserDataAsync();
        }
    }

    private Comparator<BaseCategory<?, ?>> createComparator() {
        return new Comparator<BaseCategory<?, ?>>() {
            // The array is fetched once, when the comparator is created.
            final JSONArray ups = getUpCategories();
            @Override
            public int compare(BaseCategory<?, ?> o1, BaseCategory<?, ?> o2) {
                    return arIndex(o1.getId(), ups) - arIndex(o2.getId(), ups);
            }
        };
    }

    /**
     * Removing the key makes hasUpCategories false, so applyCategories stops reordering until
     * getUpCategories, for example through moveCategory, recreates the array.
     */
    void reset() {
        data().remove(mKey);
        IPTV.get().saveUserDataAsync();
    }
}
