package arguments;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;

/**
 * What the comments host hands to its comments screen once it is attached: the feed item and the
 * signed-in member it works for.
 */
public interface ArgumentSetter {
    void setAppId(String appId);

    void setUid(String uid);

    void setGroupName(String groupName);

    void setFileBucketItemId(String fileBucketItemId);

    void setApplication(RApplication application);

    void setMyContactId(Long myContactId);

    void setToken(String token);
}
