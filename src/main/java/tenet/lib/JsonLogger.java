package tenet.lib;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.TimeUtils;

/**
 * Sends titled log records as JSON to the log server. user, date and title stay set for the
 * following records; a null date is sent as the device's current date.
 */
public class JsonLogger {
    private static final String URL_LOG = "http://stats.example/jsonlog.php";

    private final String mAgent;
    private String mUser;
    private String mDate;
    private String mTitle;

    private JsonLogger(String agent) {
        mAgent = agent;
    }

    public static JsonLogger create(String agent) {
        return new JsonLogger(agent);
    }

    /**
     * The device's current date and time, "yyyy-MM-dd HH:mm:ss".
     */
    public static String curDate() {
        return TimeUtils.getDateText(System.currentTimeMillis());
    }

    public JsonLogger user(String user) {
        mUser = user;
        return this;
    }

    public JsonLogger date(String date) {
        mDate = date;
        return this;
    }

    public JsonLogger title(String title) {
        mTitle = title;
        return this;
    }

    /**
     * POSTs {agent, user, date, title, log} in the background; a failure is only logged.
     */
    public void log(String text) {
        final String body;
        try {
            JSONObject json = new JSONObject();
            json.put("agent", mAgent);
            json.put("user", mUser);
            json.put("date", mDate != null ? mDate : curDate());
            json.put("title", mTitle);
            json.put("log", text);
            body = json.toString();
        } catch (Throwable e) {
            MyLog.err(e);
            return;
        }
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(URL_LOG).openConnection();
                try {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    MyLog.log("Json log sent: " + conn.getResponseCode());
                } finally {
                    conn.disconnect();
                }
            } catch (Throwable e) {
                MyLog.err(e);
            }
        }).start();
    }
}
