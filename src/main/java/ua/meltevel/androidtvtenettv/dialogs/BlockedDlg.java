/*
 * Shows a dialog telling the user the portal is blocked, and passes the chosen action id to the
 * caller's listener. Lifecell accounts get a refresh action and their own text; other accounts get
 * a payment action. Authorization and exit are offered in every case, and clicks outside do not
 * close the dialog.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import androidx.fragment.app.FragmentActivity;

import tenet.lib.tv.IPTV;

import ua.meltevel.androidtvtenettv.R;

public class BlockedDlg extends RightMenuDlg {
  public static final int ID_EXIT = 1;
  public static final int ID_AUTH = 2;
  public static final int ID_PAYMENT = 3;
  public static final int ID_REFRESH = 4;

  public BlockedDlg(FragmentActivity activity) {
    super(activity);
  }

  public void create(OnActionClick onActionClick) {
    setTitle(R.string.portal_blocked_title);
    // The Lifecell check decides between refresh and payment; the auth and exit actions added
    // below appear in both cases.
    if(IPTV.getData().isLifeCell()){
      addAction(IPTV.str("Обновить портал"), ID_REFRESH);
      setMessage(IPTV.str("lifecell_block_text"));
    } else {
      setMessage(R.string.portal_blocked);
      addAction(R.string.payment, ID_PAYMENT);
    }
    addAction(R.string.auth, ID_AUTH);
    addAction(R.string.exit, ID_EXIT);
    setOnActionClick(onActionClick);
    show();
  }

  @Override
  protected boolean dissmissDialogOnEmptyClick() {
    return false;
  }
}
