/*
 * Adds, removes and reconfigures a contact's favorite on the directory server through
 * DirectoryService, then mirrors each successful change into ContactRepository. Every public
 * method is synchronized on the instance, so the remote call, the local update and the cached
 * favoriteId change together. Failures never throw to the caller. An exception is logged to
 * AnalyticsTracker and Log, and a null or unsuccessful QueryResult is logged. In each of these
 * cases the method returns false with the local store untouched.
 */
package app.contacts;

import android.util.Log;

import androidx.core.util.Pair;

import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;

import api.DirectoryService;

import app.core.AnalyticsTracker;
import app.data.QueryResult;
import app.helpers.ContactRepository;

public class FavoritesHelper {

    private Long contactId;
    private String contactType;
    /**
     * Id the server returned for the last added favorite; null until an add succeeds or
     * setFavoriteId is called, and cleared by a successful delete.
     */
    private Long favoriteId = null;

    public FavoritesHelper(Long contactId, String contactType) {
        this.contactId = contactId;
        this.contactType = contactType;
    }

    /**
     * When checked is true it adds a favorite for selectedAttrId and ignores favId; when false it
     * deletes favId on the server and removes selectedAttrId from the local store.
     */
    public synchronized boolean setFavorite(boolean checked, Long selectedAttrId, Long favId) {
        if (checked) {
            QueryResult<Pair<Long, Boolean>> response;

            try {
                response = DirectoryService.addFavorite(contactId, contactType, selectedAttrId);
            } catch (CheetahException e) {
                String err = e.getMessage();
                if (err != null)
                    AnalyticsTracker.logError("FavoritesHelper", err, e);
                else
                    AnalyticsTracker.logError("FavoritesHelper", " set favorite contact", e);
                Log.e("FavoritesHelper", String.valueOf(err));
                return false;
            }

            if (response == null) {
                Log.v("FavoritesHelper", "response is null while setting favorite");
                return false;
            } else if (!response.isSuccess()) {
                String err = response.getKey();
                Log.v("FavoritesHelper", String.valueOf(err));
                return false;
            }
            Pair<Long, Boolean> result = response.getValue();
            // Only the first element of the returned pair is used, as the new favoriteId.
            favoriteId = result.first;

            // A null id skips the local insert, but the method still returns true.
            if (favoriteId != null) {
                ContactRepository.addFavorite(contactId, selectedAttrId, favoriteId);
            }
        } else {
            QueryResult<Boolean> response;
            // Only logged: the delete request is still sent with the null id.
            if (favId == null) {
                Log.e("FavoritesHelper", "favoriteid is NULL in FragFavoritesActionManager");
            }

            try {
                response = DirectoryService.deleteFavorite(contactId, contactType, favId);
            } catch (CheetahException e) {
                String err = e.getMessage();
                if (err != null)
                    AnalyticsTracker.logError("FavoritesHelper", err, e);
                else
                    AnalyticsTracker.logError("FavoritesHelper", "set favorite contact", e);
                Log.e("FavoritesHelper", String.valueOf(err));
                return false;
            }

            if (response == null) {
                Log.v("FavoritesHelper", "response is null while setting favorite");
                return false;
            } else if (!response.isSuccess()) {
                String err = response.getKey();
                Log.v("FavoritesHelper", String.valueOf(err));
                return false;
            }

            // Runs only after the server confirms the delete, so a failed request leaves the local
            // favorite and favoriteId as they were.
            ContactRepository.removeFavorite(contactId, selectedAttrId);
            favoriteId = null;
        }

        return true;
    }

    /**
     * Sends the four values to the server with changeContact and, only on success, stores the same
     * values locally with updateFavoriteDefaults.
     */
    public synchronized boolean setFavoriteAttributes(Long countAttr, Long starttimeAttr, Long timeAttr, Long parentId) {
        QueryResult<Long> response;
        try {
            response = DirectoryService.changeContact(contactId, contactType, countAttr,
                    starttimeAttr, timeAttr, parentId);
        } catch (CheetahException e) {
            String err = e.getMessage();
            if (err != null)
                AnalyticsTracker.logError("FavoritesHelper", err, e);
            else
                AnalyticsTracker.logError("FavoritesHelper", "set favorite attr", e);
            Log.e("FavoritesHelper", String.valueOf(err));
            return false;
        }

        if (response == null) {
            Log.v("FavoritesHelper", "response is null while setting favorite attributes");
            return false;
        } else if (!response.isSuccess()) {
            String err = response.getKey();
            if (err != null) {
                Log.v("FavoritesHelper", err);
            }
            return false;
        }

        ContactRepository.updateFavoriteDefaults(countAttr, starttimeAttr, timeAttr, parentId);
        return true;
    }

    public synchronized long getFavoriteId() {
        // -1 stands for no known favorite, for example before any add or after a delete.
        return (favoriteId == null) ? -1 : favoriteId;
    }

    public synchronized void setFavoriteId(Long favoriteId) {
        this.favoriteId = favoriteId;
    }
}
