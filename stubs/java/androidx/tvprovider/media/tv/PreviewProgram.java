// Stand-in replacement for the androidx.tvprovider library, which no registry here serves.
// Written from the app's callers (DesktopProvider); it holds only the members they use.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * A row of the TV provider's preview programs table, kept as the column values the builder set.
 */
public final class PreviewProgram {
    private final ContentValues mValues;

    private PreviewProgram(ContentValues values) {
        mValues = values;
    }

    public ContentValues toContentValues() {
        return new ContentValues(mValues);
    }

    public static final class Builder {
        private final ContentValues mValues = new ContentValues();

        public Builder setChannelId(long channelId) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public Builder setTitle(String title) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setContentId(String contentId) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_CONTENT_ID, contentId);
            return this;
        }

        /** Stored as 1 or 0, the column being an integer. */
        public Builder setSearchable(boolean searchable) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_SEARCHABLE, searchable ? 1 : 0);
            return this;
        }

        public Builder setInternalProviderId(String id) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        public Builder setAvailability(int availability) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_AVAILABILITY, availability);
            return this;
        }

        public Builder setType(int type) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setIntentUri(Uri uri) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setPosterArtUri(Uri uri) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setPosterArtAspectRatio(int ratio) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return this;
        }

        public Builder setAuthor(String author) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_AUTHOR, author);
            return this;
        }

        /** The short description column: the one line a preview card shows. */
        public Builder setDescription(String description) {
            mValues.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(mValues));
        }
    }
}
