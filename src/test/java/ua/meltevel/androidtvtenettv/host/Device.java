package ua.meltevel.androidtvtenettv.host;

import org.junit.rules.ExternalResource;

/**
 * The device a test class runs on, as HostApp reads it when the App is created: its MAC
 * (device.mac) or a phone (device.phone). The previous value is back after the class.
 * Use as {@code @ClassRule public static final Device DEVICE = Device.mac("...");}
 */
public class Device extends ExternalResource {
    private final String mKey, mValue;
    private String mPrevious;

    private Device(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public static Device mac(String mac) {
        return new Device("device.mac", mac);
    }

    public static Device phone() {
        return new Device("device.phone", "true");
    }

    @Override
    protected void before() {
        mPrevious = System.setProperty(mKey, mValue);
    }

    @Override
    protected void after() {
        if (mPrevious == null) System.clearProperty(mKey);
        else System.setProperty(mKey, mPrevious);
    }
}
