package app.callbacks;

import androidx.appcompat.app.AlertDialog;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;

/**
 * Contract for list views that support multi-selection.
 */
public interface SelectionView {
    /** @return array indicating each item's selected state. */
    boolean[] getSelected();

    /**
     * Set the checked state of a list item.
     *
     * @param pos   position of the item.
     * @param state true to select, false to deselect.
     */
    void setItemChecked(int pos, boolean state);

    /** @param selected new selected state of each item. */
    void setSelected(boolean[] selected);

    /**
     * Start time of this view, as a primitive long. The unit is not fixed by this contract.
     */
    long getDefaultSmsAttributeId();

    /** @return array indicating each item's checked state. */
    boolean[] getChecked();

    /** @param checked new checked state of each item. */
    void setChecked(boolean[] checked);

    /**
     * Identifier as a primitive long, so callers have no null case to handle.
     */
    long getDefaultEmailAttributeId();

    /**
     * Count is a long, while setItemChecked takes an int position, so callers must narrow it.
     */
    long getDefaultPhoneAttributeId();

    /**
     * @param attribute attribute of the item.
     * @param url       URL string.
     * @param itemIndex index of the item.
     */
    void addAttribute(ComplexAttribute attribute, String url, int itemIndex);

    /**
     * @param builder AlertDialog.Builder to populate.
     */
    void buildDialog(AlertDialog.Builder builder);

    void refreshFavorites();
}
