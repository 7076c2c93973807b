/*
 * Lets several focus-change callbacks share one view's single listener slot by forwarding each
 * event to every registered listener in the order Listeners.getList returns them; addFocusListener
 * returns this so registrations can be chained.
 */
package ua.meltevel.androidtvtenettv.view;

import android.view.View;

import tenet.lib.base.utils.Listeners;

public class MultipleFocusChangeListener implements View.OnFocusChangeListener {
    private Listeners<View.OnFocusChangeListener> listeners = new Listeners<>();
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        for (View.OnFocusChangeListener l : listeners.getList()) {
            l.onFocusChange(v, hasFocus);
        }
    }

    public MultipleFocusChangeListener addFocusListener(View.OnFocusChangeListener listener) {
        listeners.registerListener(listener);
        return this;
    }

}
