package com.seltetor.cheetahdirectoryandroidlib.sync.parsers;

import androidx.core.util.Pair;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;
import com.seltetor.cheetahdirectoryandroidlib.sync.parsers.managers.BaseOutsideParserManager;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.model.ContactProfile;
import app.parser.ParserConfig;

/**
 * Talks to a feed item's comment and upload applications: reads the item's comments and sends
 * comments, likes, unlikes and new posts. The item is the one the config's token names (its
 * filebucket id), unless the config names one itself.
 */
public class CommentsParser extends BaseOutsideParserManager {

    /** The server already holds what was sent (a like given twice). */
    public static class AlreadyExistsException extends Exception {
        public AlreadyExistsException(String message) {
            super(message);
        }
    }

    public CommentsParser(ParserConfig config, RApplication application) {
        super(config, application);
        if (config.fileBucketItemId == null) {
            config.fileBucketItemId = config.token;
        }
    }

    /**
     * Sends the upload request url (comment, like, unlike or new post).
     *
     * @return whether the server took it, and the filebucket id of the item it names
     */
    public Pair<Boolean, String> sendLike(String url) throws OutsideConnectionException,
            OutsideParsingException, HashRequestException, AlreadyExistsException {
        Handler handler = read(url, null);
        if (handler.exists) {
            throw new AlreadyExistsException(handler.message);
        }
        if (!handler.success && handler.message != null) {
            throw new OutsideConnectionException(handler.message);
        }
        return new Pair<>(handler.success, handler.itemId);
    }

    /**
     * @return the item's comments, oldest first; the user's role in the group goes to the
     * config's userRole
     */
    public List<ContactProfile> fetchList(String url, Class<ContactProfile> itemClass)
            throws OutsideConnectionException, OutsideParsingException, HashRequestException {
        List<ContactProfile> comments = new ArrayList<>();
        Handler handler = read(url, comments);
        if (!handler.success) {
            throw new OutsideConnectionException(handler.message);
        }
        config.userRole = handler.userRole;
        return comments;
    }

    private Handler read(String url, List<ContactProfile> comments)
            throws OutsideConnectionException, OutsideParsingException, HashRequestException {
        Handler handler = new Handler(comments);
        parse(url, handler);
        return handler;
    }

    /**
     * Reads the response's status (success, message, exists, filebucket_item_id, user_role) and,
     * when a list is given, one ContactProfile per item: comment text as display name, poster
     * name, id and photo, contact id, and the UTC date (kept in the phone field the comment row
     * and the report read it from).
     */
    private static class Handler extends DefaultHandler {
        private final List<ContactProfile> comments;
        private ContactProfile current;
        private final StringBuilder text = new StringBuilder();
        boolean success = true;
        boolean exists = false;
        String message;
        String itemId;
        String userRole;

        Handler(List<ContactProfile> comments) {
            this.comments = comments;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            text.setLength(0);
            if ("item".equals(qName) && comments != null) {
                current = new ContactProfile();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String value = text.toString().trim();
            text.setLength(0);
            if (current != null) {
                switch (qName) {
                    case "item":
                        comments.add(current);
                        current = null;
                        break;
                    case "comment":
                        current.setDisplayName(value);
                        break;
                    case "posted_by_name":
                        current.setName(value);
                        break;
                    case "posted_by_id":
                        current.setPosted_by_id(value);
                        current.setFirstName(value);
                        break;
                    case "posted_by_photo":
                        if (!value.isEmpty()) current.setPhotoUrl(value);
                        break;
                    case "contact_id":
                        try {
                            current.setContactId(Long.valueOf(value));
                        } catch (NumberFormatException e) {
                            // not a contact of the directory
                        }
                        break;
                    case "date_utc":
                        current.setPhone(value);
                        break;
                    default:
                        break;
                }
                return;
            }
            switch (qName) {
                case "success":
                    success = Boolean.parseBoolean(value);
                    break;
                case "exists":
                    exists = "yes".equalsIgnoreCase(value);
                    break;
                case "message":
                    message = value;
                    break;
                case "filebucket_item_id":
                    itemId = value;
                    break;
                case "user_role":
                    userRole = value;
                    break;
                default:
                    break;
            }
        }
    }
}
