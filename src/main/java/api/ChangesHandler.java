/*
 * Parses a changes response from start and end tag events, routing each tag to one of three
 * section parsers: changed contacts, group members or groups. startItem opens a section only when
 * none is active and creates that section's parser. Every later tag goes to that parser until the
 * section's closing tag, where endItem drops it. Contacts are handed to the synchronizer in one
 * call when their section closes; the group parsers get the synchronizer directly.
 */
package api;

import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;

import app.directory.ProfileSynchronizer;

import java.util.List;

public class ChangesHandler extends BufferResetXmlHandler {

    /**
     * At most one of these three flags is true, because startItem opens a section only while all
     * are false.
     */
    private boolean inContacts = false;
    private boolean inGroupMembers = false;
    private boolean inGroups = false;

    private ContactParser2 contactParser = null;
    private GroupMembersChangeParser groupMemberParser = null;
    private GroupChangesParser groupParser = null;
    private ProfileSynchronizer callback;

    public ChangesHandler(ProfileSynchronizer callback) {
        super(ResponseTag.CHANGES_TAG_NAME, false);
        this.callback = callback;
    }


    @Override
    protected boolean endItem(String tag) {
        boolean done = true;
        if (inContacts) {
            if (tag.equals("changedcontacts")) {
                inContacts = false;
                List<ContactAndProps> contacts = contactParser.getContacts();
                if (callback!=null && contacts!=null && contacts.size()>0) {
                    callback.insertContacts(contacts);
                }
                this.contactParser = null;
            } else {
                try {
                    // A parse or number format error inside a contact is logged and reported as
                    // unhandled instead of aborting the whole document.
                    done = (contactParser!=null) && contactParser.handleEndTag(tag, this.buffer);
                } catch (Exception ex) {
                    Log.e("Contact Parser", ex.getLocalizedMessage(), ex);
                    done = false;
                }
            }
        } else if (inGroups) {
            if (tag.equals("changedgroups")) {
                inGroups = false;
                groupParser = null;
            } else {
                done = (groupParser!=null) && groupParser.endTag(tag, this.buffer);
            }
        } else if (inGroupMembers) {
            if (tag.equals("changedgroupmembers")) {
                groupMemberParser = null;
                inGroupMembers = false;
            } else {
                done = (groupMemberParser!=null) && groupMemberParser.endTag(tag, this.buffer);
            }
        } else {
            done = false;
        }

        // Cleared after every end tag so text read for one element is not prepended to the next
        // element's value.
        this.buffer.setLength(0);
        return done;
    }

    @Override
    protected boolean startItem(String tag) {
        boolean done = false;

        if (!inContacts && !inGroupMembers && !inGroups) {
            if (tag.equals("changedcontacts")) {
                inContacts = true;
                // Built with no batch listener, so the parser keeps every contact of the section
                // in its own list until getContacts is read at the section end.
                this.contactParser = new ContactParser2(null);
                done = true;
            } else if (tag.equals("changedgroupmembers")) {
                inGroupMembers = true;
                groupMemberParser = new GroupMembersChangeParser(this.callback);
                done = true;
            } else if (tag.equalsIgnoreCase("changedgroups")) {
                inGroups = true;
                groupParser = new GroupChangesParser(callback);
                done = true;
            }
        } else if (inContacts) {
            try {
                done = contactParser.handleStartTag(tag);
            } catch (Exception ex) {
                Log.e("Contact Parser", ex.getLocalizedMessage(), ex);
            }
        } else if (inGroupMembers) {
            done = groupMemberParser.startTag(tag);
        } else if (inGroups) {
            done = groupParser.startTag(tag);
        }
        return done;
    }

    /**
     * Example: with no results, the flag set and the message "No changes found", the answer is
     * false; with the flag set and any other message, or none, it is true.
     */
    public boolean hasChanges() {
        if (getResults()==null) {
            if (!getFlag()) {
                return false;
            } else {
                String message = this.getMessage();
                boolean answer = true;
                if (message!=null && message.toLowerCase().startsWith("no changes found"))
                    answer = false;

                return answer;
            }
        } else {
            return true;
        }
    }
}
