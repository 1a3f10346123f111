/*
 * Reads a favorite-modify response, keeping the favorite id and an exists flag from their elements
 * and reporting any other tag as unhandled.
 */
package api;

import androidx.core.util.Pair;

public class FavoriteModifyHandler extends ResponseValuesHandler {
    private Long favoriteId = null;
    private boolean exists = false;

    public FavoriteModifyHandler() {
        super(ResponseTag.FAVORITE_MODIFY_TAG_NAME);
    }

    @Override
    protected boolean endItem(String localName) {
        boolean done = true;

        if (localName.equalsIgnoreCase("favoriteId")) {
            // Empty or non-numeric text throws NumberFormatException; if the element never
            // appears, the id stays null.
            this.favoriteId = Long.parseLong(this.buffer.toString());
        } else if (localName.equalsIgnoreCase("exists")) {
            // Only "true", in any case, gives true.
            this.exists = Boolean.parseBoolean(this.buffer.toString());
        } else {
            done = false;
        }

        this.buffer.setLength(0);
        return done;
    }

    public Long getFavoriteId() {
        return favoriteId;
    }

    public Pair<Long, Boolean> getFavoriteIdAndExists() {
        return Pair.create(favoriteId, exists);
    }

    public boolean isExists() {
        return exists;
    }
}
