/*
 * Declares the contract for items under parental control: an id-named item with a lock flag and
 * the id of the service it belongs to.
 */
package tenet.lib.tv.types;

import tenet.lib.base.Interfaces;

public interface IPTVInterfaces {

    /**
     * #####################################################################################
     * IParentalControl
     */
    public interface IParentalControl extends Interfaces.IdNamed {

        /**
         * These constants are the service ids that getServiceId returns.
         */
        String CHANNEL_SERVICE_ID = "2";
        String CINEMA_SERVICE_ID = "3";
        String FILM_SERVICE_ID = "1000";

        boolean isParentalControl();
        void setParentalControl(boolean parentalControl);
        String getServiceId();
    }

}
