/*
 * Parses a favorites response into Favorite objects. Each opening of the root tag starts a new
 * favorite, and each closing child tag inside it sets one numeric field. Closing the root keeps
 * the favorite only if its id exceeds -1, after stamping it with the contact id given at
 * construction. Outside a favorite, closing directoryFavoritesResponse sets the flag when the
 * message contains No favorites found, so an empty list can be told apart from other empty
 * replies.
 */
package api;

import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Favorite;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Handler for the favorites xml.<br>
 * 
 */
class FavoritesXmlHandler extends BufferResetXmlHandler {

    /**
     * Non-null only between the opening and closing root tag; child tags outside it are ignored.
     */
    private Favorite currentFavorite;
    private List<Favorite> favorites;
    /**
     * Overwrites any contactid tag value, since it is set after every field has been read.
     */
    private Long contactId;

    /**
     * Maps xml tag name to appropriate field in the {@link Favorite} class
     * object.
     */
    private void setFavoriteField(Favorite room, String name, String value) {
        // Two tag sets fill the same fields; for example both "id" and "favoriteid" set the
        // favorite id, and the later one wins. Values arrive trimmed of surrounding whitespace
        // by endItem.
        if (name.equals("id")) {
            // Every field is a Long; text that is not a number makes parseLong throw
            // NumberFormatException out of the parse.
            room.setFavoriteId(Long.parseLong(value));
        } else if (name.equals("fid")) {
            room.setFavoriteContactId(Long.parseLong(value));
        } else if (name.equals("defemailattrid")) {
            room.setDefaultEmailAttributeId(Long.parseLong(value));
        } else if (name.equals("defsmsattrid")) {
            room.setDefaultSMSAttributeId(Long.parseLong(value));
        } else if (name.equals("defphoneattrid")) {
            room.setDefaultPhoneAttributeId(Long.parseLong(value));
        } else if (name.equals("favoriteid")) {
            room.setFavoriteId(Long.parseLong(value));
        } else if (name.equals("contactid")) {
            room.setContactId(Long.parseLong(value));
        } else if (name.equals("favoritecontactid")) {
            room.setFavoriteContactId(Long.parseLong(value));
        } else if (name.equals("defaultemailattributeid")) {
            room.setDefaultEmailAttributeId(Long.parseLong(value));
        } else if (name.equals("defaultsmsattributeid")) {
            room.setDefaultSMSAttributeId(Long.parseLong(value));
        } else if (name.equals("defaultphoneattributeid")) {
            room.setDefaultPhoneAttributeId(Long.parseLong(value));
        } else {
            // Unknown tags are only logged, so extra elements do not stop parsing.
            Log.d("FavoriteContactsHandler", "Cannot recognize favorite contact xml tag name [" + name + "]");
        }
    }

    @Override
    protected boolean endItem(String localName) {
        boolean handled = true;
        if (localName.equalsIgnoreCase(rootTag)) {
            if (currentFavorite != null && currentFavorite.getFavoriteId() > -1L) {
                currentFavorite.setContactId(contactId);
                if (favorites != null)
                    favorites.add(currentFavorite);
            }
            currentFavorite = null;
        } else if (currentFavorite != null) {
            // startItem does not clear the buffer, so the text gathered since the last close
            // includes indentation; for a newline, spaces and 42, trim leaves 42, and
            // whitespace-only text is skipped so it cannot overwrite a field.
            String res = buffer.toString().trim().length() > 0 ? buffer.toString().trim() : null;

            if (res != null) {
                // localName arrives lowercased from endElement, which is why the lowercase names
                // in setFavoriteField match tags such as favoriteId.
                setFavoriteField(currentFavorite, localName, res);
            }
        } else {
            if (localName.equalsIgnoreCase("directoryFavoritesResponse")) {
                String message = getMessage();
                if(message != null && message.contains("No favorites found"))
                    setFlag(true);
            }
            handled = false;
        }

        // Cleared after every close, matched or not, so each element's text starts fresh.
        buffer.setLength(0);
        return handled;
    }

    @Override
    protected boolean startItem(String localName) {
        if (localName.equalsIgnoreCase(rootTag)) {
            currentFavorite = new Favorite();
            return true;
        } else
            return currentFavorite != null;
    }
    
    public List<Favorite> getFavorites() {
        return favorites;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // A fresh list per parse, so favorites from an earlier document are not kept.
        favorites = new LinkedList<Favorite>();
    }
    
    public FavoritesXmlHandler(Long contactId) {
        super(ResponseTag.FAVORITE_CONTACT_TAG_NAME_API_2, true);
        this.contactId = contactId;
    }
}
