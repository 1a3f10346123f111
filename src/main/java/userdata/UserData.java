package userdata;

/**
 * Login data waiting to be sent to the contact-update applications (stored as JSON).
 */
public class UserData {
    public int loginCount;
    public String loginDate;
    public int retryCount;
}
