package records;

/**
 * The ways a contact can be reached by default: e-mail, SMS and phone.
 */
public enum ChannelType {
    EMAIL, SMS, PHONE
}
