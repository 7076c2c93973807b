/*
 * Shows a right-side menu with one editable name field and a cancel action, and starts editing the
 * name at once. Confirming a non-empty name closes the dialog and creates a custom TV category.
 * The new category then goes to the optional caller callback and to the app-wide category-change
 * listeners.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.app.Activity;
import android.text.TextUtils;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.TvCategory;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class AddCategoryDlg extends RightMenuDlg {
  /**
   * Id of the name field, checked in onActionEdited to tell its edits from other actions.
   */
  private static final int ID_NAME = 100;
  private OnAddCategory onAddCategory;

  public AddCategoryDlg(Activity activity) {
    super(activity);
  }

  public AddCategoryDlg create() {
    return create(null);
  }

  public AddCategoryDlg create(OnAddCategory onAddCategory) {
    this.onAddCategory = onAddCategory;

    setTitle(R.string.add_new_category);
    setMessage(R.string.add_new_category_msg);

    addEditableIcon(ID_NAME, R.string.enter_name, R.drawable.ic_add_circle);
    // The cancel action uses id -1, which never matches ID_NAME, so it gets only the base
    // handling.
    addIconAction(R.drawable.ic_back, R.string.cancel, -1);

    startEdit(ID_NAME);
    return this;
  }

  @Override
  void onActionEdited(MenuAction action, String newText) {
    if (action.getIntId() == ID_NAME) {
      // An empty name shows an error and returns early, skipping the base handling so the dialog
      // stays open for another try.
      if (TextUtils.isEmpty(newText)) {
        setError(R.string.err_empty_name);
        return;
      }
      // Closes first, then creates the category, then notifies the caller callback before the
      // global listeners.
      dismiss();
      TvCategory cat = IPTV.get().addCustomCategory(newText);
      if (onAddCategory != null)
        onAddCategory.onAddCategory(cat);
      App.listeners().addCategoryChange.notifyChange(cat);

    }
    super.onActionEdited(action, newText);
  }

  public interface OnAddCategory {
    public void onAddCategory(TvCategory cat);
  }
}
