/*
 * Parses a contact list response that mixes group elements with account data, passing most tags to
 * a ContactsHandler created at each startDocument. Inside a groups section, each group or g
 * element gets its own GroupXmlParser, which collects child tags until the group closes; its Group
 * is then added to the groups list. Every start and end tag is also offered to the contacts
 * handler, and only tags it declines fall through to the base handler. Opening the groups section
 * checks whether the signed-in contact changed and wipes stored data if it did. Exceptions are
 * logged, not rethrown.
 */
package api;

import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.SAXException;

import app.permission.core.PreferencesManager;
import app.sync.store.GroupDataWriter;

class ContactListHandler extends ResponseValuesHandler
{
    protected ContactsHandler contactHandler;
    protected GroupXmlParser groupHandler = null;
    private List<Group> groups;
    /**
     * Becomes true at the groups tag; nothing in this class sets it back to false.
     */
    private boolean inGroups = false;
    private GroupDataWriter dataSource;
    private String groupsTagName = "groups";
    protected PreferencesManager prefs;

    public ContactListHandler(GroupDataWriter dataSource)
    {
        this(dataSource, ResponseTag.AUTH_VERIFY_REQUEST_TAG_NAME);
    }

    public ContactListHandler(GroupDataWriter dataSource, ResponseTag requestCode)
    {
        super(requestCode);
        this.dataSource = dataSource;
        prefs = new PreferencesManager();
    }
    /**
     * Compares the contact id stored in preferences with the id of the parsed profile contact. A
     * mismatch, or a set blank flag, removes all database data and resets the flags. Example:
     * stored 5 and parsed 7 causes a wipe. With a stored null, or a parsed id below 0 (treated as
     * unknown), a wipe happens only through the blank flag.
     */
    private void resetIfAccountChanged(){
        Long contactId = prefs.getContactId();
        if(contactHandler.getCurrentAccount() != null && contactHandler.getCurrentAccount().contact != null){
            Long actualContactId = null;
            if(contactHandler.getCurrentAccount().contact.getContactId() > -1)
                actualContactId = contactHandler.getCurrentAccount().contact.getContactId();
            if (actualContactId != null && contactId != null && !actualContactId.equals(contactId) || prefs.isBlankFlagSet()) {
                // contact changed, have to clear all data
                AppDatabase.shared().removeAllData();

                prefs.setBlankFlag(false);
                // Flags are reset under the parsed contact id, which is null when that id was
                // unknown.
                prefs.setContactFlag(actualContactId, false);
                prefs.setGroupsLimitedSyncCompleted(actualContactId, false);
				prefs.setShowTermsAndConditions(true);
            }
        }
    }

    @Override
    protected boolean endItem(String name)
    {
        boolean handled = false;
        try {
            // A closing group tag adds the finished Group to the list and drops the per-group
            // parser, so the next group gets a fresh one.
            if (inGroups && (name.equalsIgnoreCase("g") || name.equalsIgnoreCase("group")))
            {
                Group grp = groupHandler.getGroup();
                groups.add(grp);
                handled = groupHandler.finishParsing();
                groupHandler = null;
            } else if(inGroups && groupHandler != null)
            {
                handled = groupHandler.endElement(name, buffer);
            } 
            else
                handled = false;
            // The contacts handler sees every closing tag, group tags included; when it declines,
            // the base handler's result replaces any result from the group parser.
            if(!contactHandler.handleEndTag(name, buffer))
                handled = super.endItem(name);
        } catch (Exception ex)
        {
            // On an exception the handled value computed so far is returned, and the buffer is
            // still cleared below.
            Log.e("Contact Parser", ex.getMessage(), ex);
        }
        buffer.setLength(0);
        return handled;
    }

    @Override
    protected boolean endValue(String name)
    {
        // Text stays in the buffer when the base handler did not use it.
        boolean handled = super.endValue(name);
        if(handled)
            buffer.setLength(0);
        return handled;
    }

    @Override
    protected boolean startItem(String name)
    {
        boolean handled = false;
        try {
            if (name.equalsIgnoreCase(groupsTagName))
            {
                // The account check runs here, so it sees only a profile contact parsed before the
                // groups tag.
                resetIfAccountChanged();
                inGroups = true;
                groups = new ArrayList<>();
            } else if ((name.equalsIgnoreCase("group")) || (name.equalsIgnoreCase("g")))
            {
                // Each group or g tag starts a new GroupXmlParser, replacing any earlier one.
                groupHandler = new GroupXmlParser(dataSource, true);
                handled = true;
            } else if(inGroups && groupHandler != null)
            {
                handled = groupHandler.startElement(name);
            }
            else
            {
                handled = false;
            }
            // As in endItem, a tag the contacts handler declines goes to the base handler, whose
            // result overrides the group result.
            if(!contactHandler.handleStartTag(name))
                handled = super.startItem(name);
        } catch (Exception ex)
        {
            Log.e("Contact Parser", ex.getMessage(), ex);
        }
        buffer.setLength(0);
        return handled;
    }
    /**
     * Sorts the contacts handler's list in place by preferred name, case-sensitively, with null
     * names last; for example [null, "Bo", "Al"] becomes ["Al", "Bo", null]. Returns null when the
     * contacts handler never created its list.
     */
    public List<ContactAndProps> getContacts()
    {
        if(contactHandler.getContacts() != null) {
            Collections.sort(contactHandler.getContacts(), new Comparator<ContactAndProps>() {
                @Override
                public int compare(ContactAndProps o1, ContactAndProps o2) {
                    if (o1.contact.getPreferredName() == null || o2.contact.getPreferredName() == null)
                        return o1.contact.getPreferredName() == null ? (o2.contact.getPreferredName() == null ? 0 : 1) : -1;
                    return o1.contact.getPreferredName().compareTo(o2.contact.getPreferredName());
                }
            });
            return contactHandler.getContacts();
        }
        return null;
    }

    public ContactAndProps getCurrentContact()
    {
        // The groups parsed here are attached only when the profile contact has none yet; they may
        // be null if no groups section was seen.
        ContactAndProps contact = contactHandler.getCurrentAccount();
        if(contact != null)
        {
            if(contact.getGroups() == null)
                contact.setGroups(groups);
        }
        return contactHandler.getCurrentAccount();
    }

    public boolean isExpired()
    {
        return contactHandler.isExpired();
    }

    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();
        // A fresh ContactsHandler per document keeps state from an earlier parse out.
        // contactHandler stays null until this runs, and startItem and endItem call it.
        contactHandler = new ContactsHandler();
    }
}
