/*
 * Measures download speed by reading the whole resource at the URL on a pool thread, counting
 * bytes and timing the transfer. It reports megabits per second to an optional listener; mSpeed
 * stays 0 if anything failed.
 */
package tenet.lib.tv.tasks;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;

public class TestSpeedTask extends AsyncTask<Void, Void, Void> {

    private String mUrl;
    private Listeners.OnValueChanged<Double> mListener;
    private double mSpeed = 0;
    private long mSizeBytes;

    public static TestSpeedTask start(String url, Listeners.OnValueChanged<Double> listener) {
        TestSpeedTask task = new TestSpeedTask();
        task.mUrl      = url;
        task.mListener = listener;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    private static double calcSpeed(long byteCount, long mills) {
        // byteCount*1000/mills is long integer division before the double steps. Example:
        // 5,242,880 bytes in 2000 ms gives 2,621,440 bytes/s, /1024/1024 = 2.5 MiB/s, *8 = 20.0.
        return ((byteCount * 1000 / mills / 1024.0 / 1024.0) * 8);
    }

    @Override
    protected Void doInBackground(Void... params) {
        final int bufSize = 1024*4;
        try {
            URL url = new URL(mUrl);
            URLConnection connection = url.openConnection();

            // Speed is computed from the bytes actually read.
            mSizeBytes = 0;
            byte[] bytes = new byte[bufSize];
            // Timing starts before getInputStream, so connection setup counts toward the measured
            // time.
            final long start = System.currentTimeMillis();
            BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
            try {
                int read;
                // read returns -1 at end of stream; the data itself is discarded and only the
                // counts matter.
                while ((read = bis.read(bytes)) >= 0) {
                    mSizeBytes += read;
                }

                final long finish = System.currentTimeMillis() - start;
                mSpeed = calcSpeed(mSizeBytes, finish);
            } finally {
                // Closes the stream even when a read throws midway.
                bis.close();
            }

        } catch (Throwable throwable) {
            MyLog.err(throwable);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);
        if (mListener != null) {
            // Reports the stored speed, which is still 0 when the download failed.
            mListener.onValueChanged(mSpeed);
        }
    }
}
