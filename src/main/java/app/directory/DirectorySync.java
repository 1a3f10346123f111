/*
 * Declares each call the sync makes against the directory server. Every call except
 * sendFirebaseToken declares CheetahException, so a failing step reaches the caller as that
 * exception.
 */
package app.directory;

import androidx.core.util.Pair;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Favorite;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Feature;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NewSpot;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NotificationChannel;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Status;
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;

import java.util.Date;
import java.util.List;

import app.data.ContactInfo;
import app.sync.store.GroupDataWriter;

/**
 * The directory server as the sync sees it: each step of the full and incremental sync, and the
 * push token. execute() sends the push token.
 */
public interface DirectorySync extends Task2 {

    List<NewSpot> getNewGroups() throws CheetahException;

    List<AttributeType> getAttributeTypes() throws CheetahException;

    int syncContacts(long syncId) throws CheetahException;

    /**
     * Takes the last sync time and a ProfileSynchronizer callback, and reports its outcome as a
     * boolean.
     */
    boolean syncUpdatedSince(Date lastSync, ProfileSynchronizer callback) throws CheetahException;

    List<Favorite> getFavorites() throws CheetahException;

    List<Feature> getFeatures() throws CheetahException;

    List<Status> getGroupStatuses() throws CheetahException;

    void subscribeEvents(GroupDataWriter callback) throws CheetahException;

    List<NotificationChannel> getNotificationChannels() throws CheetahException;

    /**
     * Pairs the user's contact and its properties with the ContactInfo hide settings.
     */
    Pair<ContactAndProps, ContactInfo> getProfile() throws CheetahException;

    /**
     * Unlike every other call here, it declares no checked exception, so callers need no catch for
     * it.
     */
    void sendFirebaseToken();
}
