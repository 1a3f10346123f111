package app.request;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;

public class AppSubRequest extends TaskResult {
    private AppSubItem subItem;
    private boolean force;
    private RApplication app;
    private String token;

    /**
     * Constructs an AppSubRequest.
     *
     * @param list      request key.
     * @param strings           request tag.
     * @param token     token string.
     * @param app       application.
     * @param subItem      sub-item of the application.
     * @param force     force flag.
     * @param state    retry indicator.
     */
    public AppSubRequest(String list, String strings, String token, RApplication app, AppSubItem subItem, boolean force, boolean state) {
        // The type is fixed to WebGetHash. getToken returns the application and isForce returns
        // the token string. subItem and force have no getters.
        super(list, strings, RequestType.WebGetHash, state);
        this.token = token;
        this.app = app;
        this.subItem = subItem;
        this.force = force;
    }

    /** @return application for this request. */
    public RApplication getToken() {
        return app;
    }

    /** @return token string. */
    public String isForce() {
        return token;
    }
}
