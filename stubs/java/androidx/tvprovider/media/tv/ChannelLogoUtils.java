// Stand-in replacement for the androidx.tvprovider library, which no registry here serves.
// Written from the app's callers (DesktopProvider); it holds only the members they use.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract;

import java.io.OutputStream;

public final class ChannelLogoUtils {

    private ChannelLogoUtils() {
    }

    /**
     * Writes the logo as PNG to the channel's logo in the TV provider. False when it could not be
     * written: no such channel or provider, or no logo.
     */
    public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
        try (OutputStream out = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            return logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }
}
