/*
 * Full-screen player hosting VideoPlaybackFragment. The item and category to play travel through a
 * static map, not inside the Intent. run stores them under string keys and puts the keys in
 * extras, and onDestroy removes them. Every key event restarts the long-play timer when autoclose
 * is on, and touches reset inactivity. Keys then go to channel-number input (TV only), then the
 * fragment, then the default handling. An end-of-authorisation notification forces the screen to
 * exit.
 */
package ua.meltevel.androidtvtenettv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.PlayerUtils;
import tenet.lib.tv.types.BaseCategory;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Notif;
import tenet.lib.tv.types.NotifCategory;
import tenet.lib.tv.types.TvCategory;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.card_items.BaseCatItem;
import ua.meltevel.androidtvtenettv.controller.BaseController;
import ua.meltevel.androidtvtenettv.controller.TvController;
import ua.meltevel.androidtvtenettv.dialogs.ChannelNumInputDlg;
import ua.meltevel.androidtvtenettv.dialogs.NumInput;
import ua.meltevel.androidtvtenettv.fragment.VideoPlaybackFragment;

public class VideoActivity extends BaseActivity
{
	VideoPlaybackFragment mFragment;
	public static final int REQUEST_CODE_PERMISSIONS = 15;
	/**
	 * Keys have the form "<class simple name>_<id>". Launching the same item twice reuses one key,
	 * and the first activity destroyed removes it for both.
	 */
	private static HashMap<String, Interfaces.IdNamed> RUN_ITEMS = new HashMap<>();
	NumInput mNumInput = new NumInput();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Passing null skips restoring saved state, including fragments.
		super.onCreate(null);
		PlayerUtils.setSystemUi(true, getWindow(), false);
		// Without loaded data the screen closes at once.
		if(IPTV.getData() == null){
			finish();
			return;
		}
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_video);
		mFragment = (VideoPlaybackFragment) getSupportFragmentManager().findFragmentById(R.id.video_fragment);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// This end-of-authorisation listener is unregistered in onDestroy.
		IPTV.getNotifManager().listenersEndAuth.registerTag(this, this::onEndTry);
	}
	
	private void onEndTry()
	{
		doBack(true);
	}
	
	@Override
	public View getViewForWebView()
	{
		// Called from BaseActivity.onResume, which relies on mFragment being set.
		return mFragment.getController().mUnderVideoView;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		PlayerUtils.setSystemUi(true, getWindow(), false);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		PlayerUtils.setSystemUi(true, getWindow(), false);
	}
	
	public static Interfaces.IdNamed getItemById(String id){
		return RUN_ITEMS.get(id);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		IPTV.getNotifManager().listenersEndAuth.unregisterTag(this);
		Intent intent = getIntent();
		
		// Null when the activity was started without run, in which case there is nothing to
		// remove.
		String[] keys = intent.getStringArrayExtra("ItemIds");
		if(keys == null)
			return;
		
		for(String key : keys){
			RUN_ITEMS.remove(key);
		}
	}
	
	@Override
	TextView getTextLine(){
		return mFragment.getTextLine();
	}
	
	public static void run(Context context, Interfaces.IdNamed item, BaseCategory category)
	{
		
		Intent intent = new Intent(context, VideoActivity.class);
		
		// For example, a Channel with id 5 gets the key "Channel_5".
		String itemId = item.getClass().getSimpleName() + "_" + item.getId();
		RUN_ITEMS.put(itemId, item);
		ArrayList<String> ids = new ArrayList<>();
		
		intent.putExtra("ItemId", itemId);
		ids.add(itemId);
		
		if(category != null){
			String catId = category.getClass().getSimpleName() + "_" + category.getId();
			RUN_ITEMS.put(catId, category);
			intent.putExtra("CatId", catId);
			ids.add(catId);
		}
		
		intent.putExtra("ItemIds", ids.toArray(new String[ids.size()]));
		
		if(!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(intent);
	}
	
	public static void runTv(Context context, Broadcast broadcast, Channel channel, String startCatId)
	{
		// Falls back to the category with id "a" when startCatId is empty or unknown, or when its
		// category does not contain the channel.
		TvCategory startCat = IPTV.getData().getTvCategoryById("a");
		TvCategory iniCat = TextUtils.isEmpty(startCatId) ? startCat : IPTV.getData().getTvCategoryById(startCatId);
		if(iniCat == null || !iniCat.has(channel))
			iniCat = startCat;
		
		// A broadcast is wrapped as a Notif bound to the channel. Its category is a NotifCategory
		// copying the chosen category's id and name.
		if(broadcast == null)
			run(context, channel, iniCat);
		else
			run(context, new Notif(broadcast).setChannel(channel), (NotifCategory)new NotifCategory().setIdAndName(iniCat.getId(), iniCat.getName()));
	}
	
	public static void run(Context context, BaseCatItem item){
		run(context, item.getItem(), item.getCategory());
	}
	
	@Override
	public void onBackPressed()
	{
		doBack(false);
	}
	
	/**
	 * The fragment may consume the back press unless forceExit is set, which always reaches the
	 * default handling.
	 */
	private void doBack(boolean forceExit){
		if(mFragment.onBackPressed() && !forceExit)
			return;
		
		try {
			super.onBackPressed();
		}catch (Throwable err){
			// Any throwable from the default back handling is logged and not rethrown.
			MyLog.err(err);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The long-play timer restarts on resume and on every key event while autoclose is
		// enabled.
		if(IPTV.getData() != null && IPTV.getData().isAutocloseTimer()){
			BaseController controller = mFragment.getController();
			controller.getHandler().waitLongPlayTimer();
		}
		// The activity is registered as notification context only while in the foreground; onPause
		// removes it.
		App.get().setNotificationContext(this);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if(mFragment != null && mFragment.getController() != null)
			mFragment.getController().waitInactivity();
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		BaseController controller = mFragment.getController();
		
		if(IPTV.getData() != null && IPTV.getData().isAutocloseTimer()){
			controller.getHandler().waitLongPlayTimer();
		}
		
		// Digit input applies only to TV playback. A key it consumes never reaches the fragment.
		// The fragment's root view is cast to FrameLayout for the input overlay.
		if(controller instanceof TvController && mNumInput.processKey(event, this, (FrameLayout) mFragment.getView())){
			return true;
		}
		
		if(mFragment.dispatchKeyEvent(event))
			return true;
		
		return super.dispatchKeyEvent(event);
	}
	
	public VideoPlaybackFragment getPlaybackFragment()
	{
		return mFragment;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		App.get().removeNotificationContext(this);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 15 is forwarded to the controller.
		if(requestCode == REQUEST_CODE_PERMISSIONS){
			mFragment.getController().onPermissionsResult();
		}
	}
	
	@Override
	protected boolean onLongBackPressed()
	{
		// A long back press opens channel-number entry and consumes the event.
		new ChannelNumInputDlg(this).show();
		return true;
	}
	
	@Override
	void onLoginOtherDevice()
	{
		super.onLoginOtherDevice();
		// Playback is paused as well once the other-device dialog is shown.
		if(mFragment.getController() != null)
			mFragment.getController().pause();
	}
}
