/*
 * A CharSequence over a localized string. The text is looked up by name through IPTV.str, with an
 * app resource used as a fallback when that lookup is empty and defRes is non-zero. The static str
 * helpers build one and return its text.
 */
package tenet.lib.tv;

import android.text.TextUtils;

import tenet.lib.base.TenetApp;

public class Loc implements CharSequence {
    private String mStr;

    public static String str(String name){
        return new Loc(name).toString();
    }
    public static String str(String name, int defRes){
        return new Loc(name, defRes).toString();
    }

    public Loc(String name) {
        this(name, 0);
    }

    public Loc(String name, int defRes) {
        if (!TextUtils.isEmpty(name)){
            mStr = IPTV.str(name);
        }
        // If nothing is found and defRes is 0, mStr stays null: toString returns null and the
        // other accessors throw NullPointerException.
        if (TextUtils.isEmpty(mStr) && defRes != 0){
            mStr = TenetApp.str(defRes);
        }
    }

    @Override
    public int length() {
        return mStr.length();
    }

    @Override
    public char charAt(int index) {
        return mStr.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return mStr.subSequence(start, end);
    }

    @Override
    public String toString() {
        return mStr;
    }
}
