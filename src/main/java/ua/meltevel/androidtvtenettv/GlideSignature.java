/*
 * Glide signature key that is equal for every instance created on the same day: it holds the start
 * of the current day in milliseconds, and hashCode, equals, toString and the disk cache key all
 * come from that one value, so images cached under it are reused within a day and missed once the
 * day changes.
 */
package ua.meltevel.androidtvtenettv;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import tenet.lib.base.utils.TimeUtils;

public class GlideSignature implements Key {
    private Long mLoadTime;

    public GlideSignature() {
        mLoadTime = TimeUtils.getDayStart(System.currentTimeMillis()).getTimeInMillis();
    }

    @Override
    public int hashCode() {
        return mLoadTime.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ByteBuffer
                .allocate(64)
                .putLong(mLoadTime).array());

    }

    @Override
    public String toString() {
        return mLoadTime.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GlideSignature)
            return ((GlideSignature) o).mLoadTime.equals(mLoadTime);

        return super.equals(o);
    }
}
