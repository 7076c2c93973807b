/*
 * Turns raw server push messages into Msg objects and hands them to a subclass. parseServerMessage
 * expects a 'data:' line with a JSON payload. Its message is either the login-set marker or a
 * function-call string, which may be wrapped in try{...}catch(. parseFunc decodes that call, and
 * only newmessagecome calls produce an alert. start builds the listen URL from the tvalId, and
 * onServerMessage casts each result to Msg for handleServerMessage.
 */
package tenet.lib.tv;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

import tenet.lib.ServerMessenger;
import tenet.lib.base.types.BaseIdNamed;

public abstract class TvServerMessenger extends ServerMessenger {
    private static final String LISTEN_URL = "http://stats.example/login?tvalid=[ID]";

    @Override
    protected Object parseServerMessage(String data) throws Throwable {
        data = data.trim();
        // Lines without the prefix yield null. The 5 characters removed next are exactly 'data:'.
        if (!data.startsWith("data:"))
            return null;
        data = data.substring(5);
        ServMsg servMsg = new Gson().fromJson(data, ServMsg.class);
        if ("isset_login".equals(servMsg.message)){
            return new Msg(MsgType.IS_SET_LOGIN);
        } else {
            String msg = servMsg.message;
            // The non-greedy group stops at the first '}catch('. For example,
            // 'try{f(1)}catch(e){}' becomes 'f(1)'.
            Matcher tryMatcher = TRY_PATTERN.matcher(msg);
            if (tryMatcher.find()) {
                msg = tryMatcher.group(1);
            }
            return parseFunc(msg);
        }
    }

    private static final Pattern TRY_PATTERN = Pattern.compile("try\\{(.*?)\\}catch\\(");
    /**
     * Group 1 is the text before the first '(' and group 2 runs to the ')' that ends the string.
     * For example, 'newmessagecome([...])' gives the name 'newmessagecome' and a JSON array
     * argument.
     */
    private static final Pattern FUNC_PATTERN = Pattern.compile("(.*?)\\((.*?)\\)$");
    public static Msg parseFunc(String func) throws Throwable {
        Matcher m = FUNC_PATTERN.matcher(func);
        if (!m.find())
            return null;
        
        func = m.group(1);
        String args = m.group(2);
        if (TextUtils.isEmpty(func))
            return null;
        
        if (func.equals("newmessagecome")){
            // Array layout is id, name, HTML text, extra flag, then an optional subscribe radius.
            // With fewer than four entries, getString throws a JSONException, which propagates out
            // of this method.
            JSONArray ar = new JSONArray(args);
            return new Msg(MsgType.ALERT)
                    .setIdAndName(ar.getString(0), ar.getString(1))
                    .setExtra(ar.getString(3))
                    .setHtmlText(ar.getString(2))
                    .setSubscribeRadius(ar.length() >= 5 ? ar.getString(4) : null);
        } else {
            return null;
        }
    }
    public enum MsgType {
        ALERT, IS_SET_LOGIN
    }
    public static class Msg extends BaseIdNamed<Msg> {
        public CharSequence text = "";
        public final MsgType type;
        private String extra;
        private String subscribeRadius;

        Msg(MsgType type) {
            this.type = type;
        }

        Msg setHtmlText(String html) {
            this.text = html;
            return getThis();
        }

        /**
         * Flags come from extra: '2' here, while isSubscribe needs '1' plus a non-empty radius.
         */
        public boolean isSevenSecondMessage() {
            return "2".equals(extra);
        }

        public boolean isSubscribe() {
            return "1".equals(extra) && !TextUtils.isEmpty(subscribeRadius);
        }

        public Msg setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public String getSubscribeRadius() {
            return subscribeRadius;
        }

        Msg setSubscribeRadius(String subscribeRadius) {
            this.subscribeRadius = subscribeRadius;
            return this;
        }
    }

    /**
     * Gson target for the payload; only message is read.
     */
    private static class ServMsg {
        String message, name;
    }

    @Override
    protected void setReadedIds(List<String> ids) {
        IPTV.get().setServerIdsRead(ids);
    }

    public void start() {
        // String.replace throws if getTvalId returns null.
        String url = LISTEN_URL.replace("[ID]", IPTV.getData().getTvalId());
        super.start(url);
    }

    @Override
    public void onServerMessage(Object messageObj) {
        Msg message = (Msg) messageObj;
        handleServerMessage(message);
    }

    protected abstract void handleServerMessage(Msg message);
}
