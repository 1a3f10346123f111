package app.model;

import java.util.Date;

/**
 * A row of a paged list grouped by date.
 */
public interface DatedItem {
    /** The section key, "yyyy-MM-dd". */
    String getMain_date();

    /** The item's date read in the device's zone. */
    Date getDateInstNoTZ();

    /** The row's order type; "A" marks an announcement. */
    default String getOrd_type() { return null; }

    /** Same item (not necessarily same contents). */
    boolean simpleEquals(Object other);
}
