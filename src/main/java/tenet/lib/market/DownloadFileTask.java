/*
 * Downloads a URL with HTTP GET into a file on an AsyncTask background thread and reports progress
 * and completion to listeners on the main thread. The static start method builds the task and runs
 * it on the shared thread pool. doInBackground streams the body in 4 KB chunks and updates a
 * FileInfo that is shared with onProgressUpdate, which throttles progress callbacks. onPostExecute
 * hands the file and any captured error to the completion listener.
 */
package tenet.lib.market;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;

public class DownloadFileTask extends AsyncTask<Void, Void, Void>{

    /**
     * Progress snapshot shared across threads. size stays -1 until the connection reports a
     * length, and getContentLength also returns -1 when the server sends none. load counts the
     * bytes written so far.
     */
    public static class FileInfo{
        public long size=-1;
        public long load=0;
    }

    private String mUrl;
    private File mOutFile;
    /**
     * Set on the background thread when any step fails. The completion listener receives the
     * output file even on failure, so it must check this error.
     */
    private Throwable mErr;
    FileInfo mFileInfo=new FileInfo();
    /**
     * Time of the last delivered progress callback. It starts at 0, so the first update always
     * passes the throttle.
     */
    long mCallbackTime=0;


    private Listeners.OnValueChanged<FileInfo> progressListener;
    private Interfaces.OnLoad<File> completeListener;

    public static DownloadFileTask start(String url, File outFile,
                                         Listeners.OnValueChanged<FileInfo> progressListener,
                                         Interfaces.OnLoad<File> completeListener){

        DownloadFileTask t=new DownloadFileTask();
        t.mUrl=url;
        t.mOutFile=outFile;
        t.progressListener =progressListener;
        t.completeListener =completeListener;
        // The thread pool executor lets several downloads run in parallel instead of queuing on
        // AsyncTask's serial default executor.
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return t;
    }


    @Override
    protected Void doInBackground(Void... params) {

        try {

            URL url = new URL(mUrl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            FileOutputStream f = null;
            InputStream in = null;
            try {
                c.setRequestMethod("GET");
                c.connect();
                mFileInfo.size=c.getContentLength();

                f = new FileOutputStream(mOutFile);
                in = c.getInputStream();

                byte[] buffer = new byte[4096];
                int len1 = 0;
                while ((len1 = in.read(buffer)) != -1) {
                    f.write(buffer, 0, len1);
                    mFileInfo.load+=len1;
                    // Requests a main-thread progress callback for every chunk; onProgressUpdate
                    // drops most of them.
                    publishProgress();
                }
            } finally {
                try {
                    if (f != null) f.close();
                } finally {
                    try {
                        if (in != null) in.close();
                    } finally {
                        c.disconnect();
                    }
                }
            }
        } catch (Throwable e) {
            MyLog.err(e);
            mErr=e;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        long now=System.currentTimeMillis();
        // Allows at most one callback per 400 ms. With updates at 300 ms and 500 ms after the last
        // delivered one, only the 500 ms update is sent, so the final byte count may never be
        // reported before completion.
        if(now-mCallbackTime>400) {
            mCallbackTime=now;
            if(progressListener!=null)
                progressListener.onValueChanged(mFileInfo);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(completeListener!=null)
            completeListener.onLoad(mOutFile, mErr);
    }
}
