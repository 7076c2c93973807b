/*
 * Gson target for a film's description text; each public field is filled from the JSON key named
 * in its SerializedName annotation.
 */
package tenet.lib.tv.types.json;

import com.google.gson.annotations.SerializedName;

public class FilmDescFields {

    @SerializedName("name")
    public String name;
    @SerializedName("actors")
    public String actors;
    @SerializedName("regiser")
    public String regiser;
    @SerializedName("description")
    public String description;
    @SerializedName("country")
    public String country;
}
