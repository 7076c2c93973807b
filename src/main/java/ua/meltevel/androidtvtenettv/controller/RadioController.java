/*
 * Plays radio stations through the shared base player controller, with pausing and the seek bar
 * turned off. A RadioView is added to the player container and gets this controller as its media
 * only once the RECORD_AUDIO permission is granted, either right away in setCurItem or later in
 * onPermissionsResult. The video-mode action is given a settings icon and opens the RadioView
 * settings panel. While that panel is shown, back and D-pad keys go to it before the base
 * controller.
 */
package ua.meltevel.androidtvtenettv.controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Radio;
import tenet.lib.tv.types.RadioCategory;
import tenet.lib.tv.types.UserMessage;

import ua.meltevel.androidtvtenettv.Analytics;
import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.card_items.BaseCatItem;
import ua.meltevel.androidtvtenettv.card_items.RadioCardItem;
import ua.meltevel.androidtvtenettv.view.FilmSeekBar;
import ua.meltevel.androidtvtenettv.view.RadioView;

public class RadioController extends BaseController<FilmSeekBar, Radio, RadioCategory> {
  /**
   * Created in initViews, so setCurItem, onBackPressed, onClickVideoMode and onDetachedFromHost
   * expect initViews to have run first; only onDpadKeycode and onShowController check it for null.
   */
  RadioView mRadioView;

  public RadioController(FragmentActivity activity) {
    super(activity);
    setCanPause(false);
    // The inherited video-mode action gets a settings icon because onClickVideoMode is overridden
    // to open the radio settings panel.
    mActionVideoMode.setIcon(App.res().getDrawable(R.drawable.ic_settings));
  }

  @Override
  public void initViews(ViewGroup container) {
    super.initViews(container);
    // Inserted at index 1, right after the container's first child, rather than appended at the
    // end.
    container.addView(mRadioView = new RadioView(getContext()), 1);
  }

  @Override
  protected void onError() {
    super.onError();
    // The failing station is reported to analytics only when there is a current item to report.
    if (mCurItem != null)
      Analytics.eventRadio(mCurItem);
  }

  @Override
  public void setCurItem(Radio item) {
    super.setCurItem(item);
    Analytics.eventRadio(item);

    // Without the permission, the RadioView is not given the media yet; the request result comes
    // back through onPermissionsResult, which attaches it. Playback below starts either way.
    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECORD_AUDIO}, 15);
    } else {
      mRadioView.setMedia(this);
    }
    // Listeners are told about the station change only when a category is known.
    if (mCategory != null)
      App.listeners().notifyCurRadioChange(item, mCategory);

    // The item must be non-null here, since its URL is read to start playback after the base state
    // and views are updated.
    setUrl(item.getUrl());
  }

  @Override
  public void onPermissionsResult() {
    super.onPermissionsResult();
    // Checked again because the user may have declined; on denial the radio still plays, but
    // RadioView never gets the media.
    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      mRadioView.setMedia(this);
    }
  }

  @Override
  protected void onDetachedFromHost() {
    super.onDetachedFromHost();
    mRadioView.release();
  }

  @Override
  protected boolean isItemInFavourite(Radio item) {
    // A station counts as a favourite when the favourite radio category holds an item with the
    // same id.
    return IPTV.getData().getFavRadioCategory().getItemById(item.getId()) != null;
  }

  @Override
  protected JSONObject createStatObject() throws JSONException {
    JSONObject o = super.createStatObject();
    // Adds the "radio" marker to the statistics object the base class builds.
    o = insertStatInfo(o, "radio", null);
    return o;
  }

  @Override
  protected BaseCatItem createCardItem(Radio item) {
    return new RadioCardItem(item, mCategory);
  }

  @Override
  public boolean onBackPressed() {
    // An open settings panel takes the back press: it is closed and the event is consumed, so back
    // does not also leave the player.
    if (mRadioView.isSettingsShown()) {
      mRadioView.hideSettings();
      return true;
    }
    return super.onBackPressed();
  }

  @Override
  public void onClickVideoMode() {
    // The controls overlay is hidden before the settings panel is shown.
    getHost().hideControlsOverlay(false);
    mRadioView.showSettings(mActivity);
  }


  @Override
  public boolean onDpadKeycode(int keycode) {
    if(mRadioView != null && mRadioView.isSettingsShown()){
      // While settings are open, every D-pad code is routed to the panel, and its return value
      // decides whether the key is consumed.
      return mRadioView.onDpadEvent(keycode);
    }
    return super.onDpadKeycode(keycode);
  }

  @Override
  protected UserMessage.Type getUserMessageType() {
    return UserMessage.Type.RADIO;
  }

  @Override
  public boolean canUseSeekBar() {
    return false;
  }

  @Override
  protected FilmSeekBar createSeekBar(Context context) {
    // No seek bar is made for radio, which matches canUseSeekBar returning false.
    return null;
  }

  @Override
  public void onUserSeekBarChanged(int newpos) {

  }

  @Override
  public void onShowController(boolean show) {
    super.onShowController(show);
    if(mRadioView != null){
      // Passes the overlay visibility on so the radio view can react when the controls show or
      // hide.
      mRadioView.onShowController(show);
    }
  }
}
