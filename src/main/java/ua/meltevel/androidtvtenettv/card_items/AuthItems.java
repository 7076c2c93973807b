/*
 * Defines the cards of the authorization menu. Each one is a settings card that gives a name, a
 * description, an icon or image URL and a click action. The click action either opens a dialog or
 * starts a library request. A successful flow ends in one of two ways: the item casts the activity
 * to IPTV.OnAuthCompleted and reports Err.OK with an empty message, or it restarts the app through
 * App. The dialog-based items cast the activity to FragmentActivity, and the reporting items also
 * need the activity to implement IPTV.OnAuthCompleted, so any other activity makes the cast throw
 * ClassCastException.
 */
package ua.meltevel.androidtvtenettv.card_items;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import tenet.lib.base.Err;
import tenet.lib.base.MyLog;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.Loc;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;
import ua.meltevel.androidtvtenettv.dialogs.ActivationCodeDlg;
import ua.meltevel.androidtvtenettv.dialogs.AuthDlg;
import ua.meltevel.androidtvtenettv.dialogs.OnActionClick;
import ua.meltevel.androidtvtenettv.dialogs.PhoneEnterDialog;
import ua.meltevel.androidtvtenettv.dialogs.RightMenuDlg;

public interface AuthItems {

    /**
     * Activation-code card. The description reuses the info text, and the image URL wraps the same
     * drawable as the icon in a "res:" string made by ICardItem.Util.
     */
    class AuthByCode extends SettingItems.BaseSettingsItem implements ICardItem.ICardItemWithInfo {

        @Override
        public CharSequence getName() {
            return App.str(R.string.code_activation);
        }

        @Override
        public CharSequence getDescription() {
            return getInfo();
        }

        @Override
        public int getIconId() {
            return R.drawable.ic_auth_code;
        }

        @Override
        public String getImageUrl() {
            return ICardItem.Util.createImageUrl(R.drawable.ic_auth_code);
        }

        @Override
        public CharSequence getInfo() {
            return App.str(R.string.code_activation_info);
        }

        @Override
        public void onClick(Activity activity) {
            // A successful activation restarts the app with a 5000 ms delay rather than reporting
            // to the activity.
            new ActivationCodeDlg(activity).setOnSuccessAuth(()->App.restartDelayed(5000L)).show();
        }
    }

    class AuthLogin extends SettingItems.BaseSettingsItem implements ICardItem {

        @Override
        public CharSequence getName() {
            return new Loc("login_and_password", R.string.auth);
        }

        @Override
        public CharSequence getDescription() {
            return new Loc("login_and_password_desc", R.string.auth_login_desc);
        }

        @Override
        public int getIconId() {
            return R.drawable.ic_auth;
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public void onClick(Activity activity) {
            // The activity must be a FragmentActivity, and it must also implement
            // IPTV.OnAuthCompleted, because the callback casts it when the OK button is clicked.
            new AuthDlg((FragmentActivity) activity).create(false).setOnActionClick((dlgO, which)->{
                // Only a click whose id is ID_OK reports success to the activity. Any other button
                // just closes the flow without touching auth state.
                if (dlgO.getClickedId() == OnActionClick.ID_OK) {
                    ((IPTV.OnAuthCompleted)activity).onAuthCompleted(Err.OK, "");
                }
            });
        }
    }

    class AuthPhone extends SettingItems.BaseSettingsItem implements ICardItem {

        @Override
        public CharSequence getName() {
            return new Loc("phone", R.string.phone);
        }

        @Override
        public CharSequence getDescription() {
            return IPTV.str("phone_desc");
        }

        @Override
        public int getIconId() {
            return R.drawable.ic_phone;
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public void onClick(Activity activity) {
            // The success callback reports Err.OK with an empty message to the activity, which is
            // cast in the same way as in the login card.
            new PhoneEnterDialog((FragmentActivity)activity).create().setOnSuccessEnter(()->((IPTV.OnAuthCompleted)activity).onAuthCompleted(Err.OK, ""));
        }
    }

    class AuthMoveLS extends SettingItems.BaseSettingsItem implements ICardItem.ICardItemWithInfo {

        @Override
        public CharSequence getName() {
            // This card overrides no icon id, so it shows the image URL, and its description is
            // null while its text comes from getInfo.
            return App.str(R.string.move_auth_title);
        }

        @Override
        public String getImageUrl() {
            return ICardItem.Util.createImageUrl(R.drawable.ic_move_auth);
        }

        @Override
        public void onClick(Activity activity) {
            // This uses the same dialog as the login card, but created with true. A click with id
            // ID_OK restarts the app directly instead of reporting to the activity.
            new AuthDlg((FragmentActivity) activity).create(true).setOnActionClick((dlgO, which)->{
                if (dlgO.getClickedId() == OnActionClick.ID_OK) {
                    App.restart();
                }
            });
        }

        @Override
        public CharSequence getInfo() {
            return App.str(R.string.move_auth_info);
        }

        @Override
        public CharSequence getDescription() {
            return null;
        }
    }

    class AuthCodeActivation extends SettingItems.BaseSettingsItem implements ICardItem.ICardItemWithInfo {

        @Override
        public CharSequence getName() {
            return App.str(R.string.set_auth_code);
        }

        @Override
        public CharSequence getDescription() {
            return App.str(R.string.set_auth_code_desc);
        }


        @Override
        public String getImageUrl() {
            return ICardItem.Util.createImageUrl(R.drawable.ic_auth_code);
        }

        @Override
        public void onClick(Activity activity) {
            // The dialog is shown right away with a loading title and message, and it is filled in
            // later when loadActivationCode calls back with the code.
            RightMenuDlg dlg = new RightMenuDlg(activity).setTitle(R.string.loading).setMessage(R.string.auth_code_message).addCloseIcon();
            dlg.show();
            IPTV.get().loadActivationCode((code)->{
                MyLog.log(code);
                // A code counts as valid only when it is non-empty and exactly 6 characters long.
                // For example, "123456" becomes the title at text size 36 in opaque yellow (ARGB
                // 0xffffff00).
                if (!TextUtils.isEmpty(code) && code.length() == 6) {
                    TextView tv = dlg.getTitleView();
                    tv.setTextSize(36);
                    tv.setTextColor(0xffffff00);

                    dlg.setTitle(code);
                } else {
                    // In the failure branch the title goes back to the card name and the message
                    // is cleared, so that only the error stays visible.
                    dlg.setTitle(R.string.set_auth_code);
                    dlg.setMessage("");

                    // "0" is shown as the device-limit error. Any other bad value, such as null,
                    // an empty string or "12345", is shown as the generic data error.
                    if ("0".equals(code)) {
                        dlg.setError(R.string.err_devices_max_count);
                    } else {
                        dlg.setError(R.string.err_data_exception);
                    }
                }
            });

        }

        @Override
        public CharSequence getInfo() {
            return App.str(R.string.set_auth_code_desc);
        }
    }

    class AuthRegister extends SettingItems.BaseSettingsItem implements ICardItem {

        @Override
        public CharSequence getName() {
            return App.str(R.string.register_title);
        }

        @Override
        public CharSequence getDescription() {
            return App.str(R.string.register_desc);
        }

        @Override
        public int getIconId() {
            return R.drawable.ic_register;
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public void onClick(Activity activity) {
            new PhoneEnterDialog((FragmentActivity) activity).create().setOnActionClick((d, w)->{
                if (d.getClickedId() == OnActionClick.ID_OK) {
                    // The static restart timeout on ReelMainActivity is set to 5000 ms before the
                    // completion callback runs, so the value is already in place if the activity
                    // reads it during that call.
                    ReelMainActivity.RESTART_TIMEOUT = 5000L;
                    ((IPTV.OnAuthCompleted)activity).onAuthCompleted(Err.OK, "");
                }
            });

        }
    }

    class AuthTry extends SettingItems.BaseSettingsItem implements ICardItem {

        @Override
        public CharSequence getName() {
            return App.str(R.string.buttonTry);
        }

        @Override
        public CharSequence getDescription() {
            return App.str(R.string.buttonTry_description);
        }

        @Override
        public int getIconId() {
            return R.drawable.ic_try;
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public void onClick(Activity activity) {
            // The explicit check replaces a plain ClassCastException with an IllegalStateException
            // that names the activity class. The activity itself is then passed to loadAuthTry as
            // its completion callback.
            if (activity instanceof IPTV.OnAuthCompleted) {
                IPTV.get().loadAuthTry((IPTV.OnAuthCompleted) activity);
            } else {
                throw new IllegalStateException(activity.getClass().getSimpleName() + " must implement IPTV.OnAuthCompleted");
            }
        }
    }
}
