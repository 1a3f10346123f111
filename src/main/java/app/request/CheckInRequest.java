package app.request;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem;

import java.util.List;

import org.altbeacon.beacon.Beacon;

import api.ContactParser;

import app.core.CheckInAction;

import model.AccountItem;

/**
 * Represents a check-in request.
 * <p>Stores the action and payload data required for processing.</p>
 */
public class CheckInRequest extends TaskResult {
    private CheckInAction location;
    private List<AccountItem> items;
    private ContactParser settings;
    private String code;
    private int count;
    private Beacon beacon;
    private CheckInItem.ServerCheckInType type;
    private String name;
    private String note;

    /**
     * Constructor for CheckIn request.
     *
     * @param list     request key for tracking.
     * @param strings  request tag.
     * @param type     request type.
     * @param state    retry flag.
     * @param name     name value.
     * @param code     code value.
     * @param location check-in action.
     * @param type2    server check-in type.
     * @param items    account items.
     * @param settings contact parser.
     * @param beacon   beacon.
     * @param note     note value.
     * @param count    count.
     */
    public CheckInRequest(String list, String strings, RequestType type, boolean state, String name, String code, CheckInAction location, CheckInItem.ServerCheckInType type2, List<AccountItem> items, ContactParser settings, Beacon beacon, String note, int count) {
        // type is the request type passed to TaskResult. type2 is the server check-in type and is
        // kept in the type field that getType returns. No argument is null-checked here.
        super(list, strings, type, state);
        this.name = name;
        this.location = location;
        this.settings = settings;
        this.items = items;
        this.code = code;
        this.beacon = beacon;
        this.type = type2;
        this.note = note;
        this.count = count;
    }

    /** @return items list. */
    public List<AccountItem> getItems() {
        return items;
    }

    /** @return items list as an {@link AccountItem} array, or null if there is no list. */
    public AccountItem[] getItemArray() {
        // Null items give null, not an empty array. An empty list gives a zero-length array.
        if (items == null) {
            return null;
        }
        // The array is presized to the list size, so toArray fills it in place. For example, three
        // items fill a three-slot array.
        AccountItem[] array = new AccountItem[items.size()];
        items.toArray(array);
        return array;
    }

    /** @return action associated with this request. */
    public CheckInAction getLocation() {
        return location;
    }

    public ContactParser getSettings() {
        return settings;
    }

    /** @return beacon associated with this request. */
    public Beacon getBeacon() {
        return beacon;
    }

    /** @return code field value. */
    public String getCode() {
        return code;
    }

    /** @return count field value. */
    public int getCount() {
        return count;
    }

    /** @return name field value. */
    public String getName() {
        return name;
    }

    public CheckInItem.ServerCheckInType getType() {
        return type;
    }

    public String getNote() {
        return note;
    }
}
