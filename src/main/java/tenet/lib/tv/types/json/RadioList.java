/*
 * Builds Radio objects from a JSON reply where each attribute is one semicolon-separated string,
 * then assigns the radios to categories. fromJson is the entry point: it fills the Gson fields,
 * keeps the raw JSONObject for per-category lookups and runs processRadios. processCategories
 * comes afterwards and edits the given category list in place.
 */
package tenet.lib.tv.types.json;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.types.Radio;
import tenet.lib.tv.types.RadioCategory;

public class RadioList {
    private transient JSONObject obj;
    private transient List<Radio> radios = new ArrayList<>();
    private String category0;
    private String chips;
    private String chnames;
    private String chnums;
    private String cates;

    private static final String DELIM = ";";

    public static RadioList fromJson(JSONObject obj) {
        String json = obj.toString();
        RadioList rl;
        rl = new Gson().fromJson(json, RadioList.class);
        rl.obj = obj;
        rl.processRadios();
        return rl;
    }

    private void processRadios() {
        // Entries at the same position in the four split strings describe one radio; category0
        // supplies the radio ids and sets the loop length.
        String[] catids = category0.split(DELIM);
        String[] chnames = this.chnames.split(DELIM);
        String[] chip = chips.split(DELIM);
        String[] chnum = chnums.split(DELIM);

        for (int i = 0; i < catids.length; i++) {
            String url = chip[i];
            if (TextUtils.isEmpty(url))
                continue;
            if (!url.startsWith("http:") && !url.startsWith("https:"))
                url = "http://" + url;

            Radio r = new Radio().setIdAndName(catids[i], chnames[i]).setUrl(url).setNumber(chnum[i]);
            radios.add(r);
        }
    }

    public void processCategories(List<RadioCategory> categoriesList) throws Exception {
        String[] arr = this.cates.split(DELIM);
        for (String catId : arr) {
            // A category's radio ids sit under the key "category" plus its id, as one
            // semicolon-separated string.
            String radioIds = (obj.optString("category" + catId));
            int idx = Utils.indexById(catId, categoriesList);
            // A category with no ids is removed from the list, and ids not found in the list are
            // ignored.
            if (TextUtils.isEmpty(radioIds)) {
                if (idx >= 0)
                    categoriesList.remove(idx);//удаляем пустую категорию
                continue;
            }
            if (idx < 0) {
                continue;
            }
            RadioCategory radioCat = categoriesList.get(idx);
            radioCat.items.clear();
            for (String radioId : radioIds.split(DELIM)) {
                Radio r = Utils.itemById(radioId, radios);
                if (null != r)
                    radioCat.items.add(r);
                else
                    MyLog.log("Not valid radio id:" + radioId);
            }
        }
    }
}
