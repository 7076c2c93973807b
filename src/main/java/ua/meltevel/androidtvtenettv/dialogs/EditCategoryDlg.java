/*
 * Options dialog for one custom category: inline rename or deletion behind a confirmation. create
 * must be called before show, because it sets the category, the callback and all actions. After a
 * successful rename or delete, the dialog dismisses itself and runs onChange. Cancelling the
 * delete confirmation reopens a fresh EditCategoryDlg for the same category.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.content.Context;
import android.text.TextUtils;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.TvCategory;

import ua.meltevel.androidtvtenettv.R;

public class EditCategoryDlg extends RightMenuDlg {
    private static final int ID_RENAME = 1001;
    private static final int ID_DELETE = 1002;
    private Runnable onChange;
    private TvCategory mCategory;

    public EditCategoryDlg(Context context) {
        super(context);
    }

    public EditCategoryDlg create(TvCategory category, Runnable onChange) {
        this.onChange = onChange;
        mCategory = category;
        setDrawable(R.drawable.ic_category);
        setTitle(category.name);
        setBackgroundImage(0);
        setMessage(R.string.edit_category_msg);
        addIconAction(R.drawable.ic_edit, R.string.rename, ID_RENAME);
        addIconAction(R.drawable.ic_close, R.string.delete_cat_item, ID_DELETE);
        addCancelIcon();
        return this;
    }

    void rename(String newName) {
        // A null or empty name shows an error and keeps the dialog open for another attempt.
        if (TextUtils.isEmpty(newName)) {
            setError(R.string.err_empty_name);
            return;
        }
        IPTV.get().renameCustomCategory(mCategory, newName);
        dismiss();
        if (onChange != null) {
            onChange.run();
        }
    }

    @Override
    void onActionEdited(MenuAction action, String editText) {
        if (action.getIntId() == ID_RENAME) {
            rename(editText);
        } else
            super.onActionEdited(action, editText);
    }

    @Override
    void onActionEditCancel(MenuAction action) {
        if (action.getIntId() == ID_RENAME) {
            // Reverts the setEditable(1) applied on click and redraws the row before the base
            // handling runs.
            action.setEditable(-1);
            updateAction(ID_RENAME);
        }
        super.onActionEditCancel(action);
    }

    @Override
    void onMenuActionClicked(MenuAction action, int position) {
        // Ids other than the three handled cases are ignored.
        switch (action.getIntId()) {
            // cancel item
            case -1:
                super.onMenuActionClicked(action, position);
                break;
            case ID_RENAME:
                // Marks the row editable and redraws it; editing starts 200 ms later rather than
                // immediately.
                action.setEditable(1);
                updateAction(ID_RENAME);
                postDelayed(() -> setActionEdit(ID_RENAME), 200);
                break;
            case ID_DELETE:
                showDeleteConfirm();
                break;
        }
    }

    private void showDeleteConfirm() {
        // This dialog closes first. On the confirmation, position -1 rebuilds a new
        // EditCategoryDlg with the same category and callback, and any other position deletes.
        dismiss();
        new RightMenuDlg(getContext()).setBackgroundImage(0).setDrawable(R.drawable.ic_close)
                .setTitle(mCategory.getName().toString()).setMessage(R.string.delete_cat_confirm)
                .addIconAction(R.drawable.ic_close, R.string.delete_cat_item, R.drawable.ic_close).addCancelIcon()
                .setOnActionClick((dlg, pos) -> {
                    if (pos == -1) {
                        new EditCategoryDlg(getActivity()).create(mCategory, onChange).show();
                    } else
                        deleteCategory();
                }).show();
    }

    /**
     * Called from the confirmation lambda on the already dismissed instance, so dismiss() runs a
     * second time here.
     */
    void deleteCategory() {
        IPTV.get().deleteCustomCategory(mCategory);
        dismiss();
        if (onChange != null) {
            onChange.run();
        }
    }
}
