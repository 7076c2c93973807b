/*
 * Base for the app's screens. After creation it binds a scrolling text line if the subclass
 * supplies one. Each time the activity resumes, it makes itself the only receiver of server
 * messages and shows the shared overlay web view over the subclass's chosen view. A server message
 * either starts a login check, which can force a restart when another device has logged in, or
 * shows an alert dialog, optionally offering a subscription. Subclasses customise the screen
 * through getTextLine, getViewForWebView and onLongBackPressed, which return null or false here.
 */
package ua.meltevel.androidtvtenettv.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.TvServerMessenger;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.dialogs.HtmlDlg;
import ua.meltevel.androidtvtenettv.dialogs.RightMenuDlg;
import ua.meltevel.androidtvtenettv.dialogs.SubscriptionsDialog;
import ua.meltevel.androidtvtenettv.view.OverScreenWebView;

public abstract class BaseActivity extends FragmentActivity
{
	
	static final String URL_SERV = "http://iptvstat.provider.example:9898/login?tvalid=[ID]";
	private Listeners.OnValueChanged<String> mTextLineListener;
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after the subclass's onCreate, so views and fragments that getTextLine
		// reads already exist.
		initTextLine();
		
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops every listener registered with this activity as its tag, in both listener sets.
		App.listeners().unregisterTag(this);
		App.listeners().serverMessages.unregisterTag(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Clearing all registrations first means only the most recently resumed activity handles
		// server messages.
		App.listeners().serverMessages.unregisterAll();
		App.listeners().serverMessages.registerTag(this, this::onServerMessage);
		OverScreenWebView.current.show(getViewForWebView());
	}
	
	private void onTextLineChanged(String value)
	{
		TextView tv = getTextLine();
		if(tv == null)
			return;

		// Empty text hides the line and restores end-ellipsis.
		final boolean EMPTY = TextUtils.isEmpty(value);
		
		tv.setText(value);
		tv.setVisibility(EMPTY ? View.GONE : View.VISIBLE);
		if(!EMPTY) {
			// After 2000 ms the text starts an endless marquee (a limit of -1 means repeat
			// forever). Marquee only scrolls while the view is selected.
			tv.postDelayed(() -> {
				tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				tv.setMarqueeRepeatLimit(-1);
				tv.setSelected(true);
			}, 2000);
		}else{
			tv.setEllipsize(TextUtils.TruncateAt.END);
		}
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		// A long back press is handled by the onLongBackPressed hook. The base returns false,
		// which leaves the event unconsumed.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			return onLongBackPressed();
		
		return super.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public void onBackPressed()
	{
		MyLog.log("On back");
		super.onBackPressed();
	}
	
	public void initTextLine(){
		if(getTextLine() == null)
			return;
		
		// The immediate call shows the current text without waiting for the next change.
		IPTV.getNotifManager().listenersTextLine.registerTag(this, this::onTextLineChanged);
		onTextLineChanged(IPTV.get().getTextLine());
	}
	
	void onServerMessage(TvServerMessenger.Msg message){
		if(message.type == TvServerMessenger.MsgType.IS_SET_LOGIN) {
			checkIsSetLogin();
		}else if(message.type == TvServerMessenger.MsgType.ALERT){
			// Alerts flagged as seven-second messages close after 7000 ms; others pass 0.
			RightMenuDlg dlg = new HtmlDlg(this)
				.setBackgroundImage(0)
				.setTitle(message.getName())
				.setMessage(message.text).setAutoclose(message.isSevenSecondMessage() ? 7000 : 0);
			
			if(message.isSubscribe()) {
				dlg.addIconAction(R.drawable.ic_subscribe, R.string.activate_subsscribe)
					.addCancelIcon()
					.setOnActionClick((dlg1, which) -> {
						// Only action index 0 opens the subscription dialog; any other index does
						// nothing here.
						if(which != 0)
							return;
						new SubscriptionsDialog(this)
							.forRadius(message.getSubscribeRadius(), R.string.activate_subsscribe)
							.setSubscribeListener(subscription -> {
								// After a subscription is made, the app restarts after 10000 ms.
								App.restartDelayed(10000);
							})
							.show();
					});
			}else{
				dlg.addCloseIcon();
			}
			
			dlg.show();
		}
	}
	
	private void checkIsSetLogin(){
		IPTV.get().loadCheckIsSetLogin(str -> {
			// Only a reply that, once trimmed, starts with "0:500:" triggers the other-device
			// dialog. A null reply or any other reply is ignored.
			if(str != null && str.trim().startsWith("0:500:")){
				onLoginOtherDevice();
			}
		});
	}
	
	void onLoginOtherDevice()
	{
		// The dialog's single action restarts the app whichever index is clicked.
		new RightMenuDlg(this).setTitle(R.string.auth_title).setMessage(IPTV.str("second_device"))
			.addAction(R.string.exit)
			.setOnActionClick((dlg1, which) -> {
				App.restart();
			}).show();
	}
	
	/**
	 * Hook: subclasses return the view that shows server text-line messages; null disables it.
	 */
	TextView getTextLine(){
		return null;
	}
	
	public View getViewForWebView()
	{
		return null;
	}
	
	protected boolean onLongBackPressed()
	{
		return false;
	}
}
