/*
 * Turns the SAX tag events of a contacts document into a list of Recruit objects. A "contact"
 * start creates the current recruit, and leaf end tags inside it fill fields from the text buffer.
 * A "gid" inside a "group" sets the group id, which is stored on the recruit when its contact
 * ends. Only recruits whose contact id is above -1 are kept, in document order. startTag and
 * endTag return false for tags they don't claim, so the calling handler can pass those on.
 */
package api;

import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Recruit;

import java.util.LinkedList;
import java.util.List;

class RecruitsParser {
    private Recruit currentRecruit = null;
    private List<String> groupIds;
    private Long groupId = null;
    private String extGroupId = null;
    private boolean inGroup = false;

    private List<Recruit> recruits;

    public RecruitsParser() {}

    /**
     * Names are compared ignoring case. "photoUrl" and "photoid" both set the photo URL, and an
     * unrecognized name is only logged.
     */
    private void setRecruitField(Recruit recruit, String type, String value){
        if (type.equalsIgnoreCase("ext_cid"))
        {
            recruit.setExtContactId(value);
        }
        else if (type.equalsIgnoreCase("preferredName"))
        {
            recruit.setPreferredName(value);
        }
        else if (type.equalsIgnoreCase("firstName"))
        {
            recruit.setFirstName(value);
        }
        else if (type.equalsIgnoreCase("middleName"))
        {
            recruit.setMiddleName(value);
        }
        else if (type.equalsIgnoreCase("lastName"))
        {
            recruit.setLastName(value);
        }
        else if (type.equalsIgnoreCase("photoUrl"))
        {
            recruit.setPhotoUrl(value);
        }
        else if (type.equalsIgnoreCase("photoid"))
        {
            recruit.setPhotoUrl(value);
        }
        else if (type.equalsIgnoreCase("contactId"))
        {
            // Long.parseLong throws on non-numeric text, and endTag passes that exception to its
            // caller.
            recruit.setContactId(Long.parseLong(value));
        }
        else if (type.equalsIgnoreCase("title"))
        {
            recruit.setTitle(value);
        }
        else if (type.equalsIgnoreCase("ext_cid"))
        {
            recruit.setExtContactId(value);
        }
        else
        {
            Log.d("RecruitsProcessor", "Cannot recognize contact xml tag name [" + type + "]");
        }
    }

    boolean endTag(String localName, StringBuilder buffer) throws Exception {
        boolean result = true;

        if (localName.equals("contacts"))
        {
            // the root element needs no handling
        }
        else if (localName.equals("contact"))
        {
            if (currentRecruit != null)
            {
                // A recruit whose contact id is -1 or lower is dropped when its contact ends.
                if ((currentRecruit.getContactId() > -1))
                {
                    if (recruits == null)
                    {
                        recruits = new LinkedList<Recruit>();
                    }

                    // groupId is reset at each contact start, so a contact without a group element
                    // gets a null group id.
                    currentRecruit.setGroupId(groupId);
                    recruits.add(currentRecruit);
                }
            }
            currentRecruit = null;
        }
        else if (localName.equals("groups"))
        {
            if (currentRecruit != null && groupIds != null)
            {
                currentRecruit.setGroupId(groupId);
                currentRecruit.setExtGroupId(extGroupId);
            }
            groupIds = null;
        }
        else if (localName.equals("group"))
        {
            // Leaving a group stops "gid" from being read. A later "gid" inside a contact falls
            // through to setRecruitField and is logged as unknown.
            inGroup = false;
        }
        else if (inGroup && localName.equals("gid"))
        {
            String item = null;

            if (buffer.length() > 0)
            {
                item = buffer.toString();
            }

            // With several groups in one contact, the group id ends up as the last group's gid, or
            // null if that group had none, because each group start clears it.
            if ((item != null))
            {
                // Non-numeric text makes this throw out of endTag.
                groupId = Long.parseLong(item);
            }
        }
        else if (currentRecruit != null)
        {
            String item = null;

            if (buffer.length() > 0)
            {
                item = buffer.toString();
            }

            if ((item != null))
            {
                setRecruitField(currentRecruit, localName, item);
            }
        }
        else
            result = false;
        return result;
    }

    boolean startTag(String localName) throws Exception {
        if (localName.equalsIgnoreCase("contacts"))
        {
            return true;
        }
        if (localName.equals("contact"))
        {
            currentRecruit = new Recruit();
            groupId = null;
            return true;
        }

        if (localName.equals("groups"))
        {
            return true;
        }

        if (localName.equals("group"))
        {
            inGroup = true;
            groupId = null;
            extGroupId = null;
            return true;
        }

        // Any other tag is claimed only while a contact is open.
        return currentRecruit != null;
    };

    public List<Recruit> getRecruits() {
        return recruits;
    }
}
