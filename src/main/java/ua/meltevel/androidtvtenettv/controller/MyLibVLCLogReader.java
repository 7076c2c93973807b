/*
 * Captures error-level logcat lines matching libvlc on one background thread and hands each line
 * to the listener. The worker clears the log buffer, starts logcat and reads until stop() is
 * called or the stream ends. start() may be called only once, because a Thread cannot be started
 * twice.
 */
package ua.meltevel.androidtvtenettv.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import tenet.lib.base.MyLog;

public class MyLibVLCLogReader {
    private OnLogListener logListener;
    private volatile boolean isRun = true;
    /**
     * Volatile because the worker thread sets it and stop() reads it from another thread; it stays
     * null until logcat has started.
     */
    private volatile Process logProcess;
    private static String[] runClearCMD = new String[]{"logcat", "-c"};
    private static String[] runCMD = new String[]{"logcat", "*:E", "-e", "libvlc"};

    private Thread thread;
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            MyLog.log("Begin listening logger");
            Process process = null;
            BufferedReader reader = null;
            try {
                // Clearing first drops old entries so only lines logged after start are read; the
                // clear command is not waited for.
                Runtime.getRuntime().exec(runClearCMD);
                process = Runtime.getRuntime().exec(runCMD);
                logProcess = process;
                reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String line;
                // stop() sets a flag and destroys the logcat process, which ends the stream so a
                // blocked readLine returns.
                while (isRun && (line = reader.readLine()) != null) {
                    if(logListener!=null)
                        logListener.onLogCapture(line);
                }
                reader.close();
                process.destroy();
            } catch (IOException e) {
                e.printStackTrace();
            }
            MyLog.log("Exit listening logger");
        }
    };

    public MyLibVLCLogReader(OnLogListener listener) {
        logListener = listener;
        thread = new Thread(runnable);
    }

    public MyLibVLCLogReader start() {
        thread.start();
        return this;
    }

    public void stop() {
        isRun = false;
        Process p = logProcess;
        if (p != null)
            p.destroy();
    }

    public interface OnLogListener {
        void onLogCapture(String l);
    }

}
