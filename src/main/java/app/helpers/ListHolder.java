package app.helpers;

import attributes.AttributeContainer;

import java.util.List;

/**
 * Pairs a list with a one-shot change flag.
 */
public class ListHolder {

    private boolean dirty = false;

    public List<AttributeContainer> items;

    /**
     * Returns the flag and clears it, so each change is reported only once.
     */
    public boolean consumeDirty(){
        if (dirty == false){
            return false;
        }

        dirty = false;
        return true;
    }

    public ListHolder(List<AttributeContainer> items){
        this.items = items;
    }

    /**
     * Replaces the reference without copying the list and marks the holder as changed.
     */
    public void setItems(List<AttributeContainer> new_){
        items = new_;
        dirty = true;
    }

}
