/*
 * Builds the XML request bodies the client sends to the server, each returned as a plain String
 * assembled with StringBuilder. Most builders write the XML declaration and a root element, then
 * add the contact id and token through contactAuthXml or the fuller auth block from
 * buildAuthHeader. They then append the shared device and app block from getDeviceAndAppInfo and
 * close the root. The append helpers skip null values, so optional fields drop out of the output,
 * while values joined with "" are always written, as the text null when missing. Three static
 * fields cache the device block, the app version string and the device id for the process.
 */
package api;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.pm.PackageInfoCompat;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NotificationChannel;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Recruit;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.installations.FirebaseInstallations;

import app.core.AppUtils;
import app.core.DateFormatter;
import app.helpers.DirectoryFacade;
import app.items.ContactDao;
import app.types.ApplicationType;
import app.permission.core.PreferencesManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiRequests {
    /**
     * Full device and app XML block, built on the first getDeviceAndAppInfo call and then reused
     * as is.
     */
    private static String cachedDeviceInfo = null;
    /**
     * App name and version string from getAppVersionInfo, such as "Name, Version 1.2 (34)"; null
     * means it has not been computed yet.
     */
    private static String cachedAppInfo = null;
    /**
     * Device identifier written as uuid by buildAuthHeader; it stays null until getDeviceId reads
     * it or the asynchronous lookup calls setDeviceId.
     */
    private static String deviceId;

    /**
     * Unfiltered form: no groupId element, and skip_apps is left out.
     */
    public static String buildGroupListRequest(Long contactId,
                                               String token) {
        return buildGroupListRequestFiltered(contactId, token, null, false);
    }

    /**
     * Group list request at api 2; groupId is written only when non-null, and skip_apps appears
     * only as True, never as False, because the flag is checked before the element is added.
     */
    public static String buildGroupListRequestFiltered(Long contactId,
                                                       String token,
                                                       Long groupId,
                                                       boolean skip_apps) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<directoryGroupListRequest>");
        sb.append(contactAuthXml(contactId, token));
        appendElement(sb, "api", "2");
        appendLongElement(sb, "groupId", groupId);
        if (skip_apps) {
            appendBooleanElement(sb, "skip_apps", true);
        }
        sb.append(getDeviceAndAppInfo());
        sb.append("</directoryGroupListRequest>");
        return sb.toString();
    }

    /**
     * Wraps the contact id and token in their elements; StringBuilder writes a null id or token as
     * the text null, so unlike appendElement these two are never dropped.
     */
    private static StringBuilder contactAuthXml(Long contactId, String token) {
        return new StringBuilder()
                .append("<contactId>")
                .append(contactId)
                .append("</contactId>")
                .append("<token>")
                .append(token)
                .append("</token>");
    }

    /**
     * Same envelope as the other contact requests: credentials, then the device block, with no
     * extra fields.
     */
    public static String buildGroupStatusesRequest(Long contactId,
                                                   String token) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<directoryGetGroupStatuses>");
        sb.append(contactAuthXml(contactId, token));
        sb.append(getDeviceAndAppInfo());
        sb.append("</directoryGetGroupStatuses>");
        return sb.toString();
    }

    /**
     * Actions for buildModifyFavoriteRequest; the label is the exact text sent in the action
     * element, so DELETE becomes Delete.
     */
    public enum FavoriteAction {
        ADD("Add"), DELETE("Delete"), CHANGE("Change");
        private String label;

        FavoriteAction(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    ;

    /**
     * action must not be null, since its label is read unconditionally; each of the other ids is
     * written only when non-null.
     */
    public static String buildModifyFavoriteRequest(Long contactId,
                                                    String token,
                                                    FavoriteAction action,
                                                    Long favoriteContactId,
                                                    Long favoriteId,
                                                    Long defaultEmailAttributeId,
                                                    Long defaultSMSAttributeId,
                                                    Long defaultPhoneAttributeId) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<directoryModifyFavoriteRequest>");
        sb.append(contactAuthXml(contactId, token));
        appendElement(sb, "action", action.getLabel());
        // favoriteId is sent only for DELETE and CHANGE: ADD with favoriteId 5 writes no
        // favoriteId, while CHANGE with 5 writes <favoriteId>5</favoriteId>.
        if (favoriteId != null && (action == FavoriteAction.DELETE || action == FavoriteAction.CHANGE)) {
            appendElement(sb, "favoriteId", "" + favoriteId);
        }
        if (favoriteContactId != null) {
            appendElement(sb, "favoriteContactId", "" + favoriteContactId);
        }
        if (defaultEmailAttributeId != null) {
            appendElement(sb, "defaultEmailAttributeId", "" + defaultEmailAttributeId);
        }
        if (defaultSMSAttributeId != null) {
            appendElement(sb, "defaultSMSAttributeId", "" + defaultSMSAttributeId);
        }
        if (defaultPhoneAttributeId != null) {
            appendElement(sb, "defaultPhoneAttributeId", "" + defaultPhoneAttributeId);
        }
        sb.append(getDeviceAndAppInfo());
        sb.append("</directoryModifyFavoriteRequest>");
        return sb.toString();
    }

    /**
     * Sends the auth block before the channel list, then one organizationId element per non-null
     * id from the application; no device block is appended. Channel names come from
     * AppUtils.getChannelNames, and null names are skipped.
     */
    public static String buildChannelsSubscriptionRequest(Long contactId,
                                                          String token,
                                                          List<NotificationChannel> notificationChannels) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<channelsSubscription>");
        appendElement(sb, "api", "2");
        sb.append(buildAuthHeader(contactId, token, null));
        // The channels wrapper is always written, so an empty or null name list yields
        // <channels></channels>.
        sb.append("<channels>");
        appendElements(sb, "channel", AppUtils.getChannelNames(notificationChannels));
        sb.append("</channels>");

        // organizationId tags
        appendArrayElements(sb, "organizationId", DCApplication.getInstance().getOrganizationIds());
        sb.append("</channelsSubscription>");
        return sb.toString();
    }

    /**
     * Same root element as buildChannelsSubscriptionRequest; it differs by the subscribed element
     * set to 1 and by having no channel list.
     */
    public static String buildChannelsSubscribedRequest(Long contactId, String token) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<channelsSubscription>");
        appendElement(sb, "api", "2");
        appendElement(sb, "subscribed", "1");
        sb.append(buildAuthHeader(contactId, token, null));
        // organizationId tags
        appendArrayElements(sb, "organizationId", DCApplication.getInstance().getOrganizationIds());
        sb.append("</channelsSubscription>");
        return sb.toString();
    }

    /**
     * Clears the cached version string and device id so the next getAppVersionInfo or getDeviceId
     * call reads them again; it shares the class lock with getAppVersionInfo and buildAuthHeader.
     */
    public static synchronized void resetCachedValues() {
        cachedAppInfo = null;
        deviceId = null;
    }

    /**
     * Computed once under the class lock and then cached. With app name Dir, versionName 1.2 and
     * version code 34 the result is "Dir, Version 1.2 (34)"; if the package lookup fails it is
     * "Dir, Version version not found (0)".
     */
    public static synchronized String getAppVersionInfo() {
        // check to see if we have already stored the app info - if so, don't go looking again
        if (cachedAppInfo == null) {
            StringBuilder sb = new StringBuilder();
            DCApplication app = DCApplication.getInstance();

            sb.append(app.getAppName() + ", ");
            String version = "version not found";
            long versionCode = 0;
            try {
                PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                version = pInfo.versionName;
                // PackageInfoCompat returns the long version code on API 28 and later and the int
                // versionCode before that.
                versionCode = PackageInfoCompat.getLongVersionCode(pInfo);

            } catch (PackageManager.NameNotFoundException e) {
                // found nothing, so use default unknown message.
            }
            sb.append("Version " + version);
            sb.append(" (" + versionCode + ")");
            cachedAppInfo = sb.toString();
        }
        return cachedAppInfo;
    }

    /**
     * On API 29 and later the id comes from the Firebase installation id, fetched asynchronously.
     * The call only registers a listener and returns the current field, which stays null until
     * onSuccess runs setDeviceId, and each call made before then registers one more listener.
     * Earlier versions read ANDROID_ID synchronously.
     */
    public static String getDeviceId() {
        if (deviceId == null) {
            if (Build.VERSION.SDK_INT >= 29) {
                FirebaseInstallations.getInstance().getId().addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(@NonNull String s) {
                        setDeviceId(s);
                    }
                });
            } else {
                deviceId = Settings.Secure.getString(DCApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        return deviceId;
    }

    /**
     * Package-private so the success listener can store the id; it overwrites any value already
     * held.
     */
    static void setDeviceId(String deviceId) {
        ApiRequests.deviceId = deviceId;
    }

    /**
     * The block is built by buildDeviceAndAppInfo on first use, and the same string, organization
     * ids included, is appended to every later request for the life of the process.
     */
    public static String getDeviceAndAppInfo() {
        if (cachedDeviceInfo == null) {
            cachedDeviceInfo = buildDeviceAndAppInfo();
        }
        return cachedDeviceInfo;
    }

    /**
     * With model M and release R the device text is "M Android R". A null model drops the model
     * and its space, and a null release leaves only "Android ". The app text uses the
     * getAppVersionInfo format but is read here directly, not from that method's cache.
     */
    public static String buildDeviceAndAppInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("<device><![CDATA[");
        if (Build.MODEL != null) {
            sb.append(Build.MODEL + " ");
        }

        sb.append("Android ");
        if (Build.VERSION.RELEASE != null) {
            sb.append(Build.VERSION.RELEASE);
        }
        sb.append("]]></device>");

        DCApplication app = DCApplication.getInstance();
        sb.append("<app><![CDATA[");
        sb.append(app.getAppName() + ", ");
        String version = "version not found";
        long versionCode = 0;
        try {
            PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = PackageInfoCompat.getLongVersionCode(pInfo);

        } catch (PackageManager.NameNotFoundException e) {
            // found nothing, so use default unknown message.
        }
        sb.append("Version " + version);
        sb.append(" (" + versionCode + ")");
        sb.append("]]></app>");

        // organizationId tags
        appendArrayElements(sb, "organizationId", DCApplication.getInstance().getOrganizationIds());

        return sb.toString();
    }

    /**
     * Wraps the email element in directoryAuthRequest together with the device block, through
     * buildAuthRequest.
     */
    public static String buildEmailAuthRequest(String email) {
        return buildAuthRequest(new StringBuilder()
                .append("<email>")
                .append(email)
                .append("</email>"));
    }

    /**
     * The email, then contactId and groupId only when non-null, are handed to
     * buildAuthVerifyRequest, which adds the auth token, api 3 and load_profile.
     */
    public static String buildEmailVerifyRequest(String email,
                                                 String authToken,
                                                 Long contactId,
                                                 Long groupId) {
        StringBuilder sb = new StringBuilder();
        sb.append("<email>");
        sb.append(email);
        sb.append("</email>");
        if (contactId != null) {
            sb.append("<contactId>");
            sb.append(contactId);
            sb.append("</contactId>");
        }
        if (groupId != null) {
            sb.append("<groupId>");
            sb.append(groupId);
            sb.append("</groupId>");
        }
        return buildAuthVerifyRequest(sb, authToken);
    }

    /**
     * Here api 2 is written as a literal ahead of the credentials, not after them as in
     * buildGroupListRequestFiltered.
     */
    public static String buildFavoritesRequest(Long contactId,
                                               String token) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<directoryFavoritesRequest>");
        sb.append("<api>2</api>");
        sb.append(contactAuthXml(contactId, token));
        sb.append(getDeviceAndAppInfo());
        sb.append("</directoryFavoritesRequest>");
        return sb.toString();
    }

    /**
     * Credentials and device block only.
     */
    public static String buildFeaturesRequest(Long contactId,
                                              String token) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<directoryFeaturesRequest>");
        sb.append(contactAuthXml(contactId, token));
        sb.append(getDeviceAndAppInfo());
        sb.append("</directoryFeaturesRequest>");
        return sb.toString();
    }

    /**
     * Uses the fuller auth block from buildAuthHeader with no group, then api 2 and gids; gids is
     * omitted when getGroupIdsList finds no applications. Organization ids come straight from the
     * application, and the device block is not appended here.
     */
    public static String buildProfileRequest(Long contactId,
                                             String token) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<directoryProfileRequest>");
        sb.append(buildAuthHeader(contactId, token, null));
        appendElement(sb, "api", "2");
        appendElement(sb, "gids", getGroupIdsList());

        // organizationId tags
        appendArrayElements(sb, "organizationId", DCApplication.getInstance().getOrganizationIds());
        sb.append("</directoryProfileRequest>");
        return sb.toString();
    }

    /**
     * Comma-joins the group ids of every stored application of the contact update type; a null or
     * empty lookup returns null, so appendElement drops gids. Three applications in groups 4, 9
     * and 9 give "4,9,9": duplicates are kept, and no trailing comma appears because the loop
     * stops one short and the last id is added after it.
     */
    private static String getGroupIdsList() {
        List<String> types = new ArrayList<>();
        types.add(ApplicationType.CONTACT_UPDATE.getTypeName());
        List<RApplication> rApplications = DirectoryFacade.getApplicationsByTypes(types);
        if (rApplications == null || rApplications.size() == 0) {
            return null;
        } else {
            String groups = "";
            for (int i = 0; i < rApplications.size() - 1; i++) {
                groups += rApplications.get(i).getGroupId() + ",";
            }
            groups += rApplications.get(rApplications.size() - 1).getGroupId();
            return groups;
        }
    }

    /**
     * Sends the privacy overrides for each given application through appendSettings, after the
     * device block; if no override is set, the request carries no settings element.
     */
    public static String buildProfileRequestWithSettings(
            Long contactId,
            String token,
            List<RApplication> dummies) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<directoryProfileRequest>");
        sb.append(contactAuthXml(contactId, token));
        sb.append(getDeviceAndAppInfo());
        appendSettings(sb, dummies);
        sb.append("</directoryProfileRequest>");
        return sb.toString();
    }

    /**
     * Key for the per-call uid cache in buildAppsHashRequest: contact 7 and group 12 give "7_12",
     * and a null group gives "7_null".
     */
    private static String contactGroupKey(Long contactId, Long groupId) {
        return "" + contactId + "_" + groupId;
    }

    /**
     * Writes one item per application with its id, external group id and external user id. A
     * missing uid is looked up through ContactDao once per contact and group, cached for the rest
     * of this call, and written back into the RApplication, so the caller's objects are changed.
     */
    public static String buildAppsHashRequest(Long contactId,
                                              String token,
                                              List<RApplication> apps) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<AppsHashRequest>");
        sb.append(contactAuthXml(contactId, token));

        Map<String, String> uidCache = new HashMap<>();
        ContactDao contactDao = new ContactDao();
        for (RApplication rapp : apps) {
            String uid = rapp.getUid();
            if (uid == null) {
                // containsKey is used rather than a null check, so a lookup that returned null is
                // cached too and not repeated for the same group.
                if (uidCache.containsKey(contactGroupKey(contactId, rapp.getGroupId()))) {
                    uid = uidCache.get(contactGroupKey(contactId, rapp.getGroupId()));
                } else {
                    uid = contactDao.getExtUserId(contactId, rapp.getGroupId());
                    uidCache.put(contactGroupKey(contactId, rapp.getGroupId()), uid);
                }
                // Stores the uid, possibly null, on the application; a later call skips the lookup
                // only if the stored value is non-null.
                rapp.setUid(uid);
            }

            sb.append("<item>");
            // The application id is concatenated, so it is always written, as the text null when
            // missing; egid and euid are dropped when null.
            appendElement(sb, "id", "" + rapp.getApplicationId());
            appendElement(sb, "egid", rapp.getExtGroupID());
            appendElement(sb, "euid", uid);
            sb.append("</item>");
        }

        sb.append(getDeviceAndAppInfo());
        sb.append("</AppsHashRequest>");
        return sb.toString();
    }

    /**
     * Reads the seven hide overrides once. When at least one is set, each application gets its own
     * settings element with its group id and all seven flags; an empty list appends nothing.
     * Returns the same builder it was given.
     */
    private static StringBuilder appendSettings(StringBuilder sb, List<RApplication> apps) {
        PreferencesManager manager = new PreferencesManager();
        String name = manager.getHideCalendarOverride();
        String email = manager.getHideEmailOverride();
        String cell = manager.getHideCellPhoneOverride();
        String work = manager.getHideWorkPhoneOverride();
        String home = manager.getHideHomePhoneOverride();
        String addr = manager.getHideAddressOverride();
        String all = manager.getHideAllOverride();

        if (name != null || email != null || cell != null || work != null || home != null || addr != null || all != null) {
            // Formatted once before the loop, so every settings element in one request carries the
            // same timestamp.
            String timestamp = DateFormatter.formatDateTime(new Date());
            for (RApplication rapp : apps) {
                sb.append("<settings>");
                appendElement(sb, "gid", "" + rapp.getGroupId());
                // Values pass through toBooleanString, and the tag names use snake_case,
                // unlike buildContactUpdateXml.
                sb.append("<hide>");
                appendElement(sb, "email", AppUtils.toBooleanString(email));
                appendElement(sb, "name", AppUtils.toBooleanString(name));
                appendElement(sb, "cell_phone", AppUtils.toBooleanString(cell));
                appendElement(sb, "work_phone", AppUtils.toBooleanString(work));
                appendElement(sb, "home_phone", AppUtils.toBooleanString(home));
                appendElement(sb, "address", AppUtils.toBooleanString(addr));
                appendElement(sb, "all", AppUtils.toBooleanString(all));
                sb.append("</hide>");
                appendCdataElement(sb, "timestamp", timestamp);
                sb.append("</settings>");
            }
        }
        return sb;
    }

    /**
     * Single-application form of buildAppsHashRequest: each of the three ids is dropped when null,
     * and no uid lookup is made.
     */
    public static String buildApplicationHashRequest(Long contactId,
                                                     String token,
                                                     String applicationId,
                                                     String uid,
                                                     String egid) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<directoryApplicationHashRequest>");
        sb.append(contactAuthXml(contactId, token));
        appendElement(sb, "applicationID", applicationId);
        appendElement(sb, "externalUserID", uid);
        appendElement(sb, "externalGroupID", egid);
        sb.append(getDeviceAndAppInfo());
        sb.append("</directoryApplicationHashRequest>");
        return sb.toString();
    }

    /**
     * Requests attribute types with no group; the group form adds groupId only when it is
     * non-null.
     */
    public static String buildAttributeTypeRequest(Long contactId,
                                                   String token) {
        return buildAttributeTypeRequestForGroup(contactId, token, null);
    }

    public static String buildAttributeTypeRequestForGroup(Long contactId,
                                                           String token,
                                                           Long groupId) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<directoryAttributeTypeRequest>");
        sb.append(contactAuthXml(contactId, token));
        appendLongElement(sb, "groupId", groupId);
        sb.append(getDeviceAndAppInfo());
        sb.append("</directoryAttributeTypeRequest>");
        return sb.toString();
    }

    /**
     * Both ids are concatenated into strings, so each element is always written, with the text
     * null when an id is missing.
     */
    public static String buildJoinNewGroupRequest(Long contactId,
                                                  String token,
                                                  Long groupId,
                                                  Long replaceContactId) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<directoryJoinNewGroup>");
        sb.append(contactAuthXml(contactId, token));
        appendElement(sb, "groupId", "" + groupId);
        appendElement(sb, "replaceContactId", "" + replaceContactId);
        sb.append(getDeviceAndAppInfo());
        sb.append("</directoryJoinNewGroup>");
        return sb.toString();
    }

    /**
     * Credentials and device block only.
     */
    public static String buildFindNewGroupsRequest(Long contactId,
                                                   String token) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<directoryFindNewGroups>");
        sb.append(contactAuthXml(contactId, token));
        sb.append(getDeviceAndAppInfo());
        sb.append("</directoryFindNewGroups>");
        return sb.toString();
    }

    /**
     * Phone form of buildEmailAuthRequest; the number is written exactly as given.
     */
    public static String buildPhoneAuthRequest(String phone) {
        return buildAuthRequest(new StringBuilder()
                .append("<phone>")
                .append(phone)
                .append("</phone>"));
    }

    /**
     * Phone form of buildEmailVerifyRequest: contactId and groupId are added only when non-null.
     */
    public static String buildPhoneVerifyRequest(String phone,
                                                 String authToken,
                                                 Long contactId,
                                                 Long groupId) {
        StringBuilder sb = new StringBuilder();
        sb.append("<phone>");
        sb.append(phone);
        sb.append("</phone>");
        if (contactId != null) {
            sb.append("<contactId>");
            sb.append(contactId);
            sb.append("</contactId>");
        }
        if (groupId != null) {
            sb.append("<groupId>");
            sb.append(groupId);
            sb.append("</groupId>");
        }
        return buildAuthVerifyRequest(sb, authToken);
    }

    /**
     * Shared envelope for the first authentication step: the caller's fragment, then the device
     * block.
     */
    private static String buildAuthRequest(StringBuilder sb) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version='1.0' encoding='UTF-8'?>");
        xml.append("<directoryAuthRequest>");
        xml.append(sb);
        xml.append(getDeviceAndAppInfo());
        xml.append("</directoryAuthRequest>");
        return xml.toString();
    }

    /**
     * Shared envelope for verification: the caller's fragment, authToken (dropped when null), api
     * 3 and load_profile True, then the device block.
     */
    private static String buildAuthVerifyRequest(StringBuilder sb, String authToken) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version='1.0' encoding='UTF-8'?>");
        xml.append("<directoryAuthVerify>");
        xml.append(sb);
        appendElement(xml, "authToken", authToken);
        appendElement(xml, "api", "3");
        appendBooleanElement(xml, "load_profile", true);
        xml.append(getDeviceAndAppInfo());
        xml.append("</directoryAuthVerify>");
        return xml.toString();
    }

    /**
     * Auth block with the given group, then api 3; the only device details in this request are
     * those inside buildAuthHeader.
     */
    public static String buildLoginVerifyRequest(Long contactId, String token, Long groupId) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<loginVerify>");
        sb.append(buildAuthHeader(contactId, token, groupId));
        appendElement(sb, "api", "3");
        sb.append("</loginVerify>");
        return sb.toString();
    }

    /**
     * stamp goes into lastUpdated and is dropped when null.
     */
    public static String buildChangesRequest(Long contactId, String token, String stamp) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<directoryChangesRequest>");
        sb.append(contactAuthXml(contactId, token));
        appendElement(sb, "lastUpdated", stamp);

        appendElement(sb, "api", "2");
        // Only the first top-level group from the local database is sent as vGroupId; when none is
        // stored, the element is omitted.
        List<Group> topLevelGroups = AppDatabase.shared().groupModel().getTopLevelGroups();
        if (topLevelGroups != null && topLevelGroups.size() > 0)
            appendElement(sb, "vGroupId", "" + topLevelGroups.get(0).getGroupId());
        sb.append(getDeviceAndAppInfo());
        sb.append("</directoryChangesRequest>");
        return sb.toString();
    }

    public static String buildContactListRequest(Long contactId, String token) {
        return buildContactListRequestForContact(contactId, token, null);
    }

    /**
     * requestContactId appears only when non-null; the two-argument form passes null.
     */
    public static String buildContactListRequestForContact(Long contactId, String token, Long requestContactId) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<directoryContactListRequest>");
        sb.append(contactAuthXml(contactId, token));

        sb.append("<api>2</api>");
        appendLongElement(sb, "requestContactId", requestContactId);

        List<Group> topLevelGroups = AppDatabase.shared().groupModel().getTopLevelGroups();
        if (topLevelGroups != null && topLevelGroups.size() > 0)
            appendElement(sb, "vGroupId", "" + topLevelGroups.get(0).getGroupId());
        sb.append(getDeviceAndAppInfo());
        sb.append("</directoryContactListRequest>");
        return sb.toString();
    }

    /**
     * The device block comes first here, before contactId and token. contactId is always written,
     * while a null token is dropped by appendElement rather than written as null.
     */
    public static String buildContactsOnDemandRequest(Map<Long, Map<String, Recruit>> theCahce, Long contactId, String token) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<directoryContactsOnDemandRequest>");

        sb.append(getDeviceAndAppInfo());
        appendElement(sb, "contactId", contactId + "");
        appendElement(sb, "token", token);
        sb.append("<request>");
        sb.append(buildGroupExtCids(theCahce));
        sb.append("</request>");
        sb.append("</directoryContactsOnDemandRequest>");
        return sb.toString();
    }

    /**
     * Writes one group element per map key, with the inner map's keys comma-joined in iteration
     * order: key 5 with ids a and b gives <group><gid>5</gid><ext_cids>a,b</ext_cids></group>. An
     * empty inner map gives an empty ext_cids, and the Recruit values are not read.
     */
    private static String buildGroupExtCids(Map<Long, Map<String, Recruit>> theCache) {
        StringBuilder sb = new StringBuilder();

        for (Long key : theCache.keySet()) {
            sb.append("<group>");
            sb.append("<gid>");
            sb.append(key);
            sb.append("</gid>");
            sb.append("<ext_cids>");

            List<String> uids = new ArrayList<>(theCache.get(key).keySet());
            for (int i = 0; i < uids.size(); i++) {
                sb.append(uids.get(i));
                if (i < uids.size() - 1) {
                    sb.append(",");
                }
            }
            sb.append("</ext_cids>");
            sb.append("</group>");
        }
        return sb.toString();
    }

    /**
     * cid is always written and gid only when non-null. Unless skipPrivacySettings is set, the raw
     * override strings go out under camelCase tags, each dropped when null, inside a privacy
     * element that appears only when at least one is set; login appears only when lastLoginTime is
     * given.
     */
    public static String buildContactUpdateXml(Long contactId, String groupId, String lastLoginTime, boolean skipPrivacySettings) {
        PreferencesManager manager = new PreferencesManager();
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<contact>");
        appendElement(sb, "cid", "" + contactId);
        appendElement(sb, "gid", groupId);
        if (!skipPrivacySettings) {
            String name = manager.getHideCalendarOverride();
            String email = manager.getHideEmailOverride();
            String cell = manager.getHideCellPhoneOverride();
            String work = manager.getHideWorkPhoneOverride();
            String home = manager.getHideHomePhoneOverride();
            String addr = manager.getHideAddressOverride();
            String all = manager.getHideAllOverride();

            if (name != null || email != null || cell != null || work != null || home != null || addr != null || all != null) {
                sb.append("<privacy>");
                sb.append("<hide>");
                appendElement(sb, "email", email);
                appendElement(sb, "name", name);
                appendElement(sb, "cellPhone", cell);
                appendElement(sb, "workPhone", work);
                appendElement(sb, "homePhone", home);
                appendElement(sb, "address", addr);
                appendElement(sb, "all", all);
                sb.append("</hide>");
                sb.append("</privacy>");
            }
        }
        if (lastLoginTime != null) {
            sb.append("<login>");
            appendElement(sb, "lastLoginTime", lastLoginTime);
            sb.append("</login>");
        }
        sb.append("</contact>");
        return sb.toString();
    }

    /**
     * remove adds act set to delete; otherwise no act element is sent.
     */
    public static String buildNotificationTokenRequest(Long contactId, String token, String ntoken, boolean remove) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<notificationToken>");
        appendElement(sb, "api", "2");
        sb.append(buildAuthHeader(contactId, token, null));
        appendElement(sb, "ntoken", ntoken);
        if (remove)
            appendElement(sb, "act", "delete");
        sb.append("</notificationToken>");
        return sb.toString();
    }

    /**
     * groupId and appId are always written, as the text null when missing; the remaining fields
     * appear only when non-null.
     */
    public static String buildBadContentRequest(Long contactId, String token,
                                                Long groupId,
                                                String type,
                                                Long appId,
                                                String itemId,
                                                String itemType,
                                                String utcDate,
                                                String fromContactId,
                                                String content) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<BadContentRequest>");
        sb.append(contactAuthXml(contactId, token));
        appendElement(sb, "groupId", "" + groupId);
        appendElement(sb, "appId", "" + appId);
        if (itemId != null)
            appendElement(sb, "itemId", "" + itemId);
        if (itemType != null)
            appendElement(sb, "itemType", itemType);
        if (utcDate != null)
            appendElement(sb, "utcDate", utcDate);
        if (fromContactId != null)
            appendElement(sb, "createdById", fromContactId);

        // Only the first character of type is sent, so "Xyz" becomes "X"; a non-null empty string
        // throws StringIndexOutOfBoundsException.
        if (type != null)
            appendElement(sb, "reportType", type.substring(0, 1));
        // Content goes in CDATA so free text with markup characters does not break the surrounding
        // XML.
        if (content != null)
            appendCdataElement(sb, "content", content);

        // organizationId tags
        appendArrayElements(sb, "organizationId", DCApplication.getInstance().getOrganizationIds());
        appendElement(sb, "os", "Android");
        sb.append(getDeviceAndAppInfo());
        sb.append("</BadContentRequest>");
        return sb.toString();
    }

    /**
     * Synchronized on the class lock; the nested getAppVersionInfo call takes the same lock again,
     * which Java's reentrant monitors allow. uuid is dropped while getDeviceId still returns null,
     * os and model are always written, and groupId is the text null when vGroupId is null.
     */
    public static synchronized String buildAuthHeader(Long contactId, String token, Long vGroupId) {
        StringBuilder sb = new StringBuilder();
        sb.append("<auth>");
        sb.append("<device>");
        appendElement(sb, "uuid", getDeviceId());
        appendElement(sb, "os", "Android " + Build.VERSION.RELEASE);
        appendElement(sb, "model", "" + Build.MODEL);
        sb.append("</device>");

        sb.append("<user>");
        appendAuth(sb, contactId, token);
        appendElement(sb, "groupId", "" + vGroupId);
        sb.append("</user>");

        sb.append("<client>");
        appendElement(sb, "name", getAppVersionInfo());
        appendElement(sb, "type", DCApplication.getInstance().getClientType());
        sb.append("</client>");
        sb.append("</auth>");
        return sb.toString();
    }

    /**
     * Writes nothing for null, so optional ids drop out of the output.
     */
    private static void appendLongElement(StringBuilder sb, String tagName, Long value) {
        if (value != null) {
            sb.append("<" + tagName + ">");
            sb.append("" + value);
            sb.append("</" + tagName + ">");
        }
    }

    /**
     * A null text writes no element at all, while an empty string writes an empty element.
     */
    private static void appendElement(StringBuilder sb, String tagName, String tagText) {
        if (tagText != null) {
            sb.append("<" + tagName + ">");
            sb.append(tagText);
            sb.append("</" + tagName + ">");
        }
    }

    /**
     * Always writes the element, as True or False with a capital first letter.
     */
    private static void appendBooleanElement(StringBuilder sb, String tagName, boolean value) {
        sb.append("<" + tagName + ">");
        sb.append(value ? "True" : "False");
        sb.append("</" + tagName + ">");
    }

    /**
     * Null skips the element; otherwise the text is placed in a CDATA section.
     */
    private static void appendCdataElement(StringBuilder sb, String tagName, String tagText) {
        if (tagText != null) {
            sb.append("<" + tagName + ">");
            sb.append("<![CDATA[");
            sb.append(tagText);
            sb.append("]]></" + tagName + ">");
        }
    }

    /**
     * Writes one element per non-null value; a null collection writes nothing.
     */
    private static void appendElements(StringBuilder sb, String tagName, Collection<String> values) {
        if (values != null) {
            for (String value : values) {
                if (value != null) {
                    appendElement(sb, tagName, value);
                }
            }
        }
    }

    /**
     * Array form of appendElements, with the same null handling.
     */
    private static void appendArrayElements(StringBuilder sb, String tagName, String[] values) {
        if (values != null) {
            for (String value : values) {
                if (value != null) {
                    appendElement(sb, tagName, value);
                }
            }
        }
    }

    /**
     * Produces the same output as contactAuthXml, but appends it to the given builder.
     */
    private static StringBuilder appendAuth(StringBuilder sb, Long contactId, String token) {
        sb.append("<contactId>");
        sb.append(contactId);
        sb.append("</contactId>");
        sb.append("<token>");
        sb.append(token);
        sb.append("</token>");
        return sb;
    }
}
