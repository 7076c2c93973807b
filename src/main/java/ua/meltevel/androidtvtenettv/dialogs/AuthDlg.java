/*
 * Builds the login dialog used both for normal sign-in and for moving device authorization to
 * another login, with an optional preset login. create adds the fields, shows the dialog, and
 * starts editing. Confirming with ID_OK validates the input in onMenuActionClicked. It then either
 * hands the credentials to a caller listener or sends them to the server, and onAuth handles the
 * reply. The info message is rebuilt by setInfoMessage whenever one of its inputs changes. Clicks
 * outside the dialog do not close it.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import tenet.lib.base.Err;
import tenet.lib.base.utils.Listeners;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.Loc;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class AuthDlg extends RightMenuDlg {
  private static final int ID_LOGIN = 1;
  private static final int ID_PASSWORD = 2;
  private static final int ID_PROMO_CODE = 3;
  private static final int ID_AUTH = 4;
  /**
   * Preset login from create; when it is set, no login field is shown and this value is used
   * instead.
   */
  public String mStartLogin;
  /**
   * Set only after validation, just before authorizing or calling onSetLoginPassword, so the
   * listener can read the final values here.
   */
  public String mLogin;
  public String mPassword;
  private boolean mForReplace = false;
  private boolean mMoveAuth;
  private Listeners.OnValueChanged<AuthDlg> onSetLoginPassword;
  /**
   * When true, entering the login already signed in on this device is rejected with an error.
   */
  private boolean cantBeCurrentLogin = false;
  private String defMessage;

  public AuthDlg(FragmentActivity activity) {
    super(activity);
  }

  public AuthDlg create(boolean moveAuth) {
    return create(moveAuth, null);
  }

  public AuthDlg create(boolean moveAuth, String login) {
    mMoveAuth = moveAuth;
    mStartLogin = login;

    setDrawable(!mMoveAuth ? R.drawable.ic_logout : R.drawable.ic_move_auth);
    setTitle(new Loc(mMoveAuth ? "perenos_ustroistva_na2login" : "Авторизоваться", mMoveAuth ? R.string.move_auth_title : R.string.auth));

    // A preset login hides the login field and the promo field, and editing starts on the
    // password.
    boolean hasLogin = !TextUtils.isEmpty(login);
    setInfoMessage();

    if (!hasLogin) {
      addEditable(ID_LOGIN, R.string.login);
      setActionTitle(ID_LOGIN, new Loc("login", R.string.login).toString());
    }
    addEditable(ID_PASSWORD, R.string.password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // The promo code field appears only for plain sign-in with no preset login, and not on phones.
    if ((!moveAuth) && !hasLogin &&!App.isPhone()) {
      addEditable(ID_PROMO_CODE, R.string.promocode_not_requred);
    }

    // The submit action is registered under ID_OK
    addAction(moveAuth ? R.string.move_auth_title : R.string.auth, OnActionClick.ID_OK);
    setActionTitle(ID_PASSWORD, new Loc("password", R.string.password).toString());
    if (!moveAuth) setActionTitle(OnActionClick.ID_OK, new Loc("Авторизоваться", R.string.auth).toString());
    startEdit(!hasLogin? ID_LOGIN: ID_PASSWORD);

    setAlignTop();
    show();
    return this;
  }

  public AuthDlg setForReplace(boolean forReplace){
    mForReplace = forReplace;
    setInfoMessage();
    return this;
  }

  /**
   * Priority: a caller message first, then replace mode, then the preset-login notice (with the
   * login appended), then move mode. If none apply, the current message is left as it is.
   */
  private void setInfoMessage() {
    if (!TextUtils.isEmpty(defMessage)) {
      setMessage(defMessage);
    } else if (mForReplace){
      setMessage(IPTV.str("for_register_enter_loginpass"));
    } else if (!TextUtils.isEmpty(mStartLogin)) {
      setMessage(IPTV.str("dlia_delete_ustr_info") + mStartLogin);
    } else if (mMoveAuth) {
      setMessage(IPTV.str("dlia_perenosa_ustr_info"));
    }
  }

  @Override
  public void dismiss() {
    // Drops any onSuccessAuth listeners registered under this dialog's tag when the dialog closes.
    App.listeners().onSuccessAuth.unregisterTag(this);
    super.dismiss();
  }

  private void onAuth(Err err, String message) {
    // A reply that comes back after the dialog was closed is ignored.
    if (!isDialogShown())
      return;
    if (err.isOk()) {
      // The new login is broadcast before the base ID_OK handling runs.
      App.listeners().onSuccessAuth.notifyChange(mLogin);
      // The base handler is called directly because this class's override intercepts ID_OK to
      // start authorization.
      super.onMenuActionClicked(getActionById(OnActionClick.ID_OK), OnActionClick.ID_OK);
    } else {
      // Puts back the info message, which the request had replaced with loading text.
      setInfoMessage();
      // Legal-person accounts get a separate error dialog; any other error is shown inline.
      if (err == Err.ERR_TV_FOR_LEGAL_PERSON)
        new RightMenuDlg(getActivity())
            .setTitle(R.string.err_title)
            .setMessage(message)
            .addCancelIcon()
            .show();
      else
        setError(message);
    }
  }

  @Override
  void onMenuActionClicked(MenuAction action, int position) {
    if (action.getIntId() == OnActionClick.ID_OK) {
      // A preset login takes priority over the login field.
      String login = TextUtils.isEmpty(mStartLogin) ? getEditableString(ID_LOGIN) : mStartLogin;
      String pass = getEditableString(ID_PASSWORD);
      String promo = getEditableString(ID_PROMO_CODE);
      // Debug builds: one-letter logins with an empty password expand to test accounts
      if(App.isDebug() && TextUtils.isEmpty(pass)){
        if("k".equals(login)){
          login = "demo-user-k";
          pass = "<PASSWORD_K>";
        } else if("n".equals(login)){
          login = "demo-user-n";
          pass = "<PASSWORD_N>";
        } else if("l".equals(login)){
          login = "demo-user-l";
          pass = "<PASSWORD_L>";
        }
      }

      // Checks run in order: empty login, empty password, then the current-login rule. The first
      // failure shows its error and stops.
      if (TextUtils.isEmpty(login))
        setError(R.string.err_empty_login);
      else if (TextUtils.isEmpty(pass))
        setError(R.string.err_empty_password);
      else if (cantBeCurrentLogin
          && IPTV.getData() != null
          && login.equalsIgnoreCase(IPTV.getData().getLogin()))
        setError(R.string.err_current_login);
      else {
        setError(0);
        setMessage(R.string.loading);
        mLogin = login;
        mPassword = pass;
        // With a listener set, no server call is made here: the caller gets the credentials, and
        // the base handling runs right away.
        if (onSetLoginPassword != null) {
          onSetLoginPassword.onValueChanged(this);
          super.onMenuActionClicked(action, position);
          return;
        } else {

          // On a phone in trial mode, the trial is ended first, and authorization starts in that
          // callback.
          if(App.isPhone() && IPTV.get().isPhoneTry()){
            IPTV.get().loadAuthTryEnd(()->{
              IPTV.get().loadAuth(mMoveAuth, mLogin, mPassword, promo, this::onAuth);
            });
          } else {
            IPTV.get().loadAuth(mMoveAuth, mLogin, mPassword, promo, this::onAuth);
          }
        }
      }
    } else {
      super.onMenuActionClicked(action, position);
    }
  }

  public AuthDlg setOnSetLoginPassword(Listeners.OnValueChanged<AuthDlg> onSetLoginPassword) {
    this.onSetLoginPassword = onSetLoginPassword;
    return this;
  }

  public AuthDlg setCantBeCurrentLogin(boolean cantBeCurrentLogin) {
    this.cantBeCurrentLogin = cantBeCurrentLogin;
    return this;
  }

  @Override
  protected boolean dissmissDialogOnEmptyClick() {
    // Together with the empty onDismissOnClickOutside below, this keeps the dialog open when the
    // user touches outside it.
    return false;
  }

  @Override
  void onDismissOnClickOutside(View v) {

  }

  /**
   * A caller message overrides every built-in message in setInfoMessage, which is called again so
   * the change shows at once.
   */
  public AuthDlg setDefMessage(String defMessage){
    this.defMessage = defMessage;
    setInfoMessage();
    return this;
  }
}
