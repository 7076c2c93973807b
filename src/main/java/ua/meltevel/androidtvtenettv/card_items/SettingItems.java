/*
 * Settings cards for a TV client: each nested class is one card that reads its current value from
 * App.prefs() or IPTV.getData() in getDescription and changes it in onClick. A click may flip a
 * boolean, step through a fixed list of values, open a PIN, alert or side-menu dialog, start an
 * activity, or call the IPTV service with a callback. Card text is read again on each
 * getName/getDescription call, so a click changes what the card shows only once the view asks
 * again; App.refreshCurrentView or App.restart is called in only a few places. SettingsCategory
 * groups these cards into one non-favourite category.
 */
package ua.meltevel.androidtvtenettv.card_items;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.Toast;

import tenet.lib.NetService;
import tenet.lib.base.Err;
import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.Loc;
import tenet.lib.tv.types.BaseCategory;
import tenet.lib.tv.types.PlayerType;
import tenet.lib.tv.types.UdpMode;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.FontSize;
import ua.meltevel.androidtvtenettv.IMainScreen;
import ua.meltevel.androidtvtenettv.Preferences;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.PaymentActivity;
import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;
import ua.meltevel.androidtvtenettv.dialogs.DeviceManagerDlg;
import ua.meltevel.androidtvtenettv.dialogs.PinDialog;
import ua.meltevel.androidtvtenettv.dialogs.RightMenuDlg;
import ua.meltevel.androidtvtenettv.view.LoadAndAuthView;

/**
 * Used as a namespace; nested classes and enums declared in an interface are implicitly public and
 * static, so callers create them with plain new SettingItems.X().
 */
public interface SettingItems
{
    /**
     * Common base for every card here: it gives an id taken from the runtime class and a default
     * icon, and leaves name, description, image and click to subclasses.
     */
    abstract class BaseSettingsItem implements ICardItem
    {

        @Override
        public String getId()
        {
            // The id is the simple class name, so two instances of one class share an id; for
            // example two CloseActivityItem cards with different titles both report
            // "CloseActivityItem".
            return getClass().getSimpleName();
        }

        /**
         * No class in this file overrides this, so every card reports the account drawable here
         * and sets its own picture through getImageUrl instead.
         */
        public int getIconId()
        {
            return R.drawable.ic_account;
        }
    }

    /**
     * Steps the stored preview mode through the Preview enum on each click; the description shows
     * the current mode's name.
     */
    class SettingPreview extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_preview);
        }

        @Override
        public void onClick(Activity activity)
        {
            // The lookup uses Preview.getId, the ordinal as a string, so it matches against the
            // same ids that Preview.values() produces; the result is written straight back to
            // preferences.
            Preview prev = Utils.getNextPreviousItem(true, App.prefs().getPreviewType().getId(), Preview.values(),true);
            App.prefs().setPreviewType(prev);
        }

        @Override
        public CharSequence getName()
        {
            return App.str(R.string.set_preview);
        }

        @Override
        public CharSequence getDescription()
        {
            return App.prefs().getPreviewType().getName();
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.set_preview_volume_info);
        }
    }

    /**
     * Toggles the preview-sound preference. Its title uses the same string resource as
     * SettingPreview, so the two cards differ only in description and icon.
     */
    class SettingPreviewSound extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_volume);
        }

        @Override
        public void onClick(Activity activity)
        {
            // Read, negate and write back; the card's yes/no text follows on the next
            // getDescription call.
            App.prefs().setPreviewSound(!App.prefs().getPreviewSound());
        }

        @Override
        public CharSequence getName()
        {
            return App.str(R.string.set_preview);
        }

        @Override
        public CharSequence getDescription()
        {
            return App.str(App.prefs().getPreviewSound() ? R.string.yes : R.string.no);
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.set_preview_volume_info);
        }
    }

    /**
     * Preview modes with localized names, used by SettingPreview. The id is positional: FULL is
     * "0", NO_SOUND "1", DISABLED "2", so reordering or inserting constants changes the id each
     * mode reports.
     */
    enum Preview implements Interfaces.IdNamed
    {
        FULL(R.string.preview_full),
        NO_SOUND(R.string.preview_no_sound),
        DISABLED(R.string.item_disabled);

        /**
         * String resource id, resolved through App.str each time getName is called, so the name
         * follows the current locale.
         */
        private final int mTextId;

        Preview(int textId)
        {
            mTextId = textId;
        }

        @Override
        public CharSequence getName()
        {
            return App.str(mTextId);
        }

        @Override
        public String getId()
        {
            return String.valueOf(ordinal());
        }
    }

    /**
     * Toggles whether channels are listed even when they need a subscription; the flag lives in
     * IPTV data, not in the app's preferences.
     */
    class SettingUnavaliableChannel extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public CharSequence getName()
        {
            return new Loc("show_ch_trebuut_podpiski", R.string.set_unavaliable_channels);
        }

        @Override
        public CharSequence getDescription()
        {
            return App.str(IPTV.getData().showAllChannels() ? R.string.yes : R.string.no);
        }

        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_unavaliable_channels);
        }

        @Override
        public void onClick(Activity activity)
        {
            IPTV.getData().setShowAllChannels(!IPTV.getData().showAllChannels());
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.info_unavaliable_channels);
        }
    }

    /**
     * Account card: the description shows the personal account value, and a click opens an alert
     * with the account details built by getAboutInfo.
     */
    class SettingsAbout extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public CharSequence getName()
        {
            return App.str(R.string.set_about_account);
        }

        @Override
        public CharSequence getDescription()
        {
            return IPTV.getData().getLS();
        }

        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_account);
        }

        /**
         * Builds the text as "label:   value" pairs, with each value in bold through
         * Utils.addBoldValue and pairs separated by a blank line. Login and account are always
         * added; balance, MAC, city, device IP and remote IP are skipped when null or empty.
         * Example: login "a", account "1", everything else empty gives "\n<login>:   a\n\n<LS>:
         * 1" once the trailing breaks are cut.
         */
        public static CharSequence getAboutInfo()
        {
            // The leading line break stays in the result because the clean-up loop below trims
            // only the end.
            SpannableStringBuilder sb = new SpannableStringBuilder("\n");
            sb.append(App.str(R.string.login)).append(":   ");
            Utils.addBoldValue(sb, IPTV.getData().getLogin());
            sb.append("\n\n");
            sb.append(App.str(R.string.LS)).append(":   ");
            Utils.addBoldValue(sb, IPTV.getData().getLS());
            sb.append("\n\n");
            // The balance is shown with the currency string appended, as "<value> <hrn>".
            String ballance = IPTV.getData().getBallance();
            if (!TextUtils.isEmpty(ballance)) {
                sb.append(App.str(R.string.ballance)).append(":   ");
                Utils.addBoldValue(sb, ballance + " " + App.str(R.string.hrn));
                sb.append("\n\n");
            }

            // The MAC and both IP addresses come from the IPTV service object (IPTV.get()), not
            // from the account data (IPTV.getData()) used for the other fields.
            String mac = IPTV.get().getMacAddr();
            if (!TextUtils.isEmpty(mac)) {
                sb.append(App.str(R.string.mac_addr)).append(":   ");
                Utils.addBoldValue(sb, mac);
                sb.append("\n\n");
            }

            String city = IPTV.getData().getCity();
            if (!TextUtils.isEmpty(city)) {
                sb.append(App.str(R.string.city)).append(":   ");
                Utils.addBoldValue(sb, city);
                sb.append("\n\n");
            }

            String ipAddr = IPTV.get().getIpAddr();
            if (!TextUtils.isEmpty(ipAddr)) {
                sb.append(App.str(R.string.stb_ip)).append(":   ");
                Utils.addBoldValue(sb, ipAddr);
                sb.append("\n\n");
            }

            // The variable is reused for the remote address; the local address was already
            // appended above.
            ipAddr = IPTV.get().getRemoteIp();
            if (!TextUtils.isEmpty(ipAddr)) {
                sb.append(App.str(R.string.remote_ip)).append(":   ");
                Utils.addBoldValue(sb, ipAddr);
                sb.append("\n\n");
            }

            // Drop trailing line breaks
            while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
                sb.delete(sb.length() - 1, sb.length());
            }

            return sb;
        }

        @Override
        public void onClick(Activity activity)
        {
            // The Close button gets an empty listener; AlertDialog dismisses itself on a button
            // press, so nothing more is needed to close it.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.set_about_account)
                    .setIcon(R.drawable.ic_account)
                    .setMessage(getAboutInfo())
                    .setPositiveButton(R.string.close, (dialogInterface, i) -> {
                    })
                    .show();
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.info_about);
        }
    }

    /**
     * Turns parental control on or off after asking for the PIN; the current state is the static
     * IPTV.hasParentalControl, which also picks the description and the lock or unlock icon.
     */
    class SettingParentalControl extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {

        @Override
        public CharSequence getName()
        {
            return App.str(R.string.parental_control_title);
        }

        @Override
        public CharSequence getDescription()
        {
            return App.str(IPTV.hasParentalControl ? R.string.yes : R.string.no);
        }

        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(IPTV.hasParentalControl ? R.drawable.ic_lock : R.drawable.ic_unlock);
        }

        @Override
        public void onClick(Activity activity)
        {
            // The title is chosen from the state at click time: if control is on, the dialog
            // offers to disable it, and the other way round.
            final int title = IPTV.hasParentalControl ? R.string.parental_control_disable : R.string.parental_control_enable;

            new PinDialog(activity)
                    .setTitle(App.str(title))
                    .setListener((ok, pin) ->
                    {
                        if (ok) {
                            // Asks the service for the opposite of the current state, authorised
                            // by the entered PIN. On any error other than Err.OK a long toast
                            // shows the delegate's error text. The view is refreshed in both
                            // cases, so the card reads hasParentalControl again.
                            IPTV.get().setParentalControl(!IPTV.hasParentalControl, pin, ((err, result) ->
                            {
                                if (err != Err.OK)
                                    Toast.makeText(activity, IPTV.getAppDelegate().getErrorText(err), Toast.LENGTH_LONG).show();
                                App.refreshCurrentView(activity);
                            }));
                        }
                    })
                    .show();
        }

        @Override
        public CharSequence getInfo()
        {
            boolean hasParentalControl = IPTV.hasParentalControl;

            return App.str(R.string.info_parental_control);
        }
    }

    /**
     * Changes the PIN in two dialogs: the first collects the old PIN, the second the new one and
     * sends both in one changePinCode request.
     */
    class SettingChangePinCode extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public CharSequence getName()
        {
            return App.str(R.string.change_pin_code);
        }

        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_pin);
        }

        /**
         * Second step. The request starts from the dialog's listener; the dialog closes only on
         * success, and on failure it stays open with an error so another PIN can be tried.
         */
        void showNewPinDialog(Activity activity, String oldPin)
        {
            PinDialog pd = new PinDialog(activity)
                    .setTitle(R.string.change_pin_code)
                    .setMessage(R.string.new_pin_code)
                    .setCheckPinCode(false);

            pd.setListener((ok, pin) -> {
                // The loading state is set before the request and cleared first thing in the
                // callback, whichever way the request ends.
                pd.getPinCodeView().setLoad(true);
                IPTV.get().changePinCode(oldPin, pin, new IPTV.OnAuthCompleted()
                {
                    @Override
                    public void onAuthCompleted(Err error, String result)
                    {
                        pd.getPinCodeView().setLoad(false);
                        if (error == Err.OK) {
                            Toast.makeText(activity, R.string.pin_code_changed, Toast.LENGTH_LONG).show();
                            pd.dismiss();
                        }
                        else {
                            // Every non-OK result, whatever its cause, is shown as a bad PIN code.
                            pd.setError(R.string.err_bad_pincode);
                        }
                    }
                });
            });

            pd.show();
        }

        @Override
        public void onClick(Activity activity)
        {
            // The old PIN is not verified here; it is only passed on to showNewPinDialog and then
            // to changePinCode together with the new one.
            new PinDialog(activity)
                    .setTitle(R.string.change_pin_code)
                    .setMessage(R.string.old_pin_code)
                    .setListener((ok, pin) -> {
                        if (ok) showNewPinDialog(activity, pin);
                    })
                    .show();
        }

        @Override
        public CharSequence getDescription()
        {
            return null;
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.info_change_pin_code);
        }
    }

    /**
     * Logs out after PIN confirmation and restarts the app. The dialog texts and the
     * registration-start flag can be set with the chained setters before the card is shown.
     */
    class SettingLogout extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        /**
         * Null means the default title and message chosen in onClick.
         */
        private String mTitle;
        private String mMessage;
        /**
         * Copied into LoadAndAuthView.START_FROM_REGISTER when logout completes; false unless
         * setStartFromRegistration is called.
         */
        private boolean mStartFromRegister = false;

        public SettingLogout setTexts(String title, String message)
        {
            mTitle = title;
            mMessage = message;
            return this;
        }

        public SettingLogout setStartFromRegistration(boolean start)
        {
            mStartFromRegister = start;
            return this;
        }

        @Override
        public String getName()
        {
            // Phones see the exit string; other devices see the remove-device string.
            return App.str(App.isPhone() ? R.string.exit : R.string.remove_device);
        }

        @Override
        public String getDescription()
        {
            return null;
        }

        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_logout);
        }

        @Override
        public void onClick(Activity activity)
        {
            // Null fields fall back to the same title as getName and to the remove-device-PIN
            // message.
            String title = mTitle == null ? App.str(App.isPhone() ? R.string.exit : R.string.remove_device) : mTitle;
            String message = mMessage == null ? App.str(R.string.remove_device_pin) : mMessage;

            new PinDialog(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setListener((ok, pin) ->
                    {
                        if (ok) {
                            // The callback ignores its result. The static flag is set before
                            // App.restart so that it is already in place when the restart runs.
                            IPTV.get().loadLogout(result -> {
                                LoadAndAuthView.START_FROM_REGISTER = mStartFromRegister;
                                App.restart();
                            });
                        }
                    })
                    .show();
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.info_logout);
        }
    }

    /**
     * Card with a fixed title and description and no image; a click finishes the hosting activity.
     */
    class CloseActivityItem extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        private final CharSequence mTitle;
        private final CharSequence mDecr;

        /**
         * The resource ids are resolved once, here, so these texts keep the language that was
         * active when the card was made.
         */
        public CloseActivityItem(int title, int desc)
        {
            this(App.str(title), App.str(desc));
        }

        public CloseActivityItem(CharSequence title, CharSequence desc)
        {
            mTitle = title;
            mDecr = desc;
        }

        @Override
        public CharSequence getName()
        {
            return mTitle;
        }

        @Override
        public CharSequence getDescription()
        {
            return mDecr;
        }

        @Override
        public String getImageUrl()
        {
            return null;
        }

        @Override
        public void onClick(Activity activity)
        {
            activity.finish();
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.close_by_click);
        }
    }

    /**
     * Toggles the show-channel-numbers preference; the description shows yes or no.
     */
    class SettingShowChannelNumbers extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public String getName()
        {
            return App.str(R.string.show_channel_numbers);
        }

        @Override
        public String getDescription()
        {
            return App.str(App.prefs().getShowChannelNumbers() ? R.string.yes : R.string.no);
        }

        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_channel_numbers);
        }

        @Override
        public void onClick(Activity activity)
        {
            App.prefs().setShowChannelNumbers(!App.prefs().getShowChannelNumbers());
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.info_show_channel_numbers);
        }
    }

    /**
     * Switches the interface language between "ua" and "ru". The code keeps its own copy of the
     * language, sets the app locale, and asks the service to change it; isLangChanged compares the
     * copy with the account data.
     */
    class SettingLanguage extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        /**
         * Snapshot taken at construction and changed by each click; it can differ from
         * IPTV.getData().getLang(), and isLangChanged reports that difference.
         */
        String mLang;

        public SettingLanguage()
        {
            mLang = IPTV.getData().getLang();

        }

        @Override
        public CharSequence getName()
        {
            return App.str(R.string.set_language);
        }

        @Override
        public CharSequence getDescription()
        {
            return App.str(getLangStr(mLang));
        }

        /**
         * Only "ua" maps to the Ukrainian name; any other value, including null, maps to the
         * Russian one, because "ua".equals is called on the literal.
         */
        public static int getLangStr(String lang)
        {
            if ("ua".equals(lang)) {
                return R.string.lang_ua;
            }
            return R.string.lang_ru;
        }

        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_lang);
        }

        @Override
        public void onClick(Activity context)
        {
            // "ua" becomes "ru"; any other value, such as "en" or null, becomes "ua".
            if ("ua".equals(mLang)) {
                mLang = "ru";
            }
            else
            {
                mLang = "ua";
            }

            // The locale is applied right away, before the service answers.
            App.get().setLocale(mLang);

            IPTV.get().loadLangChange(mLang, new IPTV.OnAuthCompleted()
            {
                @Override
                public void onAuthCompleted(Err err, String result)
                {
                    // Runs whatever err is, and notifies only activities that implement
                    // IMainScreen. It passes the field's value at callback time, so two quick
                    // clicks can report the language set by the later click in both callbacks.
                    if (context instanceof IMainScreen)
                        ((IMainScreen) context).onLangChange(mLang);
                }
            });
        }

        public String getLang()
        {
            return mLang;
        }

        public boolean isLangChanged()
        {
            // Requires the account language to be non-null, since equals is called on it.
            return !IPTV.getData().getLang().equals(mLang);
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.info_lang);
        }
    }

    /**
     * Controls whether category "555" content is shown. The description is the inverse of
     * getShowInCategory: true shows the "no" string and false shows "yes".
     */
    class SettingTvShowsCategory extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public CharSequence getName()
        {
            return App.str(R.string.show_films_tv_shows);
        }

        @Override
        public CharSequence getDescription()
        {
            return App.str(IPTV.getData().getShowInCategory("555") ? R.string.no : R.string.yes);
        }

        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_category);
        }

        @Override
        public void onClick(Activity context)
        {
            // Reads the flag from the account data but writes it through the IPTV service object,
            // passing the negated value.
            boolean show = IPTV.getData().getShowInCategory("555");
            IPTV.get().setShowFilmInCat("555", !show);
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.show_tv_shows_in_category_info);
        }
    }

    /**
     * Same mechanism as the card above, for category "475", with the same inverted yes/no text.
     */
    class SettingMegogoCategory extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public CharSequence getName()
        {
            return App.str(R.string.show_films_megogo);
        }

        @Override
        public CharSequence getDescription()
        {
            return App.str(IPTV.getData().getShowInCategory("475") ? R.string.no : R.string.yes);
        }

        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_category);
        }

        @Override
        public void onClick(Activity context)
        {
            boolean show = IPTV.getData().getShowInCategory("475");
            IPTV.get().setShowFilmInCat("475", !show);
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.show_megogo_in_category_info);
        }
    }

    /**
     * Toggles the simplified portal and announces the change to registered listeners.
     */
    class SettingSimplifiedPortal extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_simplified_portal);
        }

        @Override
        public void onClick(Activity activity)
        {
            IPTV.getData().setSimplifiedPortal(!IPTV.getData().isSimplifiedPortal());
            // The value is read back after the setter, so listeners receive what was actually
            // stored.
            App.listeners().simplifiedPortalChange.notifyChange(IPTV.getData().isSimplifiedPortal());
        }

        @Override
        public CharSequence getName()
        {
            return IPTV.str("uproshenniy_portal");
        }

        @Override
        public CharSequence getDescription()
        {
            return App.str(IPTV.getData().isSimplifiedPortal() ? R.string.yes : R.string.no);
        }

        @Override
        public CharSequence getInfo()
        {
            return IPTV.str("nastroiki_dostupa_podskazka3");
        }
    }

    /**
     * Toggles interface padding; the app is restarted so the new value is used from the start.
     */
    class SettingUsePadding extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_use_paddings);
        }

        @Override
        public void onClick(Activity activity)
        {
            // The preference is written before App.restart, so the restarted app sees the new
            // value.
            App.prefs().setUsePadding(!App.prefs().usePadding());
            App.restart();
        }

        @Override
        public CharSequence getName()
        {
            return IPTV.str("usePaddings");
        }

        @Override
        public CharSequence getDescription()
        {
            return App.str(App.prefs().usePadding() ? R.string.yes : R.string.no);
        }

        @Override
        public CharSequence getInfo()
        {
            return IPTV.str("usePaddingsDesc");
        }
    }

    /**
     * Opens the payment screen; the description shows the balance when one is known.
     */
    class SettingPayment extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        /**
         * Passed to PaymentActivity.run; false unless setForceRestart is called.
         */
        private boolean forceRestart = false;

        @Override
        public CharSequence getName()
        {
            return App.str(R.string.payment);
        }

        @Override
        public CharSequence getDescription()
        {
            String ballance = IPTV.getData().getBallance();
            if (!TextUtils.isEmpty(ballance)) {
                // Example: balance "120" gives "<ballance>: 120 <hrn>"; a null or empty balance
                // makes the description null.
                return App.str(R.string.ballance) + ": " + ballance + " " + App.str(R.string.hrn);
            }
            return null;
        }

        public SettingPayment setForceRestart(boolean restart)
        {
            forceRestart = restart;
            return this;
        }

        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_payment_card);
        }

        @Override
        public void onClick(Activity activity)
        {
            PaymentActivity.run(activity, forceRestart);
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.info_payment);
        }
    }

    /**
     * Toggles the fade-tiles preference; the description shows yes or no.
     */
    class SettingFadeTitle extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public CharSequence getName()
        {
            return App.str(R.string.fade_tiles);
        }

        @Override
        public CharSequence getDescription()
        {
            return App.str(App.prefs().getFadeTiles() ? R.string.yes : R.string.no);
        }

        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_dim_tiles);
        }

        @Override
        public void onClick(Activity context)
        {
            App.prefs().setFadeTiles(!App.prefs().getFadeTiles());
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.fade_tiles_description);
        }
    }

    /**
     * Steps the on-screen-display delay through Preferences.OSD_DELAYS, showing the value followed
     * by the seconds unit.
     */
    class SettingOsdDelay extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public CharSequence getName()
        {
            return App.str(R.string.osd_delay);
        }

        @Override
        public CharSequence getDescription()
        {
            return App.prefs().getOsdDelay() + " " + App.str(R.string.sec);
        }

        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_osd_delay);
        }

        @Override
        public void onClick(Activity context)
        {
            int osdDelay = App.prefs().getOsdDelay();

            // Stays -1 when the stored delay is not one of the listed values.
            int index = -1;

            for(int i = 0; i < Preferences.OSD_DELAYS.length; i++)
                if(Preferences.OSD_DELAYS[i] == osdDelay)
                {
                    index = i;
                    break;
                }

            // Step to the next delay, wrapping to the first one
            int newOsdDelay = Preferences.OSD_DELAYS[0];
            // For a three-entry array, index 0 gives entry 1, index 1 gives entry 2, and the last
            // index or -1 (not found) gives entry 0. The array must not be empty, or reading entry
            // 0 throws.
            if(index >= 0 && index < Preferences.OSD_DELAYS.length - 1)
            {
                newOsdDelay = Preferences.OSD_DELAYS[index + 1];
            }

            App.prefs().setOsdDelay(newOsdDelay);
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.osd_delay_desc);
        }
    }

    /**
     * Steps the font size through FontSize.values() and shows the current size's text.
     */
    class SettingFontSize extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public CharSequence getName()
        {
            return App.str(R.string.set_font_size);
        }

        @Override
        public CharSequence getDescription()
        {
            return App.prefs().getFontSize().getText();
        }

        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_font_size);
        }

        @Override
        public void onClick(Activity activity)
        {
            // Finds the current size's position in FontSize.values() and takes the adjacent index
            // from Utils. The result is used directly as an array index, so it must stay between 0
            // and length - 1.
            int next = Utils.getNextPreviousIndex(true, Utils.arrayIndex(FontSize.values(), App.prefs().getFontSize()), FontSize.values().length);
            App.prefs().setFontSize(FontSize.values()[next]);
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.info_font_size);
        }
    }

    /**
     * Category type holding the settings cards; it is never a favourites category.
     */
    class SettingsCategory extends BaseCategory<BaseSettingsItem, SettingsCategory>
    {
        @Override
        public boolean isFavourite()
        {
            return false;
        }
    }

    /**
     * Runs a speed test and shows the result or an error in a side-menu dialog.
     */
    class SettingSpeed extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_speed);
        }

        @Override
        public void onClick(Activity activity)
        {
            IPTV.get().testSpeed(speed ->
            {
                // The result can arrive after the activity has closed; showing a dialog on a
                // finishing or destroyed activity is skipped.
                if (activity.isFinishing() || activity.isDestroyed()) return;

                // A negative speed means the test failed; the generic data-load error text is
                // shown instead of a number.
                if (speed < 0)
                    new RightMenuDlg(activity)
                            .setTitle(IPTV.str("Ошибка"))
                            .setMessage(IPTV.getAppDelegate().getErrorText(Err.ERR_DATA_LOAD))
                            .setDrawable(R.drawable.ic_error)
                            .addCloseIcon()
                            .show();
                else {
                    // Formatted with the default locale to three decimals, for example 94.5
                    // becomes " 94.500 "; some locales use a comma as the decimal separator.
                    String speedText = IPTV.str("your_ethernet_speed") + String.format(" %.3f ", speed) + IPTV.str("mbitsec");
                    new RightMenuDlg(activity)
                            .setTitle(getName())
                            .setMessage(speedText)
                            .setDrawable(R.drawable.ic_speed)
                            .addCloseIcon()
                            .show();
                }
            });
        }

        @Override
        public CharSequence getDescription()
        {
            return null;
        }

        @Override
        public CharSequence getName()
        {
            return IPTV.str("proverka_skorosti");
        }

        @Override
        public CharSequence getInfo()
        {
            // Removes one trailing colon so the label reads as a hint; for example a text "Speed:"
            // becomes "Speed".
            String txt = IPTV.str("your_ethernet_speed");
            if(txt.endsWith(":")) txt = txt.substring(0,txt.length() - 1);
            return txt;
        }
    }

    /**
     * Toggles the auto-close timer: it reads the flag from the account data and writes it through
     * the IPTV service object.
     */
    class SettingAutoClose extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_timer);
        }

        @Override
        public void onClick(Activity activity)
        {
            IPTV.get().setAutocloseTimer(!IPTV.getData().isAutocloseTimer());
        }

        @Override
        public CharSequence getName()
        {
            return IPTV.str("taimer_otkluchenia");
        }

        @Override
        public CharSequence getDescription()
        {
            return App.str(IPTV.getData().isAutocloseTimer() ? R.string.yes : R.string.no);
        }

        @Override
        public CharSequence getInfo()
        {
            return IPTV.str("vihod_v_menu_po_istechenii");
        }
    }

    /**
     * Reloads the IPTV data from the main screen and shows a toast when loading finishes.
     * Activities that are not an IMainScreen ignore the click.
     */
    class SettingRefresh extends BaseSettingsItem
    {
        /**
         * Activity used for the completion toast; it is set only when a reload is started.
         */
        private Activity mActivity;

        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_refresh);
        }

        @Override
        public void onClick(Activity activity)
        {
            if (activity instanceof IMainScreen)
            {
                mActivity = activity;
                // The listener is registered before the reload starts, so a load that finishes
                // during reloadIPTVData is still caught.
                App.listeners().dataLoad.registerTag(this, this::onDataLoaded);
                ((IMainScreen) activity).reloadIPTVData();
            }
        }

        /**
         * Called through the dataLoad listener. The same toast is shown whatever err is, then
         * every listener tagged with this card is removed, so only one reload is reported.
         */
        private void onDataLoaded(Err err)
        {
            if (mActivity != null)
                Toast.makeText(mActivity, App.str(R.string.data_loaded), Toast.LENGTH_SHORT).show();
            App.listeners().unregisterTag(this);
        }

        @Override
        public CharSequence getName()
        {
            return App.str(R.string.update_data);
        }

        @Override
        public CharSequence getDescription()
        {
            return null;
        }
    }

    /**
     * Opens the authorisation screen, but only inside ReelMainActivity; other activities ignore
     * the click.
     */
    class SettingAuthScreen extends BaseSettingsItem
    {
        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_logout);
        }

        @Override
        public void onClick(Activity activity)
        {
            if (activity instanceof ReelMainActivity)
                ((ReelMainActivity) activity).showAuth(false);
        }

        @Override
        public CharSequence getName()
        {
            return App.str(R.string.do_auth);
        }

        @Override
        public CharSequence getDescription()
        {
            return null;
        }
    }

    /**
     * Diagnostic card: shows the router MAC in a dialog, then starts network discovery.
     */
    class SettingTest extends BaseSettingsItem
    {
        @Override
        public CharSequence getName()
        {
            return "Test";
        }

        @Override
        public void onClick(Activity activity)
        {
            new RightMenuDlg(activity)
                    .setTitle("Mac")
                    .setMessage(NetService.getRouterMac())
                    .addCancel()
                    .show();
            // Discovery starts after the dialog is built, so the MAC shown is the value read
            // before discovery runs.
            NetService.get().startDiscover();
        }

        @Override
        public CharSequence getDescription()
        {
            return null;
        }

        @Override
        public String getImageUrl()
        {
            return null;
        }
    }

    /**
     * Steps the player type through PlayerType.values(), matched by the current type's id; the
     * choice is stored in the account data.
     */
    class SettingPlayerType extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public CharSequence getName()
        {
            return App.str(R.string.set_player_type);
        }

        @Override
        public CharSequence getDescription()
        {
            return IPTV.getData().getPlayerType().getName();
        }

        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.lb_ic_play);
        }

        @Override
        public void onClick(Activity activity)
        {
            PlayerType pt = Utils.getNextPreviousItem(true, IPTV.getData().getPlayerType().getId(), PlayerType.values(), true);
            IPTV.getData().setPlayerType(pt);
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.set_player_type_desc);
        }
    }

    /**
     * Steps the UDP delivery mode through UdpMode.values(); a null result from Utils leaves the
     * stored mode unchanged.
     */
    class SettingMulticast extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_multicast);
        }

        @Override
        public void onClick(Activity activity)
        {
            UdpMode umode = Utils.getNextPreviousItem(true, IPTV.getData().getUdpMode().getId(), UdpMode.values(), true);
            if(umode != null)
                IPTV.getData().setUdpMode(umode);
        }

        @Override
        public CharSequence getName()
        {
            return App.str(R.string.set_udp_title);
        }

        @Override
        public CharSequence getDescription()
        {
            UdpMode mode = IPTV.getData().getUdpMode();
            // UDP and HTTP get their own strings; any other mode is shown as automatic.
            return App.str(mode == UdpMode.UDP ? R.string.udp_mode : mode == UdpMode.HTTP ? R.string.http_mode : R.string.automatic);
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.set_udp_info);
        }
    }

    /**
     * Opens the device manager dialog; the card has no description.
     */
    class SettingDeviceManager extends BaseSettingsItem implements ICardItem.ICardItemWithInfo
    {
        @Override
        public String getImageUrl()
        {
            return Util.createImageUrl(R.drawable.ic_devices);
        }

        @Override
        public void onClick(Activity activity)
        {
            new DeviceManagerDlg(activity).show();
        }

        @Override
        public CharSequence getName()
        {
            return IPTV.str("Управление устройствами");
        }

        @Override
        public CharSequence getInfo()
        {
            return App.str(R.string.dev_manager_desc);
        }

        @Override
        public CharSequence getDescription()
        {
            return null;
        }
    }

    /**
     * Toggles whether channel times include seconds. It has no image and does not implement
     * ICardItemWithInfo, so it provides no info text.
     */
    class SettingChannelTimeSeconds extends BaseSettingsItem
    {
        @Override
        public CharSequence getName()
        {
            return App.str(R.string.channel_time_seconds);
        }

        @Override
        public CharSequence getDescription()
        {
            return App.str(App.prefs().getShowChannelTimeSeconds() ? R.string.yes : R.string.no);
        }

        @Override
        public void onClick(Activity activity)
        {
            App.prefs().setShowChannelTimeWithSeconds(!App.prefs().getShowChannelTimeSeconds());
        }

        @Override
        public String getImageUrl()
        {
            return null;
        }
    }
}
