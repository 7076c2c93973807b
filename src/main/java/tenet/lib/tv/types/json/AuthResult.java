/*
 * Plain fields of an authentication reply, plus a static LAST_RESULT slot that any code can set.
 */
package tenet.lib.tv.types.json;

public class AuthResult
{
    public static AuthResult LAST_RESULT;

    public int result;
    public int seconds;
    public String status;
    public String session_id;
    public String lsinfo;
    public String login;
    public String randkey;
}
