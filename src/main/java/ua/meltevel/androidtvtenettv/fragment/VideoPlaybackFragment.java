/*
 * Plays one item in a leanback video fragment. The item and its category come from the activity
 * intent's ids, and the item's class chooses a controller. The controller is then given the glue
 * host, the category, the surface and the current item. Pause, resume, overlay, back and key
 * events are passed on to that controller. Video layout events carry the media size, and the
 * surface is sized from it by the controller's VideoMode. Surface callbacks are wrapped so that
 * their exceptions are logged instead of thrown.
 */
package ua.meltevel.androidtvtenettv.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.MediaEventListener;
import tenet.lib.tv.types.BaseCategory;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Cinema;
import tenet.lib.tv.types.CinemaBroadcast;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmInfo;
import tenet.lib.tv.types.Notif;
import tenet.lib.tv.types.PlayerType;
import tenet.lib.tv.types.Radio;
import tenet.lib.tv.types.Song;
import tenet.lib.tv.types.TvCategory;

import ua.meltevel.androidtvtenettv.Analytics;
import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.ExoPlay;
import ua.meltevel.androidtvtenettv.VideoMode;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.controller.BaseController;
import ua.meltevel.androidtvtenettv.controller.CinemaController;
import ua.meltevel.androidtvtenettv.controller.FilmController;
import ua.meltevel.androidtvtenettv.controller.KaraokeSongsController;
import ua.meltevel.androidtvtenettv.controller.RadioController;
import ua.meltevel.androidtvtenettv.controller.TvController;

public class VideoPlaybackFragment extends VideoSupportFragment implements Interfaces, MediaEventListener {

	private Interfaces.IdNamed mItem;
	private BaseCategory mCurCategory;
	private BaseController mController;
	private SurfaceView mSurface;
	private boolean mDestroyed = false;
	private long mPausedTime = 0;
	/**
	 * Last media size from a layout event (event 4), kept so a settings change (event 1024) can
	 * resize the surface again with it.
	 */
	private Integer mMediaWidth = 0;
	private Integer mMediaHeight = 0;

	public VideoPlaybackFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VideoSupportFragmentGlueHost glueHost = new VideoSupportFragmentGlueHost(this);
		getProgressBarManager().disableProgressBar();

		final Activity activity = getActivity();
		Intent i = activity.getIntent();
		mItem = VideoActivity.getItemById(i.getStringExtra("ItemId"));
		if (mItem == null) {
			activity.finish();
			return;
		}

		String catId = i.getStringExtra("CatId");
		if (!TextUtils.isEmpty(catId)) {
			mCurCategory = (BaseCategory) VideoActivity.getItemById(catId);
		}

		final String lastUrl = ExoPlay.getLastUrl();
		// For channels and cinema broadcasts, an existing player may be reused with the last URL;
		// for a cinema broadcast the player is looked up by its Cinema, not by the broadcast.
		if (mItem instanceof Channel) {
			Object player = ExoPlay.getPlayerInstance(mItem);
			mController = new TvController(getActivity());
			if (player != null && lastUrl != null) {
				if (mController.restorePlayer(player, mItem, lastUrl))
					MyLog.log("Reuse player");
			}
		} else if (mItem instanceof FilmInfo) {
			mController = new FilmController(getActivity(), IPTV.getData().mAudioTrackFilter);
		} else if (mItem instanceof Radio) {
			mController = new RadioController(getActivity());
		} else if (mItem instanceof CinemaBroadcast) {
			CinemaBroadcast transl = (CinemaBroadcast) mItem;
			Cinema cinema = IPTV.getData().getCinema(transl);
			mController = new CinemaController(getActivity());
			Object player = ExoPlay.getPlayerInstance(cinema);
			if (player != null && mController.restorePlayer(player, mItem, lastUrl))
				MyLog.log("Reuse player");
		} else if (mItem instanceof Song) {
			mController = new KaraokeSongsController(getActivity());
		} else if (mItem instanceof Film) {
			mController = new FilmController(getActivity());
		} else if (mItem instanceof Notif) {
			// A notification plays its channel, starting at the notified broadcast. The category
			// is replaced by the live TV category with the same id, or else by a new category that
			// holds only that channel.
			Notif notif = (Notif) mItem;
			Channel channel = notif.getChannel();
			TvController tvc = new TvController(getActivity());
			tvc.setInitBroadcast(notif.broadcast);
			mController = tvc;
			mItem = channel;
			BaseCategory srcCategory = mCurCategory;
			mCurCategory = IPTV.getData().getTvCategoryById(srcCategory.id);
			if (mCurCategory == null) {
				mCurCategory = ((TvCategory) new TvCategory().setIdAndName(srcCategory.id, srcCategory.name))
						.addItems(new Channel[]{channel});
			}
		}

		// Runs after the restore attempts above.
		ExoPlay.cancelSavedPlayer();

		// Swaps in the category's own object with the same id, so the item and the category refer
		// to the same instance.
		if (mCurCategory != null && !mCurCategory.isEmpty()) {
			IdNamed it = mCurCategory.getItemById(mItem.getId());
			if (it != null)
				mItem = it;
		}

		if (mController == null) {
			throw new IllegalStateException("Can't create controller for " + mItem.getClass().getSimpleName());
		}
		LISTENERS.registerListener(this);

		mController.setHost(glueHost);
		mController.setCategory(mCurCategory);

		// Calls super directly because this class's own override does nothing; auto-hide is turned
		// off for good.
		super.setControlsOverlayAutoHideEnabled(false);
		hideControlsOverlay(false);

		// mSurface is set in onViewCreated, so on a first create this test fails and onViewCreated
		// hands the surface over instead.
		if (mController != null && mController.getSurface() != null && mSurface != null) {
			mController.setSurface(mSurface);
		}
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}

	public BaseController getController() {
		return mController;
	}

	@Override
	public void onDestroy() {
		LISTENERS.unregisterListener(this);
		super.onDestroy();
		mDestroyed = true;
	}

	/**
	 * Left empty so no caller can turn auto-hide back on after onCreate turns it off.
	 */
	@Override
	public void setControlsOverlayAutoHideEnabled(boolean enabled) {
	}

	@Override
	public void showControlsOverlay(boolean runAnimation) {
		// The visibility is read before super shows the overlay, so onShowController(true) fires
		// only on a change from hidden to shown. waitInactivity runs on every call.
		final boolean visible = isControlsOverlayVisible();
		super.showControlsOverlay(runAnimation);

		mController.waitInactivity();
		if (!visible)
			mController.onShowController(true);
	}

	@Override
	public void hideControlsOverlay(boolean runAnimation) {
		super.hideControlsOverlay(runAnimation);
		mController.onShowController(false);
	}

	@Override
	public void tickle() {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		MyLog.log("onViewCreated");
		mSurface = this.getSurfaceView();
		mSurface.setSecure(false);

		if (mController != null) {
			mController.setSurface(mSurface);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A nonzero pause time tells onResume that it is returning from a pause and not starting
		// for the first time.
		mPausedTime = IPTVData.getCurTime();
		mController.onSystemPause(true);
		if (getController().isPlaying()) 
			getController().pause();
	}

	private boolean restartControllerOnResume() {
		IPTVData data = IPTV.getData();
		if (data == null) return false;
		// Only the VLC player type gets a full restart on resume; if there is no data, the
		// controller only restores playing.
		return IPTV.getData().getPlayerType() == PlayerType.VLC;
	}

	@Override
	public void onResume() {
		super.onResume();
		mController.onSystemPause(false);
		if (mPausedTime > 0) {
			if (restartControllerOnResume() == true && mController.getCurItem() != null) {
				mController.restartPlayer();
			} else {
				if (mController != null)
					mController.onRestorePlaying();
			}
			mPausedTime = 0;
		} else {
			// On first start the controller is set up in a post to the view's queue, after the
			// current pass ends.
			getView().post(this::initController);
		}
	}

	private void initController() {
		mController.initViews((ViewGroup) getView());
		// The cast holds because onCreate creates a FilmController for every FilmInfo.
		if (mItem instanceof FilmInfo) {
			((FilmController) mController).setFilmInfo((FilmInfo) mItem);
		} else {
			mController.setCurItem(mItem);
		}
	}

	private void setPlayerLayoutParams(double width, double height) {

		IdNamed item = mController.getCurItem();

		// A zero width or height is reported as an error, and the surface is shrunk to 0x0 instead
		// of being laid out.
		if (width == 0 || height == 0) {
			if (item instanceof Channel) {
				Channel track = (Channel) item;
				Analytics.eventError(track, "VIDEO_ZERO_SIZE");
			}
			App.get().reportVideoError(item, "Video size: " + width + "x" + height);
			ViewGroup.LayoutParams lp = this.getSurfaceView().getLayoutParams();
			lp.height = 0;
			lp.width = 0;
			this.getSurfaceView().setLayoutParams(lp);
			return;
		}

		VideoMode videoMode = mController.getVideoMode();

		FrameLayout.LayoutParams lp = null;

		FrameLayout parent = (FrameLayout) mSurface.getParent();

		switch (videoMode) {
			case PROPORTIONAL:
			case PROPORTIONAL_NO_MARGINS:
				lp = getProportionalLayoutParams(parent, videoMode, width, height);
				break;
			default:
				lp = getNotProportionalLayoutParams(parent, videoMode, width, height);
				break;
		}

		lp.gravity = Gravity.CENTER;
		MyLog.log("Video size:" + width + "x" + height + " viewSize = " + lp.width + "x" + lp.height);
		mSurface.setLayoutParams(lp);
	}

	FrameLayout.LayoutParams getNotProportionalLayoutParams(FrameLayout parent, VideoMode videoMode, double videoWidth,
			double videoHeight) {

		double ww = parent.getWidth();
		double hh = parent.getHeight();

		final boolean clip = true;
		parent.setClipChildren(clip);

		// The video size is not used here; the surface takes the largest box of the chosen ratio
		// that fits the parent. For example, a 1920x1200 parent with 16:9 gives ww16=120 and
		// hh9≈133.3, so hh becomes 1080 and the result is 1920x1080. Any other mode keeps the full
		// parent size.
		switch (videoMode) {
			case ASPECT_16_9:
				double ww16 = (double) ww / 16;
				double hh9 = (double) hh / 9;
				if (ww16 > hh9)
					ww = hh9 * 16;
				else
					hh = ww16 * 9;
				break;
			case ASPECT_4_3:
				// For example, a 1920x1080 parent with 4:3 gives ww4=480 and hh3=360, so ww
				// becomes 1440 and the result is 1440x1080.
				double ww4 = (double) ww / 4;
				double hh3 = (double) hh / 3;
				if (ww4 > hh3)
					ww = hh3 * 4;
				else
					hh = ww4 * 3;
				break;
		}

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurface.getLayoutParams();
		lp.width = (int) ww;
		lp.height = (int) hh;
		return lp;
	}

	private FrameLayout.LayoutParams getProportionalLayoutParams(FrameLayout parent, VideoMode videoMode, double videoWidth,
			double videoHeight) {
		// PROPORTIONAL clips to the parent, while PROPORTIONAL_NO_MARGINS lets the surface
		// overflow it.
		final boolean clip = videoMode == VideoMode.PROPORTIONAL;
		parent.setClipChildren(clip);

		double ww = parent.getWidth();
		double hh = parent.getHeight();

		double hScale = 1, wScale = 1;
		// While the parent is unmeasured, its size is 0, so both scales stay 1 and the surface
		// gets a 0x0 size.
		if (ww != 0 && hh != 0) {
			double sx = videoWidth / ww;
			double sy = videoHeight / hh;
			// For example, with a 1920x1080 parent and 640x480 video, sx≈0.333 and sy≈0.444.
			// PROPORTIONAL sets wScale=0.75 and gives 1440x1080 inside the parent. NO_MARGINS sets
			// hScale≈1.333 and gives 1920x1440, which overflows the parent vertically.
			boolean clpX = clip ? !(sx > sy) : sx > sy;
			if (clpX)
				wScale = (sx / sy);
			else
				hScale = (sy / sx);
		}

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurface.getLayoutParams();
		lp.width = (int) (ww * wScale);
		lp.height = (int) (hh * hScale);
		return lp;
	}

	public boolean onBackPressed() {
		return mController.onBackPressed();
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		mController.waitInactivity();
		// The controller sees every key first. Only on ACTION_DOWN do the next and previous keys
		// switch items and D-pad keys fall through to onDpadKeycode.
		if (mController.onKeyEvent(event)) {
			return true;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			boolean isDpad = Utils.isDpadEvent(event);
			if (Utils.isKeyNext(event)) {
				return mController.goNextPrevious(true);
			} else if (Utils.isKeyPrevious(event)) {
				return mController.goNextPrevious(false);
			} else if (isDpad == true && mController.onDpadKeycode(event.getKeyCode())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onVideoEvent(int event, Object obj, Object arg1, Object arg2) {
		// 4: new video layout, 1024: media settings changed
		if (event == 4) {
			mMediaWidth = (Integer) arg1;
			mMediaHeight = (Integer) arg2;
			MyLog.log("New video layout " + mMediaWidth + "x" + mMediaHeight);
		}
		// Event 1024 has no size of its own, so it reuses the size saved by the last layout event.
		if (event == 4 || event == 1024)
			setPlayerLayoutParams(mMediaWidth, mMediaHeight);
		if (event == 1024) {
			MyLog.log("Media settings was changed");
		}
	}

	@Override
	public void setSurfaceHolderCallback(SurfaceHolder.Callback callback) {
		// Wraps the callback so that an exception from any surface callback is logged instead of
		// thrown.
		super.setSurfaceHolderCallback(new PatchCallback(callback));
	}

	@Override
	protected void onVideoSizeChanged(int arg0, int arg1) {
		// Surface size is set in onVideoEvent
	}

	
	private static class PatchCallback implements SurfaceHolder.Callback {

		private final SurfaceHolder.Callback cbExist;

		PatchCallback(SurfaceHolder.Callback cb) {
			cbExist = cb;
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A null wrapped callback turns each event into a no-op.
			if (cbExist == null) return;
			try {
				cbExist.surfaceCreated(holder);
			} catch (Throwable e) {
				MyLog.err(e);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (cbExist == null) return;
			try {
				cbExist.surfaceChanged(holder, format, width, height);
			} catch (Throwable e) {
				MyLog.err(e);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (cbExist == null) return;
			try {
				cbExist.surfaceDestroyed(holder);
			} catch (Throwable e) {
				MyLog.err(e);
			}
		}
		
	}
	
	public TextView getTextLine() {
		return this.mController.getTextLine();
	}
}
