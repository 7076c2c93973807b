/*
 * Small bottom-right bar holding a cast route button, which also supplies media details for
 * Chromecast casting. It reads the URL, title, subtitle and image from the BaseController given in
 * setController, so setController has to be called before attach. attach registers the panel with
 * Chromecast, wires up the route button and adds the panel to a parent. If a cast session is
 * already connected and a URL exists, attach also starts remote playback at once. Player URL
 * changes and play/pause events are passed to the cast session only while it is connected.
 */
package ua.meltevel.androidtvtenettv.phoneview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.mediarouter.app.MediaRouteButton;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.Chromecast;
import ua.meltevel.androidtvtenettv.controller.BaseController;

public class PhonePlayerExtraPanel extends LinearLayout implements Chromecast.IRemoteMedia {

	private final MediaRouteButton mMediaRouteButton;

	public PhonePlayerExtraPanel(Context context) {
		this(context, null);
	}


	public PhonePlayerExtraPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// Right-aligned, with 20dp right and 40dp bottom padding, so the button sits clear of the
		// parent's bottom-right edge.
		setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		setPadding(0, 0, Utils.dpToPx(20), Utils.dpToPx(40));

		mMediaRouteButton = new MediaRouteButton(context);
		addView(mMediaRouteButton);
		Listeners.createViewListeners(this)
				.register(App.listeners().playerUrlChange, (Listeners.OnValueChanged<String>) this::onPlayerUrlChange)
				.register(App.listeners().playerPlayPause, (Listeners.OnValueChanged<Boolean>) this::onPlayerPlayPause);
	}


	private void onPlayerPlayPause(Boolean aBoolean) {
		if (Chromecast.get().isConnected()) {
			Chromecast.get().playPause();
		}
	}

	private void onPlayerUrlChange(String url) {
		if (Chromecast.get().isConnected()) {
			Chromecast.get().playRemote();
		}
	}


	private BaseController mController;

	public PhonePlayerExtraPanel setController(BaseController controller) {
		mController = controller;
		return this;
	}

	public PhonePlayerExtraPanel attach(FrameLayout parent) {
		Chromecast.get().setRemoteMedia(this);
		Chromecast.get().setupMediaButton(mMediaRouteButton);

		parent.addView(this);

		// Both checks must pass: playRemote runs only when there is a URL to play and a session to
		// play it on.
		if (!TextUtils.isEmpty(getRemoteUrl()) && Chromecast.get().isConnected())
			Chromecast.get().playRemote();

		return this;
	}

	@Override
	public String getRemoteUrl() {
		return mController.getUrl();
	}

	@Override
	public String getRemoteTitle() {
		return mController.getTitle().toString();
	}

	@Override
	public String getRemoteSubtitle() {
		CharSequence subTitle = mController.getCurItemSubtitle();
		// A missing subtitle is sent as an empty string, not null.
		return subTitle == null ? "" : subTitle.toString();
	}

	@Override
	public String getRemoteImageUrl() {
		Interfaces.IdNamed item = mController.getCurItem();
		// With no current item there is no image URL.
		return item == null ? null : IPTV.getItemImageUrl(item);
	}

	/**
	 * Always 0: the panel tracks neither playback length nor position for the cast receiver.
	 */
	@Override
	public long getRemoteDuration() {
		return 0;
	}

	@Override
	public long getRemotePositionMs() {
		return 0;
	}
}
