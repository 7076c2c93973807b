/*
 * Plain fields of an SMS authentication reply, all kept as strings.
 */
package tenet.lib.tv.types.json;

public class SmsAuthResult {
    public String status;
    public String session_id;
    public String login;
    public String result;
}
