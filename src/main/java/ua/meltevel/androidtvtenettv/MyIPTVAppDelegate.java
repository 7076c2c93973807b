/*
 * Supplies the IPTV library with this app's settings and text: the server address, the agent and
 * package names, the notification lead time, and localised error and section names. Most answers
 * depend on App flags read at call time: the debug flag picks the server address, and the phone
 * and inext flags pick the agent and package name. Errors become text in two steps: getErrorText
 * first resolves a few codes through IPTV string keys, and only the remaining ones go through
 * getErrorStrId to an app string resource.
 */
package ua.meltevel.androidtvtenettv;

import java.util.concurrent.TimeUnit;

import tenet.lib.base.Err;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVAppDelegate;
import tenet.lib.tv.types.NotifList;
import tenet.lib.tv.types.UserMessage;

public class MyIPTVAppDelegate implements IPTVAppDelegate, Const
{
    @Override
    public String getBaseUrl() {
        return App.isDebug() ? "http://tv.provider.example/iptv/all22/ajax.php?" : "http://tv.provider.example/iptv/all11/ajax.php?";
    }

    @Override
    public String getAgent() {
        // The phone check wins over the inext check, so a phone build reports phone even when
        // inext is also set.
        if (App.isPhone())
            return "phone";
        else
            return App.isInext() ? "AndroidTV_inext" : "AndroidTV";
    }

    @Override
    public long getNotificationTimeBeforeBroadcast() {
        // Notifications are due one minute, 60000 ms, before a broadcast starts.
        return TimeUnit.MINUTES.toMillis(1);
    }

    @Override
    public void showNotification(NotifList list) {
        App.get().showNotification(list);
    }

    @Override
    public String getAppPackage() {
        String ret = App.get().getPackageName();
        // The inext variant reports the real package name with .inext appended, e.g. a package p
        // becomes p.inext.
        return App.isInext() ? (ret + ".inext") : ret;
    }

    private int getErrorStrId(Err err)
    {
        int strId;

        switch (err) {
            case OK:
                // OK maps to 0, meaning no string resource.
                strId = 0;
                break;
            case ERR_REG_CODE_NOT_VALID:
                strId = R.string.err_reg_code_not_valid;
                break;
            case ERR_ACCOUNT_BLOCKED:
                strId = R.string.err_account_blocked;
                break;
            case ERR_ACCOUNT_ALREADY_USED:
                strId = R.string.err_test_account_already_used;
                break;
            case ERR_DEVICES_MAX_COUNT:
                strId = R.string.err_devices_max_count;
                break;
            case ERR_TV_FOR_LEGAL_PERSON:
                strId = R.string.err_tv_for_legal_person;
                break;
            case ERR_NOT_AVALIABLE:
                strId = R.string.err_not_avaliable;
                break;
            case ERR_REPLACE_NOT_AVALIABLE:
                strId = R.string.err_replace_not_avaliable;
                break;
            case ERR_DEVICE_ARENDED:
                strId = R.string.err_device_in_arenda;
                break;
            case ERR_DEVICE_IN_USE:
                strId = R.string.err_device_already_in_account;
                break;
            case ERR_BAD_MAC_ADDR:
                strId = R.string.err_bad_mac_addr;
                break;
            case ERR_NO_AUTH:
                strId = R.string.err_bad_auth;
                break;
            case ERR_BAD_PIN_CODE:
                strId = R.string.err_bad_pincode;
                break;
            case ERR_CANT_SUBSCRIBE:
                strId = R.string.err_cant_subscribe;
                break;
            case ERR_CANT_UNSUBSCRIBE:
                strId = R.string.err_cant_unsubscribe;
                break;
            case ERR_NO_TENET_NETWORK:
                strId = R.string.err_no_tenet_network;
                break;
            default:
                // Any code not listed above falls back to the no-connection message.
                strId = R.string.err_no_connection;
                break;
        }

        return strId;
    }

    @Override
    public String getErrorText(Err err) {
        // These six codes take their text from IPTV.str keys and never reach getErrorStrId; all
        // other codes yield an empty string when isOk is true, otherwise the mapped resource
        // string.
        if (err == Err.ERR_REPLACE)
            return IPTV.str("Произошла ошибка переноса устройства.");
        else
        if (err == Err.ERR_BAD_SMS_CODE)
            return IPTV.str("wrong_code");
        else
        if (err == Err.ERR_MAX_SMS_RETRIES)
            return IPTV.str("max_try_limit");
        else
        if (err == Err.ERR_SOME_DAYS_LEFT)
            return IPTV.str("u_vas_est_n_dney");
        else
        if (err == Err.ERR_DELETE_WITH_NEGATIVE_BALLANCE)
            return IPTV.str("ustroistvo_udaleno_error4");
        else
        if (err == Err.ERR_LOGIN_NOT_FOUND)
            return IPTV.str("ne_verniy_login_parol");
        else
            return err.isOk() ? "" : App.str(getErrorStrId(err));
    }

    @Override
    public boolean hasParentalControl() {
        return IPTV.hasParentalControl;
    }

    @Override
    public String getRazdelName(UserMessage.Type type) {
        // Switching on a null type throws NullPointerException; types not listed here fall through
        // to the NOT_FOUND string.
        switch (type)
        {
            case TV:
                return App.str(R.string.razdel_tv);
            case TV_BROADCAST:
                return App.str(R.string.razdel_tv_timeshift);
            case FILM:
                return App.str(R.string.razdel_film);
            case RADIO:
                return App.str(R.string.radio);
            case CINEMA:
                return App.str(R.string.cinemas);
            case KARAOKE:
                return App.str(R.string.karaoke);
        }

        return "NOT_FOUND";
    }

    @Override
    public String getPhoneLogin() {
        return App.prefs().getLogin();
    }

}
