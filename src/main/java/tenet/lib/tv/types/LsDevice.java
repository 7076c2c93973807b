/*
 * Describes a registered set-top device; its display name prefers PRISTAVKA_NAME and falls back to
 * STB_NAME.
 */
package tenet.lib.tv.types;

import android.text.TextUtils;

import tenet.lib.base.Interfaces;

public class LsDevice implements Interfaces.IdNamed{

        public String PRISTAVKA_NAME;
        public String STB_NAME;
        public String TVAL_ID;
        public String TVAL_MAC_ADDR;
        public String TVAL_MAC_ADDR_2;
        public String TIMETO;


        public CharSequence getName(boolean forIdent) {
        String name = TextUtils.isEmpty(PRISTAVKA_NAME) ? STB_NAME : PRISTAVKA_NAME;
        // For identification the MAC address comes first, giving "MAC (name)".
        return forIdent ? TVAL_MAC_ADDR + " (" + name + ")" : name;
    }
        @Override
        public CharSequence getName() {
        return getName(false);
    }
        @Override
        public String getId() {
        return TVAL_ID;
    }

}
