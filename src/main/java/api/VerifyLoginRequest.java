package api;

import app.sync.store.GroupDataWriter;

/**
 * Handles the response like the contact list handler, under the VERIFY_LOGIN tag. The request body
 * comes from DeviceUtils.
 */
public class VerifyLoginRequest extends ContactListHandler {
    public VerifyLoginRequest(GroupDataWriter dataStore) {
        super(dataStore, ResponseTag.VERIFY_LOGIN);
    }

    @Override
    public String buildRequestXml() {
        return DeviceUtils.getVerifyLoginXml();
    }
}
