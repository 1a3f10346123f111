package api;

import app.sync.store.GroupDataWriter;

/**
 * Handles the response like the contact list handler, under the VERIFY_LOGIN tag. buildRequestXml
 * returns the token the server issued.
 */
public class VerifyLoginRequest extends ContactListHandler {
    public VerifyLoginRequest(GroupDataWriter dataStore) {
        super(dataStore, ResponseTag.VERIFY_LOGIN);
    }

    public String buildRequestXml() {
        return contactHandler.getToken();
    }
}
