package app.contacts;

/**
 * Identifies the different steps of the registration process.
 */
public enum RegistrationStep {
    /**
     * Registration step.
     */
    Registration,
    /**
     * Activation step.
     */
    Activation
}
