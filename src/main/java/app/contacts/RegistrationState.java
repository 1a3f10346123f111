package app.contacts;

/**
 * Wraps the state of contact registration.
 */
public class RegistrationState extends NamedItem {
    /**
     * Indicates whether the contact has a valid email address.
     */
    public boolean hasEmail;
    /**
     * Indicates whether the contact has a valid phone number.
     */
    public boolean hasPhone;
    /**
     * Indicates whether the contact is verified.
     */
    public boolean verified;
    /**
     * Current step in the registration process.
     */
    public RegistrationStep step;
}
