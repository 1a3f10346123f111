package app.request;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;

/**
 * Web hash request containing a CheckInItem, application, token and force flag.
 * Extends TaskResult to provide request metadata.
 */
public class CheckOutRequest extends TaskResult {
    private CheckInItem item;
    private boolean force;
    private RApplication app;
    private String token;

    /**
     * Constructs a CheckOutRequest.
     *
     * @param list      request key.
     * @param strings           request tag.
     * @param token     token string.
     * @param app       application.
     * @param item      CheckInItem of this request.
     * @param force     force flag.
     * @param state    retry indicator.
     */
    public CheckOutRequest(String list, String strings, String token, RApplication app, CheckInItem item, boolean force, boolean state) {
        // The type is fixed to WebGetHash, so callers cannot choose it. app and force are stored
        // without getters. isForce returns the token string, not the force flag.
        super(list, strings, RequestType.WebGetHash, state);
        this.token = token;
        this.app = app;
        this.item = item;
        this.force = force;
    }

    /** @return CheckInItem for this request. */
    public CheckInItem getItem() {
        return item;
    }

    /** @return token string. */
    public String isForce() {
        return token;
    }
}
