/*
 * Video surface that clears its secure flag when built and, after the normal measure pass, takes
 * exactly the sizes from its parent's measure specs, so it fills the box it is given.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import tenet.lib.base.MyLog;

public class MyVideoSurface extends SurfaceView {

    public MyVideoSurface(Context context) {
        this(context, null);
    }

    public MyVideoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clearing the flag means the surface content is not shielded from screenshots or
        // non-secure displays.
        setSecure(false);
    }

    @Override
    public void setSecure(boolean secure) {
        super.setSecure(secure);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        MyLog.log("Measure video surface");
        // Replaces whatever size super.onMeasure set with the sizes passed in.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }
}
