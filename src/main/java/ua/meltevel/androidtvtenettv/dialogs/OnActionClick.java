package ua.meltevel.androidtvtenettv.dialogs;

/**
 * ID_OK is 42, and ID_CANCEL and POS_CANCEL are both -1. Callers compare `which` with POS_CANCEL
 * to detect cancelling.
 */
public interface OnActionClick {
    int ID_OK = 42;
    int ID_CANCEL = -1;
    int POS_CANCEL = -1;

    void onActionClick(Dlg dialog, int which);

    interface Dlg {
        /**
         * Called to close the dialog.
         */
        void dismiss();

        /**
         * Last clicked action id. See {@link OnActionClick#ID_OK} and {@link OnActionClick#ID_CANCEL}
         */
        long getClickedId();

        /**
         * Last clicked action pos. See {@link OnActionClick#POS_CANCEL}
         */
        int getClickedPos();

        /**
         * Last clicked action tag.
         */
        Object getClickedTag();

    }

    interface OnBackPress {
        /**
         * Called when the user presses the back button.
         *
         * @return Returns true if it handles back press. False otherwise.
         */
        boolean onBackPress();
    }
}
