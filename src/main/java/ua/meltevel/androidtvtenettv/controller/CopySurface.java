package ua.meltevel.androidtvtenettv.controller;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.View;

/**
 * Copies the frame shown on a Surface into a Bitmap. PlayerPauseBitmap uses it to keep the last
 * frame on screen while the player is paused.
 */
public class CopySurface {

    public interface BitmapCreator {
        Surface getSurface();

        void onBitmapCreated(Bitmap bitmap);
    }

    /**
     * Hands the creator a width x height copy of its surface, on the main thread. It gets null
     * when there is no valid surface or size, below Android 7 (no PixelCopy), or when the copy
     * fails.
     */
    static void copy(BitmapCreator creator, int width, int height) {
        Surface surface = creator.getSurface();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || surface == null || !surface.isValid()
                || width <= 0 || height <= 0) {
            creator.onBitmapCreated(null);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        PixelCopy.request(surface, bitmap,
                result -> creator.onBitmapCreated(result == PixelCopy.SUCCESS ? bitmap : null),
                new Handler(Looper.getMainLooper()));
    }

    /**
     * Pauses through doPause. When needUsePauseBitmap is true, the current frame is first copied
     * into the bitmap view, sized like that view, and shown there until onPlay.
     */
    public static abstract class PlayerPauseBitmap implements BitmapCreator {

        protected abstract View getBitmapView();

        protected abstract void doPause();

        protected abstract boolean needUsePauseBitmap();

        public void pause() {
            View view = getBitmapView();
            if (!needUsePauseBitmap() || view == null) {
                doPause();
                return;
            }
            copy(this, view.getWidth(), view.getHeight());
        }

        /**
         * The pause follows the copy, whether or not a bitmap came.
         */
        @Override
        public void onBitmapCreated(Bitmap bitmap) {
            View view = getBitmapView();
            if (bitmap != null && view != null) {
                view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
                view.setVisibility(View.VISIBLE);
            }
            doPause();
        }

        /**
         * Hides the frame and drops the bitmap.
         */
        public void onPlay() {
            View view = getBitmapView();
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
                view.setBackground(null);
            }
        }

        public void destroy() {
            onPlay();
        }
    }
}
