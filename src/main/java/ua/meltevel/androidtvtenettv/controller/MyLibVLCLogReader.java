package ua.meltevel.androidtvtenettv.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import tenet.lib.base.MyLog;

/**
 * Runs logcat filtered to libvlc error lines on its own thread and hands each line to the
 * listener.
 */
public class MyLibVLCLogReader {
    private OnLogListener logListener;
    private boolean isRun = true;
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
                // Clears the log buffer first, so only lines written after start are delivered.
                Runtime.getRuntime().exec(runClearCMD);
                process = Runtime.getRuntime().exec(runCMD);
                reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String line;
                // stop() only sets a flag. Since readLine blocks, the loop notices it only after
                // the next line arrives or the stream ends.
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

    /**
     * The thread can be started once; a second call throws IllegalThreadStateException.
     */
    public MyLibVLCLogReader start() {
        thread.start();
        return this;
    }

    public void stop() {
        isRun = false;
    }

    public interface OnLogListener {
        void onLogCapture(String l);
    }

}
