/*
 * Shows a parental-control menu for a channel or cinema item with three unlock actions and a
 * cancel entry, and applies the chosen action only after the PIN is confirmed in a PinDialog.
 * create must run first: it stores the item and the PIN prompt, builds the actions and shows the
 * menu. When the PIN is accepted, onPinChecked either stores an unlock deadline in preferences or
 * asks the server to turn parental control off for the item. It then dismisses the menu and passes
 * the clicked position to the listener.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.app.Activity;

import tenet.lib.base.Interfaces;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Cinema;
import tenet.lib.tv.types.IPTVInterfaces;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class PinCodeParentalDlg extends RightMenuDlg {
    /**
     * getClickedPos() is compared against these two values in onPinChecked; any other accepted
     * position only dismisses and notifies.
     */
    public final static int POS_DISABLE_PARENTAL_HOUR = 1;
    public final static int POS_DISABLE_PARENTAL_CONTROL = 2;
    Interfaces.IdNamed mItem;
    private String mPinDialogMessage;
    private String mPinCode;

    public PinCodeParentalDlg(Activity activity) {
        super(activity);
    }

    public PinCodeParentalDlg create(Interfaces.IdNamed item, String message, OnActionClick listener) {
        mItem = item;
        mPinDialogMessage = message;
        // Cinema items get the cinema wording for the third action; every other item type gets the
        // channel wording.
        int actionDisable;
        if (item instanceof Cinema)
            actionDisable = R.string.parental_control_disable_cinema;
        else actionDisable = R.string.parental_control_disable_channel;
        setTitle(App.str(R.string.parental_control_title));
        setMessage(App.str(R.string.parental_control_channel_message))
                .setOnActionClick(listener).addAction(R.string.parental_control_disable_once)
                .addAction(R.string.parental_control_disable_hour)
                .addAction(actionDisable)
                .addCancel().setOnActionClick(listener);

        show();
        return this;
    }

    @Override
    void onMenuActionClicked(MenuAction action, int pos) {
        // Position -1 goes to the base handling; every other position must first pass the PIN
        // prompt, which by default checks the PIN with the server.
        if (getClickedPos() != -1) {
            new PinDialog(getActivity())
                    .setTitle(R.string.parental_control_title)
                    .setMessage(mPinDialogMessage)
                    .setDrawable(R.drawable.ic_lock)
                    .setListener((apply, pin) -> {
                        // PinDialog calls this only with apply true, and the PIN is kept for the
                        // server call below.
                        if (apply) {
                            mPinCode = pin;
                            onPinChecked();
                        }
                    }).show();

        } else {
            super.onMenuActionClicked(action, pos);
        }
    }

    private void onPinChecked() {
        if (getClickedPos() == POS_DISABLE_PARENTAL_HOUR) {
            if (mItem instanceof Channel) {
                // The deadline is an absolute epoch-millisecond time, now plus
                // IPTV.PIN_UNLOCK_TIMEOUT; items that are neither Channel nor Cinema store
                // nothing.
                App.prefs().setDateForChannelPinCode(System.currentTimeMillis() + IPTV.PIN_UNLOCK_TIMEOUT);
            } else if (mItem instanceof Cinema) {
                App.prefs().setDateForCinemaPinCode(System.currentTimeMillis() + IPTV.PIN_UNLOCK_TIMEOUT);
            }
        } else if (getClickedPos() == POS_DISABLE_PARENTAL_CONTROL) {
            if (mItem instanceof IPTVInterfaces.IParentalControl) {
                IPTVInterfaces.IParentalControl item = (IPTVInterfaces.IParentalControl) mItem;
                // The local flag is cleared before the server call (which reads it), and set again
                // when the server does not confirm it.
                item.setParentalControl(false);
                IPTV.get().setParentalControl(item, mPinCode, result -> {
                    // Only the exact string "1" counts as confirmation; null or any other reply
                    // restores the local flag.
                    if (!"1".equals(result))
                        item.setParentalControl(true);
                });
            }
        }
        // Dismissing and notifying happen right away, before the server reply arrives.
        dismiss();
        if(mActionClick != null)
            mActionClick.onActionClick(this, getClickedPos());
    }


}
