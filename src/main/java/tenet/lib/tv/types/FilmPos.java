/*
 * Pairs a film id with a playback second, keeping the second as the name text; the string form is
 * "id:sec".
 */
package tenet.lib.tv.types;

import tenet.lib.base.types.BaseIdNamed;

public class FilmPos extends BaseIdNamed<FilmPos> {

    public FilmPos(String id, int sec) {
        this.setIdAndName(id, String.valueOf(sec));
    }

    public FilmPos(String par) {
        String[] pa = par.split(":");
        this.setIdAndName(pa[0], pa[1]);
    }

    public int getSec() {
        // Integer.decode also accepts hex and octal prefixes, so "010" reads as 8.
        return Integer.decode(name.toString());
    }

    public void setSec(int sec) {
        name = String.valueOf(sec);
    }

}
