/*
 * Wraps each remote directory call in a static method that follows one sequence. ApiRequests
 * builds the request text, a SAX handler suited to the response is created, RequestFactory makes a
 * RemoteDataSource bound to the application instance, the source fetches and parses, and the
 * values read from the handler are wrapped in an ApiResponse together with the source. Most calls
 * post through createPostRequest; a few choose GET or POST explicitly and pass the same method to
 * fetchItems. Handlers hold the parsed data, so each one is read only after its fetch returns; a
 * thrown CheetahException leaves them unread. Two login-style calls give the handler a
 * GroupDataWriter that stores groups while parsing and reset it afterwards.
 */
package api;

import android.content.ContentValues;
import android.util.Log;

import androidx.core.util.Pair;

import app.core.DebugLog;
import app.core.HttpMethod;
import app.data.ContactInfo;
import app.data.QueryResult;
import app.data.RemoteDataSource;
import app.directory.ProfileSynchronizer;
import app.model.contact.ContactSnapshot;
import app.model.contact.RecruitList;
import app.permission.core.DatabaseHolder;
import app.sync.store.GroupDataWriter;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Favorite;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Feature;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NewSpot;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NotificationChannel;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Recruit;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Status;
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains methods for executing remote API requests
 */
public class DirectoryService {

    /**
     * Log tag for the debug lines several requests below write.
     */
    public static final String TAG = DebugLog.tagFor(DirectoryService.class);

    /**
     * Parses by tag name through fetchByQuery; the response carries the raw values, hasMore and
     * the source's tag rather than a typed result.
     */
    public static QueryResult<Void> getAuthRequest(String phone) throws CheetahException {
        RemoteDataSource requests = RequestFactory.createStagingAwareRequest("xml",
                ApiRequests.buildPhoneAuthRequest(phone), DCApplication.getInstance(), true);
        List<ContentValues> values = requests.fetchByQuery(ResponseTag.AUTH_REQUEST_TAG_NAME);
        return new ApiResponse<>(values, requests.hasMore(), requests.getTag());
    }

    /**
     * The writer is built from the locally stored off-top group ids and the contact id, and the
     * ContactListHandler feeds it while the response is parsed.
     */
    public static QueryResult<ContactSnapshot> getOffTopGroupsInfo(String phone, String number, Long contactId, Long lastSyncTimestamp) throws CheetahException {
        RemoteDataSource requests = RequestFactory.createPostRequest("xml", ApiRequests.buildPhoneVerifyRequest(phone, number, contactId, lastSyncTimestamp), DCApplication.getInstance());
        Set<Long> offTopGroups = DatabaseHolder.getInstance().getOffTopGroups();
        GroupDataWriter groupWriter = new GroupDataWriter(offTopGroups, contactId);
        ContactListHandler parser = new ContactListHandler(groupWriter);
        List<ContentValues> values = requests.fetchAll(parser);
        // Runs only once fetchAll returns normally; the snapshot is then built from the contacts,
        // expired flag and current contact that the parser kept.
        groupWriter.reset();
        return new ApiResponse<>(new ContactSnapshot(parser.getContacts(), parser.isExpired(), parser.getCurrentContact()), requests, values);
    }

    public static QueryResult<Long> changeContact(Long ownerId, String token, Long oldDefault, Long emailAttrId, Long smsAttrId, Long phoneAttrId) throws CheetahException {
        // CHANGE sends no contact id and puts oldDefault in the slot that deleteFavorite fills
        // with the contact to remove, followed by the three default attribute ids.
        String request = ApiRequests.buildModifyFavoriteRequest(ownerId, token, ApiRequests.FavoriteAction.CHANGE, null, oldDefault, emailAttrId, smsAttrId, phoneAttrId);
        FavoriteModifyHandler handler = new FavoriteModifyHandler();
        RemoteDataSource client = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        // The returned value list is not needed, because the favorite id comes from the handler.
        client.fetchAll(handler);
        return new ApiResponse<>(handler.getFavoriteId(), client);
    }

    public static QueryResult<Pair<ContactAndProps, ContactInfo>> getContactProps(Long ownerId, String token, List<RApplication> apps) throws CheetahException {
        // The profile request carries the given applications along with the owner and token.
        String request = ApiRequests.buildProfileRequestWithSettings(ownerId, token, apps);
        FeatureHandler handler = new FeatureHandler();
        // POST is given both when the source is made and when it is fetched; getContactPropsById
        // does the same with GET.
        RemoteDataSource dataSource = RequestFactory.createRequest("xml", request, DCApplication.getInstance(), HttpMethod.POST);
        dataSource.fetchItems(handler, HttpMethod.POST);
        // The empty-string prefix makes a null tag print as null instead of failing the log call.
        Log.d(TAG, "" + dataSource.getTag());
        return new ApiResponse<>(Pair.create(handler.getContact(), handler.getFeatures()), dataSource);
    }

    public static QueryResult<Pair<Long, Boolean>> addFavorite(Long ownerId, String token, Long contactId) throws CheetahException {
        // Passing null for all three attribute ids adds the favorite without any default attribute
        // ids.
        return addFavoriteWithProps(ownerId, token, contactId, null, null, null);
    }

    public static QueryResult<Pair<Long, Boolean>> addFavoriteWithProps(Long ownerId, String token, Long contactId, Long emailAttrId, Long smsAttrId, Long phoneAttrId) throws CheetahException {
        // ADD puts contactId in the contact slot and leaves the old-default slot null.
        String request = ApiRequests.buildModifyFavoriteRequest(ownerId, token, ApiRequests.FavoriteAction.ADD, contactId, null, emailAttrId, smsAttrId, phoneAttrId);
        FavoriteModifyHandler handler = new FavoriteModifyHandler();
        RemoteDataSource dataSource = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        dataSource.fetchAll(handler);
        // Pairs the new favorite id with the handler's exists flag.
        return new ApiResponse<>(handler.getFavoriteIdAndExists(), dataSource);
    }

    public static QueryResult<ContactParser> checkUserInRequest(String url, Map<String, String> params) throws CheetahException {
        // Unlike most calls, the URL and query parameters come from the caller rather than from an
        // ApiRequests string, and the request uses GET.
        RemoteDataSource client = RequestFactory.createRequestWithMap(url, params, DCApplication.getInstance(), HttpMethod.GET);
        ContactParser parser = new ContactParser(ResponseTag.NAKED_TAG_NAME);
        client.fetchItems(parser, HttpMethod.GET);
        // hasMore is logged as validity, and the caller gets the whole parser back rather than
        // values drawn from it.
        Log.d(TAG, "checkUserInRequest isValid:" + client.hasMore());
        return new ApiResponse<>(parser, client);
    }

    public static QueryResult<Integer> getFavoriteCount(long externalSyncOperationId, Long contactId, String token) throws CheetahException {
        // Sends the contact list request; the count returned is whatever ContactSyncHandler
        // tallied while parsing, for the given sync operation id.
        String request = ApiRequests.buildContactListRequest(contactId, token);
        ContactSyncHandler parser = new ContactSyncHandler(externalSyncOperationId, contactId);
        RemoteDataSource dataSource = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        dataSource.fetchAll(parser);
        return new ApiResponse<>(parser.getCount(), dataSource);
    }

    public static QueryResult<List<NewSpot>> getNewSpots(Long ownerId, String token) throws CheetahException {
        String request = ApiRequests.buildFindNewGroupsRequest(ownerId, token);
        // The spots gathered while parsing the find-new-groups response are returned as a list.
        FindJoinGroupHandler parser = new FindJoinGroupHandler();
        RemoteDataSource dataSource = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        dataSource.fetchAll(parser);
        return new ApiResponse<>(parser.getSpots(), dataSource);
    }

    public static QueryResult<List<AttributeType>> getAttributeTypes(Long ownerId, String token) throws CheetahException {
        String request = ApiRequests.buildAttributeTypeRequest(ownerId, token);
        // Attribute types are read from the handler once parsing ends.
        AttributeTypeParser parser = new AttributeTypeParser();
        RemoteDataSource dataSource = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        dataSource.fetchAll(parser);
        return new ApiResponse<>(parser.getAttributeTypes(), dataSource);
    }

    public static QueryResult<Boolean> checkFeatureEnabled(Long ownerId, String token, String since, ProfileSynchronizer profileProvider) throws CheetahException {
        String changeRequest = ApiRequests.buildChangesRequest(ownerId, token, since);
        // The parser is given the profile synchronizer, and the result only reports hasChanges for
        // the changes since the given value.
        ChangesHandler parser = new ChangesHandler(profileProvider);
        RemoteDataSource dataSource = RequestFactory.createPostRequest("xml", changeRequest, DCApplication.getInstance());
        dataSource.fetchAll(parser);
        return new ApiResponse<>(parser.hasChanges(), dataSource);
    }

    public static QueryResult<List<Favorite>> getFavorites(Long contactId, String token) throws CheetahException {
        String request = ApiRequests.buildFavoritesRequest(contactId, token);
        // The handler stamps this contact id on every favorite it keeps, overriding any contactid
        // tag in the response.
        FavoritesXmlHandler parser = new FavoritesXmlHandler(contactId);
        RemoteDataSource client = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        client.fetchAll(parser);
        return new ApiResponse<>(parser.getFavorites(), client);
    }

    public static QueryResult<List<Feature>> getFeatures(Long ownerId, String token) throws CheetahException {
        String request = ApiRequests.buildFeaturesRequest(ownerId, token);
        // Features are collected into a list that is rebuilt on every parse.
        FeaturesXmlHandler parser = new FeaturesXmlHandler();
        RemoteDataSource client = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        client.fetchAll(parser);
        return new ApiResponse<>(parser.getFeatures(), client);
    }

    public static QueryResult<Void> getGroupList(Long ownerId, String token, GroupDataWriter dataWriter) throws CheetahException {
        String request = ApiRequests.buildGroupListRequest(ownerId, token);
        // Groups go straight into the caller's writer while parsing; no list is read back, so only
        // the source is returned and the writer is not reset here.
        GroupListXmlHandler parser = new GroupListXmlHandler(dataWriter);
        RemoteDataSource dataSource = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        dataSource.fetchAll(parser);
        return new ApiResponse<>(dataSource);
    }

    public static QueryResult<List<Status>> getStatuses(Long contactId, String token) throws CheetahException {
        String request = ApiRequests.buildGroupStatusesRequest(contactId, token);
        // Statuses are read from the handler once parsing ends.
        StatusHandler handler = new StatusHandler();
        RemoteDataSource dataSource = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        dataSource.fetchAll(handler);
        return new ApiResponse<>(handler.getStatuses(), dataSource);
    }

    public static QueryResult<List<NotificationChannel>> getNotificationChannels(Long contactId, String token) throws CheetahException {
        String request = ApiRequests.buildChannelsSubscribedRequest(contactId, token);
        NotificationChannelsHandler parser = new NotificationChannelsHandler();
        // Channel reads use GET while saveNotificationChannels posts, yet both read the result
        // with the same handler type.
        RemoteDataSource dataSource = RequestFactory.createRequest("xml", request, DCApplication.getInstance(), HttpMethod.GET);
        dataSource.fetchItems(parser, HttpMethod.GET);
        return new ApiResponse<>(parser.getChannels(), dataSource);
    }

    public static QueryResult<Pair<ContactAndProps, ContactInfo>> getContactPropsById(Long id, String token) throws CheetahException {
        // Same parsing as getContactProps, but the request carries no application list and uses
        // GET.
        String request = ApiRequests.buildProfileRequest(id, token);
        FeatureHandler handler = new FeatureHandler();
        RemoteDataSource dataSource = RequestFactory.createRequest("xml", request, DCApplication.getInstance(), HttpMethod.GET);
        dataSource.fetchItems(handler, HttpMethod.GET);
        return new ApiResponse<>(Pair.create(handler.getContact(), handler.getFeatures()), dataSource);
    }

    public static QueryResult<RecruitList> getContactsOnDemand(Long contactId, String token, Map<Long, Map<String, Recruit>> questions) throws CheetahException {
        // The questions map, keyed first by a Long and then by a String, is sent in the request;
        // the answers come back as recruits and raw values.
        String request = ApiRequests.buildContactsOnDemandRequest(questions, contactId, token);
        RemoteDataSource dataSource = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        ContactsXmlHandler parser = new ContactsXmlHandler(ResponseTag.CONTACTS_ON_DEMAND_REQUEST);
        List<ContentValues> values = dataSource.fetchAll(parser);
        return new ApiResponse<>(new RecruitList(parser.getRecruits()), dataSource, values);
    }

    public static QueryResult<Void> getAnonymousToken(Long ownerId, String token, Long groupId, Long r) throws CheetahException {
        String request = ApiRequests.buildJoinNewGroupRequest(ownerId, token, groupId, r);
        // The token tag is parsed but not read here; only the source goes back to the caller.
        TagValueHandler parser = new TagValueHandler(ResponseTag.AUTH_ANONYMOUS_TAG_NAME, "token");
        RemoteDataSource dataSource = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        dataSource.fetchAll(parser);
        return new ApiResponse<>(dataSource);
    }

    public static QueryResult<VerifyLoginRequest> getFavoriteGroups(Long id, String token, Long timeOffset) throws CheetahException {
        String request = ApiRequests.buildLoginVerifyRequest(id, token, timeOffset);
        // Same writer setup as getOffTopGroupsInfo, but for the login verify request with a time
        // offset.
        Set<Long> offTopGroups = DatabaseHolder.getInstance().getOffTopGroups();
        GroupDataWriter dataWriter = new GroupDataWriter(offTopGroups, id);
        VerifyLoginRequest parser = new VerifyLoginRequest(dataWriter);
        RemoteDataSource dataSource = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        dataSource.fetchAll(parser);
        dataWriter.reset();
        // The parser itself is returned, so the caller reads whatever it gathered.
        return new ApiResponse<>(parser, dataSource);
    }

    public static QueryResult<Boolean> deleteFavorite(Long contactId, String token, Long auxContactId) throws CheetahException {
        // DELETE puts auxContactId in the same slot that changeContact uses for oldDefault, with
        // no new contact and no attribute ids.
        String request = ApiRequests.buildModifyFavoriteRequest(contactId, token, ApiRequests.FavoriteAction.DELETE, null, auxContactId, null, null, null);
        FavoriteModifyHandler handler = new FavoriteModifyHandler();
        RemoteDataSource dataSource = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        dataSource.fetchAll(handler);
        // Returns the handler's exists flag, not a favorite id.
        return new ApiResponse<>(handler.isExists(), dataSource);
    }

    public static QueryResult<Void> sendNotificationToken(Long ownerId, String token, String notificationToken) throws CheetahException {
        // Passing true here and false in sendNotificationTokenOff is the only difference between
        // the two requests.
        String request = ApiRequests.buildNotificationTokenRequest(ownerId, token, notificationToken, true);
        ResponseValuesHandler handler = new ResponseValuesHandler(ResponseTag.SEND_NOTIFICATION_TOKEN_RESPONSE);
        RemoteDataSource client = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        client.fetchAll(handler);
        Log.d(TAG, "" + client.getTag());
        // The parsed values are not used; the response carries only the source, whose tag was
        // logged.
        return new ApiResponse<>(client);
    }

    public static QueryResult<Boolean> updateContact(Long ownerId, String token, Long ownerContactId, String message, Long contentId, String name,
                                                     String contactId, String ctype, String reporterId, String reporterType) throws CheetahException {
        // The report fields are sent as given; none is checked for null here.
        String request = ApiRequests.buildBadContentRequest(ownerId, token, ownerContactId, message, contentId, name, contactId, ctype, reporterId, reporterType);
        BadContentReportHandler handler = new BadContentReportHandler();
        RemoteDataSource dataSource = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        dataSource.fetchAll(handler);
        // The result is the flag the handler derives from its value tag.
        return new ApiResponse<>(handler.getFlag(), dataSource);
    }

    public static QueryResult<String[]> getAppHash(Long ownerId, String token, String appName, String apKey, String apVersion) throws CheetahException {
        String request = ApiRequests.buildApplicationHashRequest(ownerId, token, appName, apKey, apVersion);
        // All four tags are parsed so their values can be looked up by name afterwards.
        TagValueHandler parser = new TagValueHandler(ResponseTag.APP_HASH_REQUEST_TAG_NAME,
                new String[]{"timestamp", "hash", "expirationtime", "result"});
        RemoteDataSource dataSource = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        dataSource.fetchAll(parser);
        // Only three of the four values are copied, in the order hash, timestamp, expiration time;
        // result is parsed but left out.
        String[] data = new String[3];
        data[0] = parser.getValue("hash");
        data[1] = parser.getValue("timestamp");
        data[2] = parser.getValue("expirationtime");
        return new ApiResponse<>(data, dataSource);
    }

    public static QueryResult<List<RApplication>> getAppsHashes(Long ownerId, String token, List<RApplication> applications) throws CheetahException {
        String request = ApiRequests.buildAppsHashRequest(ownerId, token, applications);
        // The handler gets the caller's application list, and its getApps result is returned.
        ApplicationHashHandler handler = new ApplicationHashHandler(ResponseTag.APPS_HASHES_REQUEST_TAG_NAME, applications);
        RemoteDataSource dataSource = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        dataSource.fetchAll(handler);
        return new ApiResponse<>(handler.getApps(), dataSource);
    }

    public static QueryResult sendContactUpdate(String url, Long ownerId, String sessionId, String entryId, Map<String, String> extraParams, boolean ifEmpty) throws CheetahException {
        String sendContactRequest = ApiRequests.buildContactUpdateXml(ownerId, sessionId, entryId, ifEmpty);
        // This changes the caller's map: nd is set to the contact update operation and url is
        // removed, so an unmodifiable map throws UnsupportedOperationException here.
        extraParams.put("nd", "mobile-contact_update");
        extraParams.remove("url");
        // The target URL is the caller's, and the request text and remaining params are sent by
        // POST.
        RemoteDataSource dataSource = RequestFactory.buildRequest(url, "xml", sendContactRequest, extraParams, DCApplication.getInstance(), HttpMethod.POST);
        dataSource.fetchItems(new NakedTagHandler(), HttpMethod.POST);
        // hasMore is logged as the validity of the update.
        Log.d(TAG, "sendContactUpdateRequest isValid:" + dataSource.hasMore());
        return new ApiResponse<>(dataSource);
    }

    public static QueryResult<Void> getAuthRequestWithoutSession(String email) throws CheetahException {
        // Same path as getAuthRequest, with the request built from an email instead of a phone.
        String request = ApiRequests.buildEmailAuthRequest(email);
        RemoteDataSource client = RequestFactory.createStagingAwareRequest("xml", request, DCApplication.getInstance(), true);
        List<ContentValues> values = client.fetchByQuery(ResponseTag.AUTH_REQUEST_TAG_NAME);
        return new ApiResponse<>(values, client.hasMore(), client.getTag());
    }

    public static QueryResult<ContactSnapshot> getOffTopGroupsInfoForUrl(String url, String token, Long contactId, Long timeOffset) throws CheetahException {
        // String.replace removes every occurrence of both the email marker and ##STG before the
        // verify request is built.
        String verifyURL = url.replace(DCApplication.getInstance().getEmailMarker(), "").replace("##STG", "");
        RemoteDataSource requests = RequestFactory.createPostRequest("xml", ApiRequests.buildEmailVerifyRequest(verifyURL, token, contactId, timeOffset), DCApplication.getInstance());
        Set<Long> offTopGroups = DatabaseHolder.getInstance().getOffTopGroups();
        GroupDataWriter groupWriter = new GroupDataWriter(offTopGroups, contactId);
        ContactListHandler parser = new ContactListHandler(groupWriter);
        List<ContentValues> values = requests.fetchAll(parser);
        // Runs only once fetchAll returns normally, as in getOffTopGroupsInfo.
        groupWriter.reset();
        return new ApiResponse<>(new ContactSnapshot(parser.getContacts(), parser.isExpired(), parser.getCurrentContact()), requests, values);
    }

    public static QueryResult<Void> sendNotificationTokenOff(Long ownerId, String token, String notificationToken) throws CheetahException {
        // false marks this as the opposite request to sendNotificationToken.
        String request = ApiRequests.buildNotificationTokenRequest(ownerId, token, notificationToken, false);
        ResponseValuesHandler handler = new ResponseValuesHandler(ResponseTag.SEND_NOTIFICATION_TOKEN_RESPONSE);
        RemoteDataSource client = RequestFactory.createPostRequest("xml", request, DCApplication.getInstance());
        client.fetchAll(handler);
        Log.d(TAG, "" + client.getTag());
        return new ApiResponse<>(client);
    }

    public static QueryResult<List<NotificationChannel>> saveNotificationChannels(Long ownerId, String token, List<NotificationChannel> channels) throws CheetahException {
        // Posts the chosen channels and returns the channel list parsed from the reply.
        String request = ApiRequests.buildChannelsSubscriptionRequest(ownerId, token, channels);
        NotificationChannelsHandler parser = new NotificationChannelsHandler();
        RemoteDataSource dataSource = RequestFactory.createRequest("xml", request, DCApplication.getInstance(), HttpMethod.POST);
        dataSource.fetchItems(parser, HttpMethod.POST);

        return new ApiResponse<>(parser.getChannels(), dataSource);
    }

    /**
     * Only fixes the root tag; all parsing comes from ResponseValuesHandler.
     */
    protected static class BadContentReportHandler extends ResponseValuesHandler {
        public BadContentReportHandler() {
            super(ResponseTag.BAD_CONTENT_REPORT_NAME);
        }
    }
}
