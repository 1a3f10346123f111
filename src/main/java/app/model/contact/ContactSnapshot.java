/*
 * Bundles a list of contacts, one primary contact and a boolean flag. The constructor sets all
 * three, and they are read back through getters; there are no setters.
 */
package app.model.contact;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;

import java.util.List;

public class ContactSnapshot {
    private List<ContactAndProps> contacts;
    private ContactAndProps primaryContact;
    /**
     * Package-private, so classes in this package can also read or change it directly.
     */
    boolean flag;

    public ContactSnapshot(List<ContactAndProps> contacts, boolean flag, ContactAndProps primaryContact) {
        this.contacts = contacts;
        this.flag = flag;
        this.primaryContact = primaryContact;
    }

    public List<ContactAndProps> getContacts() {
        return contacts;
    }

    public ContactAndProps getPrimaryContact() {
        return primaryContact;
    }

    public boolean isFlag() {
        return flag;
    }
}
