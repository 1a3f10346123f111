package userdata;

import java.util.Map;

/**
 * User data whose upload failed, by application group id, kept for a later retry (stored as JSON).
 */
public class FailedUploads {
    public Map<Long, UserData> userDataByGroupIds;
}
