/*
 * Collects one ContactInfo from SAX tag events. A "hide" start creates the contact and begins
 * collecting, and each later end tag names a field whose buffered text is turned into a yes/no
 * value. Once a "hide" element ends, hidden is set, so later end tags are not claimed and return
 * false. The boolean results tell the calling handler whether this parser took the tag.
 */
package api;

import app.core.AppUtils;
import app.data.ContactInfo;

class ContactDetailsParser {
    private ContactInfo contact = null;
    private boolean hidden = false;
    private boolean collecting = false;

    public ContactDetailsParser() {}

    private void setContactField(ContactInfo contact, String type, String value)
    {
        // The text is lower-cased and then parsed with Boolean.valueOf, so only "true" in any case
        // becomes true. Anything else, such as "yes" or "1", becomes false before toYesNo converts
        // it.
        boolean b = Boolean.valueOf(value.toLowerCase());
        value = AppUtils.toYesNo(b);

        // Names are compared ignoring case, and an unknown name leaves the contact unchanged.
        if (type.equalsIgnoreCase("address"))
        {
            contact.address = value;
        }
        else if (type.equalsIgnoreCase("cell_phone"))
        {
            contact.cellPhone = value;
        }
        else if (type.equalsIgnoreCase("work_phone"))
        {
            contact.workPhone = value;
        }
        else if (type.equalsIgnoreCase("home_phone"))
        {
            contact.homePhone = value;
        }
        else if (type.equalsIgnoreCase("email"))
        {
            contact.email = value;
        }
        else if (type.equalsIgnoreCase("name"))
        {
            contact.name = value;
        }
        else if (type.equalsIgnoreCase("all"))
        {
            contact.all = value;
        }
    }

    boolean endTag(String localName, StringBuilder buffer) throws Exception {
        boolean result = true;

        if (localName.equals("hide"))
        {
            hidden = true;
            collecting = false;
        }
        else if (contact != null && !hidden)
        {
            if (collecting)
            {
                 String item = null;

                // With an empty buffer no text was seen, so the field keeps its previous value.
                if (buffer.length() > 0)
                {
                    item = buffer.toString();
                }

                if ((item != null))
                {
                    setContactField(contact, localName, item);
                }
            }
        }
        else
            result = false;
        return result;
    }

    boolean startTag(String localName) throws Exception {
        if (localName.equals("hide"))
        {
             collecting = true;
             // Each "hide" start replaces the contact with a new one, dropping any fields set so
             // far.
             contact = new ContactInfo();
             return true;
        }

        // Any other tag is claimed once a contact exists, even after hidden is set.
        return contact != null;
    };

    public ContactInfo getContact() {
        return contact;
    }

}
