package app.data;

/**
 * The contact's hide settings from the server's "hide" element, one "yes"/"no" per field.
 */
public class ContactInfo {
    public String email;
    public String cellPhone;
    public String homePhone;
    public String workPhone;
    public String name;
    public String address;
    public String all;
}
