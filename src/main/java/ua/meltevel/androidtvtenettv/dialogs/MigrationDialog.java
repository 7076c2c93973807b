/*
 * Shows a side-menu prompt whose content depends on IPTV.getData().migrationNum. Value 2 offers
 * linking the old account or starting a new one, value 3 offers adding this device to an account
 * or previewing channels, and every value gets a remind-later action. All clicks go to
 * onActionClicked, which opens an AuthDlg, a channel preview or the logout flow, or asks the
 * server to postpone. The AuthDlg callbacks then call the server, restart the app on success and
 * show the server's text in this dialog otherwise.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import tenet.lib.base.Err;
import tenet.lib.tv.IPTV;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.card_items.SettingItems;
import ua.meltevel.androidtvtenettv.reelview.ReelChannelsPreview;

public class MigrationDialog extends RightMenuDlg {
    /**
     * Action ids passed to addAction and compared with getClickedId in onActionClicked; they only
     * need to be distinct within this dialog.
     */
    private static final int ID_OLD_ACCOUNT = 1;
    private static final int ID_NEW_ACCOUNT = 2;
    private static final int ID_REMIND_LATER = 3;
    private static final int ID_ADD_TO_ACCOUNT = 4;
    private static final int ID_SEE_CHANNELS_LIST = 5;

    public MigrationDialog(Context context) {
        super(context);

        int migrationNum = IPTV.getData().migrationNum;

        // Any migrationNum other than 2 or 3 leaves the dialog with no title or message set here
        // and only the remind-later action.
        if (migrationNum == 2) {
            setTitle(null);
            setMessage(IPTV.str("migration_text_1"));
            addAction(IPTV.str("migration_text_6"), ID_OLD_ACCOUNT);    //Add old LS
            addAction(IPTV.str("migration_new_ls"), ID_NEW_ACCOUNT);    //Add new LS

            setActionDescription(ID_OLD_ACCOUNT, IPTV.str("migration_text_7"));
            setActionDescription(ID_NEW_ACCOUNT, IPTV.str("migration_text_8"));
        } else if (migrationNum == 3) {
            setTitle(IPTV.str("migration_text_10"));
            setMessage(IPTV.str("migration_text_11") + " " + IPTV.str("migration_text_12"));

            addAction(IPTV.str("add_stb_to_ls"), ID_ADD_TO_ACCOUNT);        //Add new STB to account
            addAction(IPTV.str("tv_channels"), ID_SEE_CHANNELS_LIST);       //See channels list

            // Only the channels action gets a description in this branch; the add-to-account
            // action has none.
            setActionDescription(ID_SEE_CHANNELS_LIST, IPTV.str("migration_text_13") + " " + IPTV.str("migration_text_14"));
        }

        addAction(IPTV.str("remind_me_later"), ID_REMIND_LATER);

        setOnActionClick(this::onActionClicked);
        // The dialog stays open after a click so that setError and the postpone notice can still
        // be shown in it.
        setDismissOnAction(false);
    }

    private void onActionClicked(OnActionClick.Dlg dialog, int which) {
        // Ids travel as long through the Dlg interface; every id used here fits in an int, so the
        // cast loses nothing.
        int clickedId = (int) dialog.getClickedId();
        if (clickedId == ID_OLD_ACCOUNT) {
            // On submit the AuthDlg hands itself to onCreate11TeclinePassword, which uses only its
            // password; the login comes from stored data.
            AuthDlg authDlg = new AuthDlg((FragmentActivity) getActivity()).create(true).setOnSetLoginPassword(this::onCreate11TeclinePassword).setForReplace(true);
            authDlg.setTitle(R.string.register_title);
            authDlg.setActionTitle(OnActionClick.ID_OK, App.str(R.string.register_title));
        } else if (clickedId == ID_ADD_TO_ACCOUNT) {
            new AuthDlg((FragmentActivity) getActivity()).create(true).setOnSetLoginPassword(this::onAddMigrate)
                    .setTitle(IPTV.str("add_stb_to_ls")).setMessage(IPTV.str("migration_text_12"))
                    .setActionTitle(OnActionClick.ID_OK, IPTV.str("add_stb_to_ls"));
        } else if (clickedId == ID_SEE_CHANNELS_LIST) {
            new ReelChannelsPreview(getContext()).showDialog();
        } else if (clickedId == ID_NEW_ACCOUNT) {
            // Starts the logout flow set to begin with registration, using the given text as its
            // confirmation prompt.
            new SettingItems.SettingLogout().setStartFromRegistration(true).setTexts(IPTV.str("dlia_podtverjdenia_reshenia"), "").onClick(getActivity());
        } else if (clickedId == ID_REMIND_LATER || which == OnActionClick.POS_CANCEL) {
            IPTV.get().remindMigrationLater((err, errRes) -> {
                if (err.isOk()) {
                    dismiss();
                } else {
                    // ERR_SOME_DAYS_LEFT is not shown as an error: the server's text replaces the
                    // message and the dialog closes itself after 4000 ms.
                    if (err == Err.ERR_SOME_DAYS_LEFT) {
                        setTitle("");
                        setMessage(errRes);
                        setAutoclose(4000);
                    } else {
                        setError(errRes);
                    }
                }
            });
        }
    }

    /**
     * Sends the login and password typed in the AuthDlg; on success the whole app restarts so the
     * migrated account is loaded.
     */
    private void onAddMigrate(AuthDlg authDlg) {
        IPTV.get().loadMigration(authDlg.mLogin, authDlg.mPassword, new IPTV.OnAuthCompleted() {

            @Override
            public void onAuthCompleted(Err err, String errDesc) {
                if (err.isOk())
                    App.restart();
                else
                    setError(errDesc);
            }
        });
    }

    /**
     * An empty password is rejected locally before any request is made.
     */
    private void onCreate11TeclinePassword(AuthDlg authDlg) {
        String password = authDlg.mPassword;
        if (TextUtils.isEmpty(password)) {
            setError(R.string.err_empty_password);
            return;
        }
        IPTV.get().create11TechLine(IPTV.getData().getLogin(), password, this::onAuthCompleted);
    }

    /**
     * Completion for creating the account: restart on success, otherwise show the server's message
     * in this dialog.
     */
    private void onAuthCompleted(Err err, String errRes) {
        if (err.isOk())
            App.restart();
        else
            setError(errRes);
    }
}
