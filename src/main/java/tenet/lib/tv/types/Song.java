/*
 * A song with its duration text and musician; the musician's name serves as the song's
 * description.
 */
package tenet.lib.tv.types;

import android.text.TextUtils;

import tenet.lib.base.Interfaces;
import tenet.lib.base.types.BaseIdNamed;

public class Song extends BaseIdNamed<Song> implements Interfaces.Descripted {
    /**
     * Seconds as text. getDurationSec turns it into a number and treats null or empty as 0.
     */
    private String duration;
    private Musician mMusician;

    public String getDuration() {
        return duration;
    }

    public int getDurationSec() {
        // Plain "245" and zero-padded "0245" both give 245, and non-numeric text throws.
        return TextUtils.isEmpty(duration) ? 0 : Integer.parseInt(duration);
    }

    public Song setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public Song setMusician(Musician musician) {
        mMusician = musician;
        return this;
    }

    public Musician getMusician() {
        return mMusician;
    }

    @Override
    public CharSequence getDescription() {
        return mMusician == null ? null : mMusician.getName();
    }
}
