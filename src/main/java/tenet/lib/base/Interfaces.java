/*
 * Small contracts for named, identified and described items, where named items are also
 * Serializable, plus a callback carrying a load result and its error.
 */
package tenet.lib.base;

import java.io.Serializable;

public interface Interfaces {
    public interface Named extends Interfaces, Serializable {
        CharSequence getName();
    }

    public interface IdNamed extends Named{
        String getId();
    }

    public interface Descripted {
        CharSequence getDescription();
    }

    public interface OnLoad<TYPE>{
        void onLoad(TYPE result, Throwable err);
    }


}
