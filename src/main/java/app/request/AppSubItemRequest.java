package app.request;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;

public class AppSubItemRequest extends TaskResult {
    private AppSubItem subItem;
    private boolean enabled;
    private RApplication app;
    private String token;

    /**
     * Constructs an AppSubItemRequest.
     *
     * @param list      request key.
     * @param strings           request tag.
     * @param token     token string.
     * @param app       application.
     * @param subItem      sub-item of the application.
     * @param enabled     enabled flag.
     * @param state    retry indicator.
     */
    public AppSubItemRequest(String list, String strings, String token, RApplication app, AppSubItem subItem, boolean enabled, boolean state) {
        // The type is fixed to WebGetHash. getToken returns app and getApp returns the token
        // string. The enabled flag is read through isEnabled.
        super(list, strings, RequestType.WebGetHash, state);
        this.token = token;
        this.app = app;
        this.subItem = subItem;
        this.enabled = enabled;
    }

    /** @return application for this request. */
    public RApplication getToken() {
        return app;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public AppSubItem getSubItem() {
        return subItem;
    }

    public String getApp() {
        return token;
    }
}
