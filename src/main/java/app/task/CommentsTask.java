/*
 * Loads a contact's comments from the group's comments application, optionally posting a new
 * comment through the group's upload application first. The upload may return a new token, which
 * replaces the old one and is linked to it before the reload. Loaded comments are tagged with the
 * application id and user role, then given names and photos from local contacts or turned into
 * recruits. Their last text, count and attachments are saved under the token. postResult sends the
 * comment list and the token that runTask ended with.
 */
package app.task;

import android.util.Log;

import androidx.core.util.Pair;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.IContact;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexContact;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Recruit;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;
import com.seltetor.cheetahdirectoryandroidlib.sync.parsers.CommentsParser;
import com.seltetor.cheetahdirectoryandroidlib.sync.parsers.managers.BaseOutsideParserManager;
import com.vdurmont.emoji.EmojiParser;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.AppUtils;
import app.hash.HashParamsBuilder;
import app.helpers.ContactFacade;
import app.helpers.DirectoryFacade;
import app.model.ContactProfile;
import app.request.RequestType;
import app.parser.ParserConfig;
import app.types.ApplicationType;

public class CommentsTask extends BaseTask {


    /**
     * Null until the reload succeeds, so a failed reload dispatches null.
     */
    List<ContactProfile> comments;
    private RequestType requestType;
    private String groupKey;
    private RApplication application;
    private String contactId;
    private Long groupId;
    private Long applicationId;
    private String commentTypeId;
    /**
     * Starts as empty text and is replaced only by a non-null argument in the second constructor.
     */
    private String commentText = "";
    private String token;
    /**
     * Set only when an upload returns a token, and holds the token it replaced.
     */
    private String previousToken = null;



    public CommentsTask(String taskName, RequestType requestType,
                        String groupKey,
                        RApplication applicationArg,
                        String contactId,
                        Long groupId,
                        Long applicationId,
                        String commentTypeId,
                        String token) {
        super(taskName);
        this.requestType = requestType;
        this.groupKey = groupKey;
        this.application = applicationArg;
        this.contactId = contactId;
        this.groupId = groupId;
        this.applicationId = applicationId;
        this.commentTypeId = commentTypeId;
        this.token = token;
    }

    @Override
    public void postResult() {
        app.request.ItemsRequest result =  new app.request.ItemsRequest(receiver,getTaskName(), requestType , success,
                comments,
                this.token);
        dispatcher.dispatch(result);
    }

    @Override
    protected void runTask() {

        success = false;
        // Stays true for plain loads, so only an upload can make the final result false.
        boolean uploadSucceeded = true;
        try {

            if(requestType == RequestType.UploadComment){

                RApplication uploadApplication = DirectoryFacade.getApplicationByGroupAndType(groupId, ApplicationType.UPLOAD);
                ParserConfig parserConfig = new ParserConfig(contactId, uploadApplication.getExtGroupID(), token);
                parserConfig.hashParams = new HashParamsBuilder(uploadApplication,  contactId,  uploadApplication.getExtGroupID(), applicationId,  commentTypeId);
                CommentsParser commentsParser = new CommentsParser(parserConfig, uploadApplication);
                String urlString = uploadApplication.getViewer_xml_url();

                if (commentText == null)
                    commentText = "";
                // Emoji are turned into :name: text aliases before URL-encoding, so the comment
                // travels as plain UTF-8 text in the query string.
                commentText = EmojiParser.parseToAliases(commentText);
                urlString = urlString +  "&item_type=comment&comments=" + URLEncoder.encode(commentText, "UTF-8");
                Log.v("url", urlString);
                try {
                    // The first element is the upload outcome and the second an optional new
                    // token; a null token keeps the current one.
                    Pair<Boolean, String> pair = commentsParser.sendLike(urlString);
                    success = pair.first;
                    uploadSucceeded = success;
                    if (pair.second != null) {
                        previousToken = token;
                        token = pair.second;
                    }
                } catch (BaseOutsideParserManager.OutsideConnectionException e) {
                    // A connection failure during upload ends the task without the reload.
                    success = false;
                    return;
                }
                // a failed upload still reloads the comments below
                if(success)
                {
                    // removeItem receives the token after any replacement, that is, the one the
                    // upload returned.
                    DirectoryFacade.removeItem(token);
                }
            }
            // Links the old token to the current one; it runs only after an upload returned a
            // token.
            if (previousToken != null)
                DirectoryFacade.setSetting(previousToken, token);

            RApplication commentsApplication = DirectoryFacade.getApplicationByGroupAndType(groupId, ApplicationType.COMMENTS);
            // A fresh config and parser are built for the comments application, since the upload
            // ones above are tied to the upload application.
            ParserConfig parserConfig = new ParserConfig(contactId, commentsApplication.getExtGroupID(), token);
            parserConfig.hashParams = new HashParamsBuilder(commentsApplication, contactId, commentsApplication.getExtGroupID(), applicationId, commentTypeId);
            CommentsParser commentsParser = new CommentsParser(parserConfig, commentsApplication);

            try {
                comments = commentsParser.fetchList(commentsApplication.getViewer_xml_url(), ContactProfile.class);
            } catch (BaseOutsideParserManager.OutsideConnectionException e) {
                success = false;
                return;
            } catch (BaseOutsideParserManager.OutsideParsingException | HashRequestException e) {
                // Parsing and signing failures end the same way as connection failures: success is
                // false and comments is left as it was.
                success = false;
                return;
            }

            // An empty list skips this block and leaves the stored text and count untouched, while
            // attachments are still saved below.
            if (comments.size() > 0) {
                for(ContactProfile contactProfile : comments) {
                    contactProfile.setGroupId(commentsApplication.getApplicationId());
                    contactProfile.setRole(parserConfig.userRole);
                }
                // Names are filled before the last comment's text is extracted. That text is saved
                // under the token together with the comment count.
                fillContacts(comments, commentsApplication);
                    String text = AppUtils.extractText(comments.get(comments.size()-1));
                DirectoryFacade.saveString(token, text);
                DirectoryFacade.updateItem(token, comments.size());
                fillComplexPhotos(comments);
            }
            DirectoryFacade.saveAttachments(comments, groupId);
        } catch (Exception e) {
            success = false;
            return;
        }
        // Reached only after a successful reload. An upload that returned false ends here as
        // false.
        success = uploadSucceeded;

    }

    /**
     * Only nameless comments are resolved. A local contact supplies the name and, if the comment
     * has no photo, a fallback photo; otherwise the comment becomes a recruit. All recruits are
     * refreshed in one call at the end, and only when there is at least one.
     */
    private void fillContacts(List<ContactProfile> comments, RApplication commentApplication) {
        Map<Long, Map<String,Recruit>> recruitsList = new HashMap<>();
        for(ContactProfile comment : comments){
            if (comment.getName() == null){
                IContact contact =  ContactFacade.updateContact(comment.getContactId(), comment.getFirstName(), commentApplication.getGroupID());
                if (contact != null){
                    comment.setName(contact.getFullName());
                    if (comment.getPhotoUrl() == null){
                        comment.setFallbackPhotoUrl(contact.getPhotoUrl());
                    }
                } else {
                    addRecruit(recruitsList, comment, commentApplication.getExtGroupID(), commentApplication.getGroupID());
                }
            }
        }
        if (recruitsList.size() > 0) {
            AppUtils.refreshRecruits(applicationId, commentTypeId, recruitsList);
        }
    }

    /**
     * Recruits are grouped by group id and keyed by the comment's first-name field. A repeated key
     * within a group overwrites the map entry, though each comment still keeps its own Recruit.
     */
    private void addRecruit(Map<Long, Map<String, Recruit>> recruitsList, ContactProfile contactProfile, String groupExtId,Long groupId){
        Map<String,Recruit> map = recruitsList.get(groupId);
        if (map == null){
            map = new HashMap<>();
        }
        Recruit r = new Recruit();
        r.setExtContactId(contactProfile.getFirstName());
        r.setExtGroupId(groupExtId);
        r.setGroupId(groupId);
        contactProfile.setRecruit(r);
        map.put(contactProfile.getFirstName(), r);
        recruitsList.put(groupId, map);
    }

    /**
     * Only comments with no photo but with a contact id get a fallback photo from the stored
     * complex contact.
     */
    private void fillComplexPhotos(List<ContactProfile> comments) {
        for(ContactProfile comment : comments){
            if (comment.getPhotoUrl() == null && comment.getContactId() != null){
                Long contactId = comment.getContactId();
                ComplexContact contact = AppDatabase.shared().complexContactModel().getComplexContact(contactId);
                if (contact != null){
                    String photoUrl = contact.getPhotoUrl();
                    comment.setFallbackPhotoUrl(photoUrl);
                }
            }
        }
    }

    public CommentsTask(String taskName, RequestType requestType,
                        String groupKey,
                        RApplication applicationArg,
                        String contactId,
                        Long groupId,
                        Long applicationId,
                        String commentTypeId,
                        String token,
                        String commentText) {
        // Delegates to the main constructor and keeps the default empty text when commentText is
        // null.
        this(taskName, requestType, groupKey, applicationArg, contactId, groupId, applicationId, commentTypeId, token);
        if (commentText != null) {
            this.commentText = commentText;
        }
    }
}
