/*
 * Fields of a server reply. isOk compares status with "ok", and the other constants name further
 * reply strings.
 */
package tenet.lib.tv.types;

/**
 * Class for save details about different server answers like Login
 */
public class State {
    final public static String PHONE_EXIST = "phone_exist";
    final public static String OK = "ok";
    final public static String SMS_SEND = "sms_send";
    final public static String OTHER_TECH = "other_tech";
    final public static String PHONE_NOT_FOUND = "phone_not_found";

    public String login, session_id, status, allready_exist, tech, type, phoneanswer;

    public boolean isOk() {
        return OK.equals(status);
    }
}
