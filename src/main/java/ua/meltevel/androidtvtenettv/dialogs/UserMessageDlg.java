/*
 * Builds a right-side menu of user messages of one type that share one parent and sends the one
 * the user picks. Each action id is the message's position in Msg.values(), which the click
 * handler maps back to a message. An entry whose msgNumber is 0 is a group: picking it opens a new
 * dialog of the same type, with that entry as parent and the same id, second and stat object.
 * Choosing CINEMA_NO_FILMS also writes a JSON snapshot of the cinema broadcasts to the JSON
 * logger. Only messages that are not isOk() are sent to the server.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.app.Activity;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.Calendar;

import tenet.lib.JsonLogger;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.CinemaBroadcastsMap;
import tenet.lib.tv.types.UserMessage;

import ua.meltevel.androidtvtenettv.Analytics;
import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class UserMessageDlg extends RightMenuDlg {

	private UserMessage.Msg mCurMsg;
	private UserMessage.Type mType;
	private JSONObject mStatObj;
	int curSecond = 0;
	private String curId = "";
	
	public UserMessageDlg(Activity host) {
		super(host);
	}

	public UserMessageDlg create(UserMessage.Type type) {
		return create(type, null);
	}

	public UserMessageDlg create(UserMessage.Type type, UserMessage.Msg parent) {

		setTitle(R.string.send_message);
		setDrawable(R.drawable.ic_message);

		mType = type;
		mCurMsg = parent;

		UserMessage.Msg[] msgs = UserMessage.Msg.values();
		int index = 0;
		for (UserMessage.Msg msg : msgs) {
			if (msg.type == type && msg.parent == parent)
				addAction(msg.getName(), index);
			// index grows for every value, not only for added ones, so each action id stays equal
			// to that message's position in Msg.values().
			index++;
		}

		setOnActionClick(this::onActionClicked);

		return this;
	}

	public UserMessageDlg setCurSecond(int curSecond2) {
		curSecond = curSecond2;
		return this;
	}
	
	public UserMessageDlg setCurId(String id) {
		curId = id;
		return this;
	}

	UserMessage.Msg getClickedMsg(int position) {
		return UserMessage.Msg.values()[position];
	}

	private void onActionClicked(OnActionClick.Dlg dlg, int which) {
		dismiss();
		// A which of -1 stops after the dismiss and sends nothing.
		if (which == -1) return;

		int pos = (int) dlg.getClickedId();
		UserMessage.Msg msg = getClickedMsg(pos);
		// A message with msgNumber 0 is a group, so it opens a submenu of its child messages
		// instead of being sent.
		if (msg.msgNumber == 0) {
			showDialog(mType, msg, (Activity) getContext());
		} else {
			sendUserMessage(msg);
		}
	}

	void sendUserMessage(UserMessage.Msg msg) {
		Toast.makeText(App.get(), R.string.thanks_for_reply, Toast.LENGTH_LONG).show();
		Analytics.eventSendUserMessage(msg, curId);
		if (msg == UserMessage.Msg.CINEMA_NO_FILMS) {
			Calendar cal = IPTVData.getCurCalendar();
			String log = "";
			String dateStr = TimeUtils.getDateText(cal);
			// If any step throws, log stays empty and that empty string is still written by the
			// logger below.
			try {
				JSONObject json = new JSONObject();
				json.put("serverDate", dateStr);
				json.put("locDate", JsonLogger.curDate());
				if (mStatObj != null)
					json.put("statObj", mStatObj);
				CinemaBroadcastsMap map = IPTV.getData().getCinemaBroadcasts();
				// The Gson string is parsed back into a JSONObject so that it nests in the log as
				// an object, not as a quoted string.
				String cinema = new Gson().toJson(map);
				JSONObject bc = new JSONObject(cinema);
				json.put("cinema", bc);

				log = json.toString();

			} catch (Throwable e) {
				MyLog.err(e);
			}

			IPTV.jsonLogger().title("CinemaProgramm").date(dateStr).log(log);
		}
		if (!msg.isOk())
			IPTV.get().sendUserMessage(msg, curId, curSecond, mStatObj);
	}

	void showDialog(UserMessage.Type type, UserMessage.Msg parent, Activity host) {
		UserMessageDlg dlg = new UserMessageDlg(host)
				.setCurId(curId)
				.setStatObject(mStatObj)
				.setCurSecond(curSecond)
				.create(type, parent);
		dlg.show();
	}

	public UserMessageDlg setStatObject(JSONObject statObject) {
		mStatObj = statObject;
		return this;
	}

}
