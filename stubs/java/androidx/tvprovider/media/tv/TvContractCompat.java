// Stand-in replacement for the androidx.tvprovider library, which no registry here serves.
// Written from the app's callers (DesktopProvider); it holds only the members they use and
// passes them on to the platform's android.media.tv.TvContract.
package androidx.tvprovider.media.tv;

import android.content.ComponentName;
import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {

    private TvContractCompat() {
    }

    public static String buildInputId(ComponentName name) {
        return TvContract.buildInputId(name);
    }

    public static Uri buildChannelUri(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    public static Uri buildPreviewProgramsUriForChannel(long channelId) {
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }

    public static void requestChannelBrowsable(Context context, long channelId) {
        TvContract.requestChannelBrowsable(context, channelId);
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;
        public static final String COLUMN_APP_LINK_INTENT_URI = TvContract.Channels.COLUMN_APP_LINK_INTENT_URI;

        private Channels() {
        }
    }

    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;

        private PreviewPrograms() {
        }
    }

    public interface PreviewProgramColumns {
        int AVAILABILITY_AVAILABLE = TvContract.PreviewPrograms.AVAILABILITY_AVAILABLE;
        int TYPE_CLIP = TvContract.PreviewPrograms.TYPE_CLIP;
        int ASPECT_RATIO_1_1 = TvContract.PreviewPrograms.ASPECT_RATIO_1_1;
        /** A movie poster, about 1:1.441. The platform contract has no name for this value. */
        int ASPECT_RATIO_MOVIE_POSTER = 5;
        String COLUMN_INTENT_URI = TvContract.PreviewPrograms.COLUMN_INTENT_URI;
    }
}
