/*
 * Lists the account's devices and lets the user move authorization to another account or delete a
 * device. The constructor starts an asynchronous load through IPTV.get().loadAllDevices, and
 * onDevicesLoaded rebuilds the action list with one entry per device. Clicking a device stores it
 * in mSelectedDev and opens a secondary menu. That menu asks for credentials through AuthDlg and
 * then calls moveDevice or deleteDevice, which report back to onDeviceAction. mSelectedDev must be
 * set before the secondary menu or the callbacks run.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import tenet.lib.base.Err;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.LsDevice;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class DeviceManagerDlg extends RightMenuDlg {
    /**
     * Compared only while mDevices is null, so it cannot clash with a device whose decoded id is
     * also 1.
     */
    private static final int ID_RETRY    = 1;
    /**
     * Null until a load succeeds, and set back to null by a failed load.
     */
    private List<LsDevice> mDevices;
    /**
     * Set on each device click, then read by the secondary menu and both device-action callbacks.
     */
    private LsDevice       mSelectedDev;

    public DeviceManagerDlg(Context context) {
        super(context);

        setDrawable(R.drawable.ic_devices);
        setTitle(IPTV.str("Управление устройствами"));
        // Cancel is handled explicitly in onMenuActionClicked by calling dismiss().
        setDismissOnAction(false);
        loadDevices();
    }


    private void loadDevices() {
        // The loading text stays until onDevicesLoaded replaces it.
        setMessage(R.string.loading);
        IPTV.get().loadAllDevices(this::onDevicesLoaded);
    }

    /**
     * On failure devices is null and ex holds the cause, whose toString() becomes the message
     * above a single retry action.
     */
    private void onDevicesLoaded(List<LsDevice> devices, Throwable ex) {
        mDevices = devices;
        // Clears the old rows first so that a reload after retry or after a device action does not
        // duplicate them.
        clearActions();
        setMessage(ex == null ? App.str(R.string.dev_manager_desc) : ex.toString());
        if (devices == null)
            addAction(R.string.retry, ID_RETRY);
        else {
            for (LsDevice dev : devices) {
                // Integer.decode also accepts hex and octal prefixes ("12" → 12, "0x1F" → 31); a
                // non-numeric id throws NumberFormatException.
                int     id     = Integer.decode(dev.TVAL_ID);
                boolean isThis = IPTV.get().getMacAddr().equals(dev.TVAL_MAC_ADDR);

                SpannableStringBuilder sp = new SpannableStringBuilder();
                // The span is applied while the builder holds only the MAC, so only the MAC is
                // coloured: green for this device, yellow for others.
                sp.append(dev.TVAL_MAC_ADDR).setSpan(new ForegroundColorSpan(isThis ? 0xff00ff00 : 0xffffff00), 0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.append(' ').append(dev.getName());
                addAction(sp, id);
                // Other devices show only the text before the first space of TIMETO ("a b" → "a");
                // a null or empty TIMETO gives the long-time-ago text.
                String desc = isThis ? App.str(R.string.this_device) : TextUtils.isEmpty(dev.TIMETO) ? App.str(R.string.was_active) + " " + App.str(R.string.long_time_ago) :
                                       App.str(R.string.was_active) + " " + dev.TIMETO.split(" ")[0];
                setActionDescription(id, desc);
            }
        }
        // Cancel is added after the device rows, and updateActions then redraws the list.
        addCancel();
        updateActions();
    }

    @Override
    void onMenuActionClicked(MenuAction action, int position) {
        super.onMenuActionClicked(action, position);
        // -1 is the cancel item
        if (position == -1) {
            dismiss();
        }
        else if (mDevices == null && action.getIntId() == ID_RETRY) {
            loadDevices();
        }
        else {
            mSelectedDev = Utils.itemById(action.id, mDevices);
            showActionsDialog();
        }
    }

    private void showActionsDialog() {
        // Secondary menu positions: 0 moves authorization and 1 deletes the device; any other
        // position does nothing.
        new RightMenuDlg(getContext()).setTitle(mSelectedDev.getName(true))
                .addIconAction(R.drawable.ic_move_auth, App.str(R.string.move_auth))
                .addIconAction(R.drawable.ic_close, IPTV.str("udalit_ustroistvo_sls"))
                .addCancelIcon()
                .setOnActionClick((dlg, pos) -> {
                    // The move flow rejects the current login; the delete flow pre-fills the
                    // current login, and only its password is sent.
                    if(pos ==0)
                        new AuthDlg((FragmentActivity) getActivity()).create(true).setCantBeCurrentLogin(true).setOnSetLoginPassword(this::onMoveLoginPassword);
                    else if(pos ==1)
                        new AuthDlg((FragmentActivity) getActivity()).create(false, IPTV.getData().getLogin()).setOnSetLoginPassword(this::onDeletePassword);
                })
                .show();
    }

    private void onMoveLoginPassword(AuthDlg authDlg) {
        IPTV.get().moveDevice(authDlg.mLogin, authDlg.mPassword, mSelectedDev, (err, msg) -> onDeviceAction(true, err, msg));
    }

    private void onDeletePassword(AuthDlg authDlg) {
        IPTV.get().deleteDevice(authDlg.mPassword, mSelectedDev, (err, msg) ->onDeviceAction(false, err, msg));
    }

    private void onDeviceAction(boolean move, Err err, String message) {
        // If the device just moved or deleted is this one, the app restarts. Otherwise the list is
        // reloaded and a toast confirms. On failure the server message is shown as an error.
        if(err.isOk()) {
            if (IPTV.get().getMacAddr().equals(mSelectedDev.TVAL_MAC_ADDR))
                App.restart();
            else {
                loadDevices();
                Toast.makeText(getContext(), IPTV.str(move ? "sucsess_perenos" : "ustroistvo_udaleno"), Toast.LENGTH_LONG).show();
            }
        }
        else
            setError(message);
    }
}
