/*
 * Lets the host app supply what the TV library needs: error texts, base URL, agent, package name,
 * notification display, and settings such as parental control.
 */
package tenet.lib.tv;

import tenet.lib.base.Err;
import tenet.lib.tv.types.NotifList;
import tenet.lib.tv.types.UserMessage;

public interface IPTVAppDelegate {

    String getErrorText(Err err);

    String getBaseUrl();

    String getAgent();

    String getAppPackage();

    void showNotification(NotifList fromJson);

    long getNotificationTimeBeforeBroadcast();

    boolean hasParentalControl();

    String getPhoneLogin();

    String getRazdelName(UserMessage.Type settings);
}
