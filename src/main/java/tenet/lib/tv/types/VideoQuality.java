/*
 * Three video quality levels, each mapped by getIpDelta to a fixed offset: HIGH 0, LOW 16, MEDIUM
 * 32.
 */
package tenet.lib.tv.types;

public enum VideoQuality {

    HIGH,
    LOW,
    MEDIUM;

    public int getIpDelta() {
        switch (this) {
            case HIGH:
                return 0;
            case LOW:
                return 16;
            case MEDIUM:
                return 32;
        }
        return 0;
    }
}
