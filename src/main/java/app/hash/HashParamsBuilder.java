package app.hash;

import androidx.core.util.Pair;

import api.DirectoryService;
import app.data.QueryResult;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;

import java.util.Date;

/**
 * The hash and timestamp that sign an application's URLs for one external user and group. The
 * hash the application holds is used while it is unexpired and was issued for the same user and
 * group; otherwise a new one is asked of the directory server (and kept on the application when
 * it is for the application's own group).
 */
public class HashParamsBuilder {
    private final RApplication application;
    private final String uid;
    private final String gid;
    private final Long contactId;
    private final String token;

    public HashParamsBuilder(RApplication application, String uid, String gid, Long contactId, String token) {
        this.application = application;
        this.uid = uid;
        this.gid = gid;
        this.contactId = contactId;
        this.token = token;
    }

    /**
     * @return first the hash, second the timestamp
     * @throws HashRequestException with the CheetahException code (-116 offline) when the request
     *                              fails, or -7 with the server's message when it refuses
     */
    public Pair<String, String> build() throws HashRequestException {
        Date expires = application.getExpirationTimeAsDate();
        if (application.getViewer_hash() != null && expires != null && new Date().before(expires)
                && uid != null && uid.equals(application.getUid())
                && gid != null && gid.equals(application.getExtGroupID())) {
            return Pair.create(application.getViewer_hash(), application.getTimestamp());
        }

        QueryResult<String[]> result;
        try {
            result = DirectoryService.getAppHash(contactId, token,
                    String.valueOf(application.getApplicationId()), uid, gid);
        } catch (CheetahException e) {
            throw new HashRequestException(e.getErrorCode(), e.getMessage());
        }
        String[] data = result.getValue();
        if (!result.isSuccess() || data[0] == null) {
            throw new HashRequestException(result.getCode(), result.getKey());
        }
        if (gid != null && gid.equals(application.getExtGroupID())) {
            application.setViewer_hash(data[0]);
            application.setTimestamp(data[1]);
            application.setExpiration_time(data[2]);
            application.setUid(uid);
        }
        return Pair.create(data[0], data[1]);
    }
}
