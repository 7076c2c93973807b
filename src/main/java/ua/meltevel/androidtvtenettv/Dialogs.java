/*
 * Builds the app's modal dialogs: PIN entry for films, subscription changes and PIN change, a
 * reminder list for notifications, a yes/no prompt, and menus to add or delete cinema broadcast
 * notifications. The instance methods share one mDialogView. Each show method replaces it with a
 * new DialogView holding its input fields, and the check methods read those fields by index, stop
 * on an empty field, and call IPTV with a callback that either dismisses the dialog and runs
 * onSuccess or shows the error. Static helpers build the styled child views and the AlertDialog or
 * RightMenuDlg dialogs, which need no shared state.
 */
package ua.meltevel.androidtvtenettv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.FragmentActivity;

import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTV.SubscribeAction;
import tenet.lib.tv.types.CinemaBroadcast;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.Notif;
import tenet.lib.tv.types.NotifList;
import tenet.lib.tv.types.Subscription;

import ua.meltevel.androidtvtenettv.activity.NotifActivity;
import ua.meltevel.androidtvtenettv.card_items.NotifReminderCardItem;
import ua.meltevel.androidtvtenettv.dialogs.OnActionClick;
import ua.meltevel.androidtvtenettv.dialogs.RightMenuDlg;
import ua.meltevel.androidtvtenettv.view.CardItemView;
import ua.meltevel.androidtvtenettv.view.DialogView;

public class Dialogs {
    /**
     * The custom dialog shown most recently. It is replaced by every show method, and the IPTV
     * callbacks read this field when they fire, not when the request starts.
     */
    private DialogView mDialogView;

    /**
     * Same single-line field as createEdit, but with a numeric input type so a numeric keyboard is
     * offered for the PIN.
     */
    private static EditText createPinCodeEdit(Context context, int id){
        EditText e = createEdit(context, id);
        e.setInputType(InputType.TYPE_CLASS_NUMBER);
        return e;
    }

    /**
     * The hint comes from a string resource id. Single-line mode lets Enter raise an editor
     * action, which the dialogs use to submit. The preferred font size is applied last, so it
     * overrides the defaults.
     */
    private static EditText createEdit(Context context, int id){
        EditText e = new EditText(context);
        e.setHint(id);
        e.setLines(1);
        e.setMaxLines(1);
        e.setSingleLine();
        App.prefs().getFontSize().applyTextView(e);
        return e;
    }

    /**
     * Non-editable white description shown above a PIN field, limited to 30 lines. The font-size
     * preference is applied after the fixed 15sp size, so any size it sets wins.
     */
    private static TextView createDescText(Context context, CharSequence txt){
        TextView t = new TextView(context);
        t.setText(txt);
        t.setMaxLines(30);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        t.setTextColor(App.res().getColor(android.R.color.white));
        App.prefs().getFontSize().applyTextView(t);
        return t;
    }


    /**
     * Stops the loading indicator, shows the message and focuses the child at focusIndex.
     * getCustomView's result is used without a null check, so the index must exist in the current
     * dialog.
     */
    private void setError(CharSequence txt, int focusIndex){
        mDialogView.setLoad(false);
        mDialogView.setError(txt);
        mDialogView.getCustomView(focusIndex).requestFocus();
    }

    /**
     * Posted to the view's queue so focus and caret move after the current event has been handled.
     * A missing child is skipped. For an EditText the caret goes to the end of its text.
     */
    private void focusView(final int index){
        mDialogView.post( ()-> {
            View v = mDialogView.getCustomView(index);
            if (v != null)
                v.requestFocus();

            if (v instanceof EditText) {
                EditText et = (EditText) v;
                et.setSelection(et.length());
            }
        });
    }

    /**
     * focusIndex names a field to ignore, and every caller passes -1, so any empty field counts.
     * If the dialog reports index 1 as empty, the error is shown, field 1 is focused and true
     * tells the caller to stop before any request.
     */
    private boolean checkEmptyTextError(final int focusIndex){
        int index = mDialogView.getEmptyTextIndex();
        if (index>=0 && index!=focusIndex) {
            setError(App.str(R.string.err_empty_text_field), index);
            focusView(index);
            return true;
        }
        return false;
    }
    /**
     * The film dialog has a single child, so index 0 is the PIN field. The loading state is
     * cleared in the callback before the result is checked.
     */
    private void checkFilmPinCode(Film film, Runnable onSuccess){
        if (checkEmptyTextError(-1))
            return;
        mDialogView.setLoad(true);
        IPTV.get().checkFilmPinCode(film, mDialogView.getText(0), (err, msg) -> {
            mDialogView.setLoad(false);
            if (err.isOk()){
                mDialogView.dismiss();
                onSuccess.run();
            }else
                setError(msg, 0);
        });
    }

    /**
     * An editor action arrives with a null event from the keyboard, or as key down and key up from
     * a hardware Enter. Only null or key down submits, so one press sends one request. Returning
     * false leaves default editor handling in place.
     */
    public void showFilmPinCodeDialog(Activity activity, Film film, final Runnable onSuccess) {
        EditText et = createPinCodeEdit(activity, R.string.pincode_hint);
        et.setOnEditorActionListener((v, actionId, event) -> {
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                checkFilmPinCode(film, onSuccess);
            return false;
        });

        // The only child is the PIN field, which checkFilmPinCode reads as index 0.
        mDialogView = new DialogView(activity).addChilds(et);
        mDialogView.createBuilder()
                .setIcon(R.drawable.ic_pin)
                .setTitle(R.string.enter_pin);

        mDialogView.setPositiveButton(android.R.string.ok, ()-> checkFilmPinCode(film, onSuccess))
                .setNegativeButton(R.string.cancel);

        mDialogView.show();
    }

    /**
     * Child 0 is the description and child 1 the PIN field, which is why enableSubscription reads
     * index 1. OK is bound to the negative button and Cancel to the positive one, which has no
     * action.
     */
    public void showDisableSubscriptionDialog(Activity a, final Subscription sb, final Runnable onSuccess){
        TextView t = createDescText(a, App.str(R.string.disable_subscribe_message));
        EditText et = createPinCodeEdit(a, R.string.pincode_hint);
        et.setOnEditorActionListener((v, actionId, event) -> {
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                enableSubscription(SubscribeAction.UNSUBSCRIBE, sb, onSuccess);
            // Returning true consumes the editor action after the request is started.
            return true;
        });
        mDialogView =  new DialogView(a)
                    .addChilds(t, et);

        mDialogView.createBuilder()
                .setIcon(R.drawable.ic_unsubscribe)
                .setTitle(R.string.enter_pin);


        mDialogView.setNegativeButton(android.R.string.ok, ()-> enableSubscription(SubscribeAction.UNSUBSCRIBE, sb, onSuccess))
                .setPositiveButton(R.string.cancel, null)
                .show();
    }

    /**
     * Same layout as the unsubscribe dialog, with text at index 0 and PIN at index 1, but it sends
     * SUBSCRIBE and shows the PIN warning text.
     */
    private void showSubscriptionPinCodeDialog(Activity a, final Subscription sb, final Runnable onSuccess){
        TextView t = createDescText(a, App.str(R.string.packet_pincode_warning));
        EditText et = createPinCodeEdit(a, R.string.pincode_hint);
        et.setOnEditorActionListener((v, actionId, event) -> {
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                enableSubscription(SubscribeAction.SUBSCRIBE, sb, onSuccess);
            return true;
        });
        mDialogView =  new DialogView(a)
                .addChilds(t, et);
        mDialogView.createBuilder()
                .setIcon(R.drawable.ic_subscribe)
                .setTitle(R.string.enter_pin);

        mDialogView.setPositiveButton(R.string.cancel, null)
                .setNegativeButton(android.R.string.ok, ()-> enableSubscription(SubscribeAction.SUBSCRIBE, sb, onSuccess))
                .show();
    }
    /**
     * Same layout again, sending RESUBSCRIBE.
     */
    private void showResubscriptionPinCodeDialog(Activity a, final Subscription sb, final Runnable onSuccess){
        TextView t = createDescText(a, App.str(R.string.resubscription_message));
        EditText et = createPinCodeEdit(a, R.string.pincode_hint);
        et.setOnEditorActionListener((v, actionId, event) -> {
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                enableSubscription(SubscribeAction.RESUBSCRIBE, sb, onSuccess);
            return true;
        });
        mDialogView =  new DialogView(a)
                .addChilds(t, et);
        mDialogView.createBuilder()
                .setIcon(R.drawable.ic_subscribe)
                .setTitle(R.string.enter_pin);

        mDialogView.setPositiveButton(R.string.cancel, null)
                .setNegativeButton(android.R.string.ok, ()-> enableSubscription(SubscribeAction.RESUBSCRIBE, sb, onSuccess))
                .show();
    }

    /**
     * Reads the PIN from child 1, so it only fits dialogs with the description at index 0. On
     * failure, setError clears the loading state and refocuses the PIN field. On success the
     * dialog is dismissed before onSuccess runs.
     */
    private void enableSubscription(IPTV.SubscribeAction action, Subscription subscription, Runnable onSuccess){
        if (checkEmptyTextError(-1))
            return;
        mDialogView.setLoad(true);
        IPTV.get().loadSubscribeAction(action, subscription, mDialogView.getText(1), (err, msg) -> {
            if (err.isOk()) {
                mDialogView.dismiss();
                onSuccess.run();
            }else
                setError(msg, 1);
        });
    }

        /**
         * Asks for confirmation before any PIN is requested. Agree sits on the negative button and
         * opens the subscribe PIN dialog. Disagree only closes the dialog.
         */
        public void showEnableSubscribeDialog(Activity a, final Subscription sb, final Runnable onSuccess){
        new AlertDialog.Builder(a)
                .setIcon(R.drawable.ic_subscribe)
                .setTitle(R.string.package_enable_title)
                .setMessage(R.string.package_enable_confirm)
                .setNegativeButton(R.string.agree, (dialog, which) -> showSubscriptionPinCodeDialog(a, sb, onSuccess))
                .setPositiveButton(R.string.disagree, (dialog, which) -> {})
                .show();
    }

    /**
     * The action is derived from the subscription. Null means no action is possible, and the user
     * only gets an information message. SUBSCRIBE goes through a confirmation dialog first,
     * UNSUBSCRIBE goes straight to the PIN dialog, and RESUBSCRIBE only shows the resubscription
     * message.
     */
    public void showSubscribeActionDialog(Activity a, final Subscription sb, final Runnable onSuccess){
        IPTV.SubscribeAction action = IPTV.SubscribeAction.forSubscription(sb);
        if (action == null){
            new AlertDialog.Builder(a)
                    .setIcon(R.drawable.ic_subscribe)
                    .setMessage(R.string.cant_unsubscribe)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                    .show();
            return;
        }
        switch (action){
            case SUBSCRIBE:
                showEnableSubscribeDialog(a, sb, onSuccess);
                break;
            case UNSUBSCRIBE:
                showDisableSubscriptionDialog(a, sb, onSuccess);
                break;
            case RESUBSCRIBE: {
                new AlertDialog.Builder(a)
                        .setIcon(R.drawable.ic_subscribe)
                        .setMessage(R.string.resubscription_message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        })
                        .show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Child 0 holds the old PIN and child 1 the new one. Any error, whichever field caused it,
     * puts focus back on the old PIN field.
     */
    private void changePinCode(Runnable onSuccess){
        if (checkEmptyTextError(-1))
            return;
        mDialogView.setLoad(true);
        IPTV.get().changePinCode(mDialogView.getText(0), mDialogView.getText(1), (err, msg) -> {
            mDialogView.setLoad(false);
            if (err.isOk()){
                mDialogView.dismiss();
                onSuccess.run();
            }else
                setError(msg, 0);
        });
    }

    /**
     * Only the new-PIN field submits on Enter, so pressing Enter in the old-PIN field does not
     * send a half-filled change.
     */
    public void showChangePinCodeDialog(Activity activity, final Runnable onChanged){
        EditText et = createPinCodeEdit(activity, R.string.old_pin_code);
        EditText et2 = createPinCodeEdit(activity, R.string.new_pin_code);
        et2.setOnEditorActionListener((v, actionId, event) -> {
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                changePinCode(onChanged);
            return false;
        });

        mDialogView = new DialogView(activity).addChilds(et, et2);

        mDialogView.createBuilder()
                .setTitle(R.string.change_pin_code)
                .setIcon(R.drawable.ic_pin);

        mDialogView.setPositiveButton(android.R.string.ok, ()-> changePinCode(onChanged))
                .setNegativeButton(R.string.cancel);

        mDialogView.show();
    }

    /**
     * Lists pending reminders using ReminderAdapter. Dismissing the list finishes the host when it
     * is a NotifActivity and clears the app's stored alert, whether the list was closed by Enter
     * or by back.
     */
    public static AlertDialog showNotifReminderDialog(Activity a, NotifList list){
        return new AlertDialog.Builder(a, R.style.MinWidthDialog)
                .setTitle(R.string.notif_reminder_title)
                .setOnDismissListener((dialog)->{
                        if (a instanceof NotifActivity)
                            a.finish();
                        App.get().setNotifAlert(null);})
                .setIcon(R.drawable.ic_notification)
                .setOnKeyListener((dialog, keyCode, event) -> {
                    // Key-up events are ignored so one press is handled once.
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;
                    if (Utils.isKeyEnter(event)){
                        // getSelectedItem is the row highlighted by D-pad focus, and it is a Notif
                        // because the adapter returns entries of the NotifList.
                        App.openNotif((Notif)((AlertDialog)dialog).getListView().getSelectedItem());
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                })
                .setAdapter(new ReminderAdapter(list), (dialog, which) -> {

                }).show();
    }

    /**
     * The values equal DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL, so a
     * button index can be passed through unchanged. For example, Yes gives -1, which is OK, and No
     * gives -2, which is CANCEL.
     */
    public interface OnDialogClose{int OK = -1, CANCEL = -2, NEUTRAL = -3; void onDialogClose(int reason);}

    public static AlertDialog yesNoDialog(Activity a, CharSequence title, CharSequence message, @DrawableRes int icon, final OnDialogClose onDialogClose) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(a)
                .setTitle(title)
                .setMessage(message);
        // An icon id of 0 means no icon.
        if (icon != 0)
            alert.setIcon(icon);
        // The button index goes straight to the callback, and the back key reaches it as CANCEL
        // through the cancel listener, so No and back report the same reason.
        DialogInterface.OnClickListener listener = (dialog, chose) -> onDialogClose.onDialogClose(chose);
        alert.setCancelable(true)
                .setOnCancelListener(dialog -> onDialogClose.onDialogClose(OnDialogClose.CANCEL));
        alert .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener);
        AlertDialog dialog = alert.show();
        // The buttons exist only after show, so focus is moved to Yes here.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
        return dialog;
    }

    /**
     * Adapter over a NotifList that shows each entry as a card. Every item id is 0.
     */
    static class ReminderAdapter extends BaseAdapter{
        NotifList mList;
        ReminderAdapter(NotifList list){
            mList = list;
        }


        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is cast to CardItemView, which assumes it was created by this
            // adapter. A new card fills the row width and wraps its height.
            CardItemView v;
            if (convertView != null)
                v = (CardItemView)convertView;
            else
                v = new CardItemView(parent.getContext(), R.layout.channel_item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Notif n = (Notif)getItem(position);
            v.setItem(new NotifReminderCardItem(n));
            return v;
        }
    }

    /**
     * The boolean overload sends the add request, where true means add and all covers every
     * broadcast, then tells listeners right away without waiting for a result.
     */
    private static void addCinemaNotification(final CinemaBroadcast cb, boolean all){
        IPTV.get().addOrDelCinemaNotification(cb.getId(), true, all);
        App.listeners().notifyCinemaNotificationChange(true, cb);
    }

    /**
     * Mirror of the add helper, with false as the add flag.
     */
    private static void delCinemaNotification(final CinemaBroadcast cb, boolean all){
        IPTV.get().addOrDelCinemaNotification(cb.getId(), false, all);
        App.listeners().notifyCinemaNotificationChange(false, cb);
    }

    /**
     * Uses the locally known notification state to choose the menu: the add menu when there is no
     * notification, the delete menu otherwise.
     */
    public static void addOrDeleteCinemaNotification(final CinemaBroadcast cb, Activity a){
        if (!IPTV.getData().hasCinemaNotification(cb))
            addCinemaNotification(cb, a);
        else
            deleteCinemaNotificationWithDialog(cb, a);
    }
    /**
     * The Activity must be a FragmentActivity for RightMenuDlg. Action indexes follow the
     * addAction order: 0 deletes this broadcast only, 1 deletes globally, and any other index is
     * ignored.
     */
    private static void deleteCinemaNotificationWithDialog(final CinemaBroadcast cb, Activity a){
        new RightMenuDlg(((FragmentActivity)a))
                .setTitle(R.string.del_notif_title)
                .setMessage(R.string.del_broadcast_notif)
                .addAction(R.string.del_from_once)
                .addAction(R.string.del_from_global)
                .setOnActionClick(new OnActionClick(){
                    @Override
                    public void onActionClick(Dlg dlg, int action) {
                        if (action == 0){
                            delCinemaNotification(cb, false);
                        }else if (action == 1){
                            delCinemaNotification(cb, true);
                        }
                    }

                }).show();
    }
    /**
     * Public overload taking an Activity, which must be a FragmentActivity. Index 0 adds the
     * notification once and index 1 adds it always, following the order of the addAction calls.
     */
    public static void addCinemaNotification(final CinemaBroadcast cb, Activity a){
        new RightMenuDlg(((FragmentActivity)a))
                .setTitle(R.string.add_notif_title)
                .setMessage(R.string.add_broadcast_notif)
                .addAction(R.string.once)
                .addAction(R.string.always)
                .setOnActionClick((dlg, action) -> {
                    if (action == 0){
                        addCinemaNotification(cb, false);
                    }else if (action == 1){
                        addCinemaNotification(cb, true);
                    }
                })
                .show();
    }

}
