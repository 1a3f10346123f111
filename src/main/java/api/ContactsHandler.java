/*
 * Collects account contacts, their group memberships and the expired flag from tag events passed
 * in by ContactListHandler. handleStartTag and handleEndTag return whether the tag was consumed,
 * and a false lets the caller hand the tag to its base handler. Every tag except token is first
 * passed to a ProfileParser, and getCurrentAccount returns that parser's profile contact, not an
 * account built here. Account fields go into currentAccount between account start and end. Group
 * name, organization and id are gathered between group start and end.
 */
package api;

import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.core.AppUtils;

class ContactsHandler
{
    private List<ContactAndProps> contacts;
    private ContactAndProps currentAccount = null;
    /**
     * Per-group values, reset at each group start and read when that group ends.
     */
    private String groupName = null;
    private String organizationId = null;
    private String groupId = null;
    /**
     * Makes name, organizationId and the id tags count as group fields only inside a group;
     * outside one, a name tag goes to the open account.
     */
    private boolean inGroup = false;
    private String token;
    private boolean expired;
    private ProfileParser propsHandler = new ProfileParser();
    private List<Group> groups;

    public ContactsHandler()
    {
    }

    /**
     * Text fields are HTML-unescaped. contactid and photoId go through parseLong, so malformed
     * numbers throw to the caller. Unknown tags are only logged.
     */
    private void applyContactField(ContactAndProps contact, String tagName, String value)
    {
        if(tagName.equalsIgnoreCase("contactid"))
            contact.contact.setContactId(Long.parseLong(value));
        else if(tagName.equalsIgnoreCase("token"))
            token = value;
        else if(tagName.equalsIgnoreCase("type"))
            contact.contact.setType(value);
        else if(tagName.equalsIgnoreCase("title"))
            contact.contact.setTitle(AppUtils.unescapeHtml(value));
        else if(tagName.equalsIgnoreCase("name"))
            contact.contact.setPreferredName(AppUtils.unescapeHtml(value));
        else if(tagName.equalsIgnoreCase("firstName"))
            contact.contact.setFirstName(AppUtils.unescapeHtml(value));
        else if(tagName.equalsIgnoreCase("middleName"))
            contact.contact.setMiddleName(AppUtils.unescapeHtml(value));
        else if(tagName.equalsIgnoreCase("lastName"))
            contact.contact.setLastName(AppUtils.unescapeHtml(value));
        else if(tagName.equalsIgnoreCase("suffix"))
            contact.contact.setSuffix(AppUtils.unescapeHtml(value));
        else if(tagName.equalsIgnoreCase("photoId"))
            contact.contact.setPhotoId(Long.parseLong(value));
        else
            Log.d("ContactProcessor", "Cannot recognize contact xml tag name [" + tagName + "]");
    }

    boolean handleEndTag(String name, StringBuilder buffer) throws Exception
    {
        // The token text is kept, but false is returned so the caller still passes the tag to its
        // base handler; handleStartTag declines token in the same way.
        if(name.equals("token"))
        {
            token = buffer.toString();
            return false;
        }
        propsHandler.onEndElement(name, buffer);
        if(name.equals("accounts"))
        {
        } else if(name.equals("account"))
        {
            // An account is kept only if it received a contact id of 0 or more; the list is
            // created here when no accounts tag opened it.
            if(currentAccount != null && currentAccount.contact.getContactId() > -1) {
                if(contacts == null)
                    contacts = new LinkedList<>();
                contacts.add(currentAccount);
            }
            currentAccount = null;
        } else if(name.equals("groups"))
        {
            // Groups collected for the account are attached when groups ends and are then cleared,
            // so the next account starts without groups.
            if((currentAccount != null) && (groups != null))
                currentAccount.setGroups(groups);
            groups = null;
        } else if(name.equals("group") || name.equals("g"))
        {
            inGroup = false;
            if(groups == null)
                groups = new ArrayList<>();
            // A group without a name is skipped. groupId is cleared at group start, so a group
            // without an id keeps the default id.
            if(groupName != null){
                Group group = new Group();
                group.setName(AppUtils.appendTestLabel(groupName, organizationId));
                if(groupId != null)
                    group.setGroupId(Long.parseLong(groupId));
                groups.add(group);
            }
        } else if(name.equals("expired"))
        {
            // Empty text keeps the earlier value; parseBoolean gives true only for "true" in any
            // case, so "1" reads as false.
            String value = null;
            if(buffer.length() > 0)
                value = buffer.toString();
            if(value != null)
                expired = Boolean.parseBoolean(value);
        } else if(inGroup && name.equals("name"))
        {
            String value = null;
            if(buffer.length() > 0)
                value = buffer.toString();
            if(value != null)
                groupName = value;
        } else if(inGroup && name.equalsIgnoreCase("organizationId"))
        {
            String value = null;
            if(buffer.length() > 0)
                value = buffer.toString();
            if(value != null)
                organizationId = value;
        } else if(inGroup && (name.equalsIgnoreCase("gid") || name.equalsIgnoreCase("id") || name.equalsIgnoreCase("groupid")))
        {
            String value = null;
            if(buffer.length() > 0)
                value = buffer.toString();
            if(value != null)
                groupId = value;
        } else
            {
                // With no group or account open, the tag is declined.
                if(currentAccount == null)
                {
                    return false;
                }
                String value = null;
                if(buffer.length() > 0)
                    value = buffer.toString();
                if(value != null)
	                applyContactField(currentAccount, name, value);
        } 
        // Reaching here means the tag was consumed, even when its text was empty.
        return true;
    }
    boolean handleStartTag (String name) throws Exception
    {
        if(name.equals("token"))
        {
            return false;
        }
        
        // Tags the ProfileParser accepts are not checked against the tags below.
        if(propsHandler.onStartElement(name))
            return true;
        else if(name.equalsIgnoreCase("accounts"))
        {
            // Opening accounts replaces any earlier list, dropping contacts gathered before.
            contacts = new LinkedList<>();
            return true;
        } else if(name.equals("account"))
        {
            currentAccount = new ContactAndProps();
            return true;
        } else if(name.equals("groups"))
            return true;
        else if(name.equals("group") || name.equals("g"))
        {
            // Clears the name, organization and id for the new group.
            groupName = null;
            organizationId = null;
            groupId = null;
            inGroup = true;
            return true;
        } else if(name.equals("expired"))
            return true;
        // Inside an account any other tag is accepted, so its end tag's text can be applied as a
        // field.
        if(currentAccount != null)
        {
            return true;
        }
        return false;
    }

    public List<ContactAndProps> getContacts()
    {
        return contacts;
    }

    public ContactAndProps getCurrentAccount()
    {
        return propsHandler.getProfileContact();
    }

    public String getToken()
    {
        return token;
    }

    public boolean isExpired()
    {
        return expired;
    }
}
