/*
 * Layout and window helpers for a video player. getProportionalLayoutParams resizes a view inside
 * its FrameLayout parent so the video keeps its aspect ratio, either fitting inside the parent or
 * covering it. setSystemUi sets translucent status, system-bar hiding and cutout mode from the
 * loading state and the orientation.
 */
package tenet.lib.tv;

import android.content.res.Configuration;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import ua.meltevel.androidtvtenettv.App;

public class PlayerUtils {
    public static FrameLayout.LayoutParams getProportionalLayoutParams(View view, boolean gravity_center, double videoWidth, double videoHeight) {
        FrameLayout parent = (FrameLayout) view.getParent();
        parent.setClipChildren(gravity_center);
        double containerWidth = parent.getWidth();
        double containerHeight = parent.getHeight();
        double horzScale = 1, vertScale = 1;

        // A parent that has not been laid out reports zero size. The scales then stay 1 and the
        // view gets 0x0.
        if (containerWidth != 0 && containerHeight != 0) {
            // stretch one side of the view so it keeps the video's aspect ratio
            double horzRatio = videoWidth / containerWidth;
            double vertRatio = videoHeight / containerHeight;
            // With a 1000x500 container and 1920x1080 video, horzRatio is 1.92 and vertRatio is
            // 2.16. With gravity_center, the width shrinks to 888 and the height stays 500, so the
            // video fits inside. Without it, the height grows to 562 and the width stays 1000,
            // overflowing the parent, and child clipping is off.
            if (gravity_center ? !(horzRatio > vertRatio) : horzRatio > vertRatio) {
                vertScale = 1;
                horzScale = horzRatio / vertRatio;
            } else {
                vertScale = vertRatio / horzRatio;
            }
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.gravity = Gravity.CENTER;
        params.width = (int) (horzScale * containerWidth);
        params.height = (int) (vertScale * containerHeight);
        return params;
    }

    public static void setSystemUi(boolean loading, Window window) {
        setSystemUi(loading, window, App.res().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    public static void setSystemUi(boolean loading, Window window, boolean isPortrait) {
        // Portrait forces loading to false. As a result, only landscape loading gets sticky
        // immersive bars, translucent status and short-edge cutout. Every other case clears
        // translucent status and resets the visibility flags to 0.
        loading &= !isPortrait;
        int systemUiVisibility = 0;
        int flagTranslucentStatus = loading ? 0 : 1;
        int flagImmersive =  (!isPortrait && loading ? 1 : 0) ;
        if (flagTranslucentStatus != 0) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (flagImmersive != 0) {
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // FLAG_FULLSCREEN is added in both cases and is not cleared here.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // layoutInDisplayCutoutMode exists only from API 28.
        if (Build.VERSION.SDK_INT >= (Build.VERSION_CODES.P)) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = (flagImmersive != 0) ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            window.setAttributes(lp);
        }

        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
    }
}
