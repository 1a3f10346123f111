package app.request;

import app.model.ContactProfile;

import java.util.List;

/**
 * Task result holding a list of contact profiles and a note.
 * Extends TaskResult to define request key, tag, and type.
 */
public class ItemsRequest extends TaskResult {
    private List<ContactProfile> items;
    private String note;

    /**
     * The items list is kept by reference, so changes the caller makes after construction are
     * visible through getItems.
     */
    public ItemsRequest(String list, String strings, RequestType type, boolean state, List<ContactProfile> items, String note) {
        super(list, strings, type, state);
        this.items = items;
        this.note = note;
    }

    /** @return items list. */
    public List<ContactProfile> getItems() {
        return items;
    }

    /** @return note. */
    public String getNote() {
        return note;
    }
}
