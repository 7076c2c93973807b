/*
 * Stream transport modes. The numeric value, as text, serves as the id, and the constant name
 * serves as the display name.
 */
package tenet.lib.tv.types;

import tenet.lib.base.Interfaces;

public enum UdpMode implements Interfaces.IdNamed {
    AUTO(2), HTTP(1), UDP(0);

    public final int val;

    UdpMode(int mode) {
        val = mode;
    }

    @Override
    public CharSequence getName() {
        return name();
    }

    @Override
    public String getId() {
        return String.valueOf(val);
    }
}
