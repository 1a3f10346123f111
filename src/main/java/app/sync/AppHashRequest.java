package app.sync;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;

import java.util.List;

import app.core.SignedUrlBuilder;
import app.items.ContactDao;

/**
 * Signs the URL of each application in turn for the signed-in contact: the application's own uid,
 * else the contact's external id in the application's group. The first failure stops the run.
 */
public class AppHashRequest {
    private final List<RApplication> applications;
    private final Long contactId;
    private final String token;

    public AppHashRequest(List<RApplication> applications, Long contactId, String token) {
        this.applications = applications;
        this.contactId = contactId;
        this.token = token;
    }

    public void execute() throws HashRequestException {
        ContactDao contactDao = new ContactDao();
        for (RApplication app : applications) {
            String uid = app.getUid() != null ? app.getUid() : contactDao.getExtUserId(contactId, app.getGroupID());
            SignedUrlBuilder.buildSignedUrl(app, uid, app.getExtGroupID(), contactId, token);
        }
    }
}
