package tenet.lib.tv.types;

import android.text.TextUtils;

import tenet.lib.base.Interfaces;
import tenet.lib.base.types.BaseIdNamed;

public class Song extends BaseIdNamed<Song> implements Interfaces.Descripted {
    private String duration;
    private Musician mMusician;

    public String getDuration() {
        return duration;
    }

    public int getDurationSec() {
        // Integer.decode treats a leading "0" as octal and "0x" as hex. Plain "245" gives 245, and
        // non-numeric text throws.
        return TextUtils.isEmpty(duration) ? 0 : Integer.decode(duration);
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
        // Null when no musician is set.
        return mMusician == null ? null : mMusician.getName();
    }
}
