/*
 * Holds a package description that Gson fills from the JSON keys given in the serialized names.
 * TenetMarket builds the local APK file name from the package field through getApkName.
 */
package tenet.lib.market;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppInfo {
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("packege")
    public String packege;
    @Expose
    @SerializedName("code_version")
    public Object codeVersion;
    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("min_allowable_version")
    public Object minAllowableVersion;
    @Expose
    @SerializedName("status")
    public String status;
    @Expose
    @SerializedName("app_file")
    public String appFile;
    @Expose
    @SerializedName("version")
    public String version;
    @Expose
    @SerializedName("icon")
    public String icon;
    @Expose
    @SerializedName("minversion")
    public String minversion;
    @Expose
    @SerializedName("description")
    public String description;
    @Expose
    @SerializedName("img")
    public String img;

    /**
     * Appends ".apk" to packege, so "a.b" gives "a.b.apk"; a null packege yields "null.apk"
     * through string concatenation.
     */
    public String getApkName() {
        return packege + ".apk";
    }
}
