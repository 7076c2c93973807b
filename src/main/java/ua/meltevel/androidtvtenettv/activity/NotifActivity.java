/*
 * Shows the notification reminder dialog. run shows it at once when given an Activity. Otherwise
 * it starts this activity in a new task, with the NotifList serialised to JSON under "notif".
 * onCreate parses that back, wakes the screen and shows the same dialog. Either way, the dialog is
 * handed to App through setNotifAlert.
 */
package ua.meltevel.androidtvtenettv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import tenet.lib.tv.types.NotifList;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.Dialogs;

public class NotifActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String serv = getIntent().getStringExtra("notif");
		NotifList notif = new Gson().fromJson(serv, NotifList.class);
		// An empty TextView gives the activity a window behind the dialog.
		setContentView(new TextView(this));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The window flags cover older releases; from API 27 setTurnScreenOn is called as well.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setTurnScreenOn(true);
		}
		
		showDialog(this, notif);
	}
	
	static void showDialog(Activity activity, NotifList notif)
	{
		AlertDialog dlg = Dialogs.showNotifReminderDialog(activity, notif);
		App.get().setNotifAlert(dlg);
	}
	
	
	/**
	 * A non-activity context cannot host a dialog. The request is therefore routed through this
	 * activity, and FLAG_ACTIVITY_NEW_TASK is required to start it from such a context.
	 */
	public static void run(Context context, NotifList notifList)
	{
		if(context instanceof Activity) {
			showDialog((Activity)context, notifList);
		}else{
			context.startActivity(
				new Intent(context, NotifActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("notif", new Gson().toJson(notifList))
			);
		}
	}
}
