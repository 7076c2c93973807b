/*
 * Runs phone-number sign-in or registration in a side menu: the number field starts at +380, is
 * formatted as +##(###) ###-##-##, and the next action unlocks only at 13 characters. On next,
 * when IPTV.get().isPhone() holds, prelogin first asks whether the number exists; an existing
 * account not on tech "11" is handed to a password AuthDlg, the rest get an SMS. The SMS code is
 * typed in a PinDialog, then registers, is checked before a new password is asked for, or logs in.
 * Success closes the dialogs, for new accounts shows a notice that schedules a delayed SMS login
 * through AfterRegister, and runs the success callback.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.MyBaseGridView;

import java.util.Timer;
import java.util.TimerTask;

import tenet.lib.base.Err;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.ParseUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.State;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;

public class PhoneEnterDialog extends RightMenuDlg {
    static final int ID_EMAIL = 1;
    static final int ID_PHONE = 2;
    static final int ID_PROMO = 3;
    private static final int ID_PASSWORD = 5;
    private static final int ID_PASSWORD_CONFIRM = 6;
    private static final int ID_PASSWORD_ENTERED = 7;
    /**
     * SMS code last entered; reused by the new-password registration and by AfterRegister.
     */
    private String mCode;
    /**
     * True when the number has no account yet; set from the prelogin status and again from the SMS
     * answer.
     */
    private boolean mIsRegister = true;
    private Runnable mOnSuccessListener;
    private PinDialog mPinDialog;
    private String mLogin;
    private String mPassword;
    private String mCodeSms;
    /**
     * Last server state; its login, status and allready_exist decide the PIN text and which call
     * sendSmsCode makes.
     */
    private State mState;

    private enum Stage {EMAIL, PHONE, SMSCODE}
    private Stage mStage = Stage.PHONE;
    private RightMenuDlg.PhoneTextFormatter mFormatter;

    public PhoneEnterDialog(FragmentActivity activity) {
        super(activity);
    }

    public void setOnSuccessEnter(Runnable onSuccessEnter) {
        mOnSuccessListener = onSuccessEnter;
    }

    public PhoneEnterDialog create() {
        setTitle(R.string.phone).setMessage(IPTV.str("phone_desc"));
        // Any focus move inside the menu clears the shown error.
        getMenu().getMenu().setOnRequestChildFocus(this::onMenuViewFocused);
        createForPhone();
        show();
        return this;
    }

    void createForPhone() {
        addEditable(ID_PHONE, R.string.phone, InputType.TYPE_CLASS_PHONE);

        MenuAction phoneAction = getActionById(ID_PHONE);
        phoneAction.typedText = "+380";

        mFormatter = new RightMenuDlg.PhoneTextFormatter("+##(###) ###-##-##");
        mFormatter.textChangeListener = (formatter) -> {
            // the "next" action stays disabled until a full 13-character number is typed
            boolean disabled = formatter.getPhone().length() != 13;
            MenuAction action = getActionById(OnActionClick.ID_OK);
            if(action.disabled != disabled){
                action.disabled = disabled;
                // Grey 0xFF666666 marks the disabled action; only that row is refreshed, posted to
                // the menu view.
                action.textColor = disabled? 0xFF666666 : Color.WHITE;
                int pos = getPosById(OnActionClick.ID_OK);
                if (pos >= 0)
                    getMenu().post(() -> getMenu().getMenu().getAdapter().notifyItemChanged(pos));
            }
        };
        phoneAction.editorTextWatcher = mFormatter;

        setItemsEnabled(false);
        addAction(R.string.next, OnActionClick.ID_OK);
        startEdit(ID_PHONE);
    }

    void createForLogin() {
        addEditable(ID_EMAIL, R.string.email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .addEditable(ID_PHONE, R.string.phone, InputType.TYPE_CLASS_PHONE)
                .addEditable(ID_PROMO, R.string.promocode, InputType.TYPE_CLASS_TEXT)
                .addAction(R.string.register_title, OnActionClick.ID_OK);
        startEdit(ID_EMAIL);
    }

    private void onMenuViewFocused(MyBaseGridView gridView, View focused, View newFocused) {
        setError(null);
    }

    /**
     * An email already in use renames the OK action to restore password, any other result to
     * register; the row's title is updated directly only when its holder is currently bound.
     */
    private void onCheckEmail(Err err, String errRes) {
        MenuAction okAction = getActionById(OnActionClick.ID_OK);
        if (err == Err.ERR_ACCOUNT_ALREADY_USED) {
            setError(R.string.err_email_used);
            okAction.name = App.str(R.string.restore_password);
        } else {
            setError(null);
            setMessage(R.string.valid_email);
            okAction.name = App.str(R.string.register_title);
        }

        MenuActionHolder holder = (MenuActionHolder) getMenu().getMenu().getViewHolderForItem(okAction);
        if(holder != null) {
            holder.title.setText(okAction.name);
        }
    }

    private void onRestorePassword(Err err, String errRes) {
        // Late replies after the dialog has closed are ignored.
        if (!isShown()) {
            return;
        }
        if (err == Err.OK) {
            setError(null);
            setMessage(App.str(R.string.password_sended_to_email) + " " + getEmail());
        }
    }

    private String mCheckedEmail;

    /**
     * Returns false only for an empty or malformed email; a valid one returns true while the
     * server check is still running, and an address equal to mCheckedEmail is not sent again.
     */
    boolean checkEmail() {
        String email = getEmail();
        if (TextUtils.isEmpty(email)) {
            setError(R.string.err_empty_email);
            return false;
        }
        if (!ParseUtils.isValidEmail(email)) {
            setError(R.string.invalid_email);
            return false;
        }
        if(email.equals(mCheckedEmail))
            return true;

        mCheckedEmail = email;
        setError(null);
        setMessage(R.string.email_checking);
        IPTV.get().loadCheckEmail(email, this::onCheckEmail);
        return true;
    }

    @Override
    void onActionEdited(MenuAction action, String value) {
        super.onActionEdited(action, value);
        if (action.getIntId() == ID_EMAIL) {
            checkEmail();
        }
        // Finishing the phone edit presses ID_OK automatically, but only when it is enabled (on a
        // phone the menu's own step to the next action has already pressed it).
        if(action.getIntId() == ID_PHONE){
            MenuAction phoneAction = getActionById(OnActionClick.ID_OK);
            if(phoneAction != null && !phoneAction.disabled && !App.isPhone())
                onMenuActionClicked(phoneAction, getPosById(OnActionClick.ID_OK));
        }
    }

    public String getEmail() {
        return getEditableString(ID_EMAIL);
    }

    @Override
    void onMenuActionClicked(MenuAction action, int pos) {
        if (action.isEditable()) {
            setActionEdit(action);
        } else if (action.getIntId() == OnActionClick.ID_OK) {
            // Formatting is stripped from the field to get the bare number kept in mLogin.
            String phone = RightMenuDlg.PhoneTextFormatter.getPhone(this.getEditableString(ID_PHONE));
            mLogin = phone;
            if (TextUtils.isEmpty(phone)) {
                setError(R.string.err_empty_login);
                return;
            }
            // With IPTV reporting a phone, the number is first checked with prelogin; otherwise
            // the SMS is sent straight away.
            if(IPTV.get().isPhone())
                IPTV.get().prelogin(phone, this::checkPrelogin);
            else
                IPTV.get().sendPhoneSms(phone, state -> checkRegisterState(state));
        } else {
            super.onMenuActionClicked(action, pos);
        }
    }

    void checkPrelogin(State state) {
        mState = state;
        // A null state means no reply came, so it is shown as a connection error.
        if (state == null) {
            setError(R.string.err_no_connection);
            return;
        }
        String tech = state.type;
        if (!TextUtils.isEmpty(state.login)) {
            mLogin = state.login;
        }
        // Status "phone_not_found" marks a new registration.
        mIsRegister = "phone_not_found".equals(state.status);
        MyLog.log("Registration: " + mIsRegister);
        // An existing account on any tech but "11" is handed to a password AuthDlg prefilled with
        // its login; its successful auth restarts the app and this dialog closes after 600 ms.
        if(!mIsRegister && !"11".equals(state.tech)) {
            FragmentActivity activity = (FragmentActivity) getActivity();
            AuthDlg dlg = new AuthDlg(activity).create(false, state.login);
            dlg.setDefMessage(" ");
            App.listeners().onSuccessAuth.registerTag(dlg, (oldValue) -> {
                App.listeners().onSuccessAuth.unregisterTag(PhoneEnterDialog.this);
                App.restart();
            });
            getMenu().postDelayed(PhoneEnterDialog.this::dismiss, 600);
            return;
        }
        // An SMS is sent only for new numbers, status "other_tech" or an ok state; any other reply
        // leaves the dialog as it is.
        if(mIsRegister || "other_tech".equals(state.status) || state.isOk()) {
            IPTV.get().sendPhoneSms(mLogin, this::checkRegisterState);
        }
    }

    void checkRegisterState(State state) {
        mState = state;
        if (state == null) {
            setError(R.string.err_no_connection);
            return;
        }
        // After sending, status "other_tech" stops the flow with the number-exists message.
        if("other_tech".equals(state.status)) {
            setError(IPTV.str("text_phone_exist"));
            return;
        }
        // An empty phoneanswer marks a new registration.
        mIsRegister = TextUtils.isEmpty(state.phoneanswer);

        // The code dialog opens only when the server reports the SMS as sent.
        if("sms_send".equals(mState.status)){
            showEnterCode();
        }
    }

    void showEnterCode(){
        mPinDialog = new PinDialog(getActivity());
        mPinDialog.setTitle(IPTV.str("kode_from_sms"));
        String text;
        // allready_exist "1" picks the already-sent text; otherwise the server's login is
        // formatted with the phone pattern into the placeholder.
        if(mState != null && "1".equals(mState.allready_exist)){
            text = IPTV.str("send_sms_text_ifsend");
        }else{
            String phone = mFormatter.formatPhone("+" + mState.login);
            text = IPTV.str("send_sms_text").replace("<phone>", phone);
        }
        mPinDialog.setMessage(text);
        mPinDialog.setDescript(0);
        mPinDialog.setCheckPinCode(false);
        mPinDialog.setListener((pinDialog, code) -> {
            MyLog.log("Entered PIN:" + code);
            // Codes shorter than 4 characters are rejected locally without a request.
            if(code.length() < 4)
                mPinDialog.setError(IPTV.str("wrong_code"));
            else
                sendSmsCode(code);
        });
        mPinDialog.show();
    }

    private void showNewPasswordDlg() {
        // Password dialog that stays open on a click outside its items.
        RightMenuDlg dialog = new RightMenuDlg(getActivity()){
            @Override
            protected boolean dissmissDialogOnEmptyClick() {
                return false;
            }
        };
        dialog.setTitle(IPTV.str("Регистрация")).setMessage(IPTV.str("new_ls"));
        dialog.addEditable(ID_PASSWORD, R.string.password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).setDismissOnAction(false);
        dialog.addAction(R.string.next, ID_PASSWORD_ENTERED);
        dialog.setItemsEnabled(true);
        dialog.setOnActionClick(this::onNewPasswordClick);
        dialog.setActionTitle(ID_PASSWORD, IPTV.str("new_password"));
        dialog.startEdit(ID_PASSWORD);
        dialog.show();
        // The code dialog is closed only after the password dialog is on screen.
        if(mPinDialog != null)
            mPinDialog.dismiss();
    }

    private void onNewPasswordClick(OnActionClick.Dlg dialog, int which){

        // position of the "next" action, right after the password field
        if(which != 1){
            // Any other position, including cancel, just closes the password dialog.
            dialog.dismiss();
            return;
        }
        RightMenuDlg dlg = (RightMenuDlg) dialog;

        String pass = dlg.getEditableString(ID_PASSWORD);
        if(TextUtils.isEmpty(pass)){
            dlg.setError(IPTV.str("Поля не могут быть пустыми."));
        }else{
            mPassword = pass;
            if(App.isPhone()) {
                // The server's state is turned into text by stateError; empty text means success.
                IPTV.get().registerBySmsCodePhone(mLogin, mPassword, mCode, state1 -> {
                    String error = stateError(state1);
                    if(TextUtils.isEmpty(error)){
                        dlg.dismiss();
                        onSuccessRegistration();
                    }else{
                        dlg.setError(error);
                    }
                });
            }
        }
    }

    /**
     * Empty text means success; any other text goes to the code dialog.
     */
    private void onResult(String err){
        if(TextUtils.isEmpty(err)){
            onSuccessRegistration();
        }else{
            if(mPinDialog != null)
                mPinDialog.setError(err);
        }
    }

    private void sendSmsCode(String codeSms) {
        mCode = codeSms;
        // New numbers on App.isPhone() verify the code first and then ask for a password; other
        // new numbers register with the code directly; existing accounts log in with it.
        if(mIsRegister){
            if(App.isPhone()){
                IPTV.get().checkSmsCode(mLogin, mCode, (answer)->{
                    if(answer)
                        showNewPasswordDlg();
                    else
                        mPinDialog.setError(IPTV.str("wrong_code"));
                });
            }else{
                IPTV.get().registerBySmsCode(mState.login, mCode, this::onResult);
            }
        }else {
            IPTV.get().loadAuthBySmsCode(mCode, mState.login, this::onResult);
        }
    }

    /**
     * Maps a reply to error text: null gives the no-connection text, ok gives "", anything else
     * looks up its status as a string key.
     */
    private String stateError(State state){
        if(state == null)
            return App.str(R.string.err_no_connection);

        if(state.isOk())
            return "";

        return IPTV.str(state.status);
    }

    /**
     * New accounts see a notice whose action stores an AfterRegister in ReelMainActivity, starts
     * it and runs the success steps; existing accounts run them at once.
     */
    private void onSuccessRegistration() {
        if(mPinDialog != null && mPinDialog.isDialogShown()){
            mPinDialog.dismiss();
        }
        dismiss();
        if(mIsRegister)
            new RightMenuDlg(getActivity()).setTitle(R.string.register_title).setMessage(IPTV.str("new_ks_message"))
                .setOnActionClick((dlg, pos) -> {
                    ReelMainActivity.afterRegister = new AfterRegister(mCode, mLogin);
                    ReelMainActivity.afterRegister.start();
                    onRegister();
                }).addAction(R.string.close).show();
        else
            onRegister();
    }

    private void onRegister() {
        // Records the OK action as the clicked one before the success listener runs.
        mClickedAction = getActionById(OnActionClick.ID_OK);
        if(mOnSuccessListener != null)
            mOnSuccessListener.run();
    }

    /**
     * Logs in again by SMS code and phone 4000 ms after start, on a Timer thread, and always
     * notifies its listeners with true regardless of the result.
     */
    public static class AfterRegister {
        public Listeners.ValueListeners<Boolean> listeners = new Listeners.ValueListeners<>();
        private final String mCode;
        private final String mPhone;

        AfterRegister(String code, String phone) {
            mCode = code;
            mPhone = phone;
        }

        public void start() {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling from inside the task lets the timer thread end after this single
                    // run.
                    timer.cancel();
                    IPTV.get().loadAuthBySmsCode(mCode, mPhone, result -> listeners.notifyChange(true));
                }
            }, 4000);
        }
    }
}
