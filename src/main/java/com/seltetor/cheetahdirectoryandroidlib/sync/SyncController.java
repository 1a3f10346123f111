/*
 * Runs one directory sync pass, either full or incremental, pulling data from the
 * ContactSyncClient into the Room database and the cache database. startSync is the entry point:
 * it calls determineSyncMode, runs fullSync or incrementalSync, then finishSync records completion
 * flags and the incremental-sync time in PreferencesManager. Both sync paths call the same private
 * import steps, which share the reloadAll and groupsPending flags to decide whether cached tables
 * are cleared before inserting. A full sync stamps imported rows with one timestamp, and
 * deleteAbsentRecords later removes rows that lack that stamp.
 */
package com.seltetor.cheetahdirectoryandroidlib.sync;

import app.database.CacheDatabase;

import android.content.Context;
import android.util.Log;

import androidx.core.util.Pair;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.SyncedModelDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexContact;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Favorite;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Feature;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NewSpot;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NotificationChannel;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Photo;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Status;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.ComplexHelper;
import com.seltetor.cheetahdirectoryandroidlib.reminders.ReminderUtils;
import com.seltetor.cheetahdirectoryandroidlib.service.SendUserDataIntentService;
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;
import com.orhanobut.logger.Logger;

import app.directory.ContactSyncClient;
import app.directory.ProfileSynchronizer;
import app.directory.ServiceTaskKeeper;
import app.directory.SyncFlags;

import app.data.ContactInfo;
import app.feature.FeatureSyncer;
import app.sync.store.GroupDataWriter;
import app.permission.core.ActivationHelper;
import app.permission.core.DatabaseHolder;
import app.permission.core.PreferencesManager;
import app.core.AppUtils;
import app.core.CrashReporter;
import app.core.DateTimeUtils;
import app.core.ReadWriteLocks;
import app.task.LogUserInAsyncCallable;
import app.source.LocalDataSource;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class SyncController extends ServiceTaskKeeper {
	private enum SyncMode {
		FULL,
		INC
	};

	/**
	 * Static write lock taken around whole-database replacement in fullSync, so the wipe and the
	 * account re-insert happen as one step.
	 */
	public static final ReadWriteLocks transaction = ReadWriteLocks.getInstance();
	private final ContactSyncClient api;
	private Context context;

	private PreferencesManager settings = null;
	private CacheDatabase store;
	/**
	 * Loaded by determineSyncMode and handed to GroupDataWriter, so it must be read before
	 * syncGroups runs.
	 */
	private Set<Long> offTopGroupIds = null;
	private SyncMode syncMode = SyncMode.FULL;
	/**
	 * Set only on the incremental path of determineSyncMode; incrementalSync passes it to
	 * syncUpdatedSince as the lower bound of changes to fetch.
	 */
	private Date lastSyncDate = null;
	private Date syncStartDate = null;
	private boolean fullSyncRequested = false;
	private boolean reloadAll = false;
	private boolean groupsPending = false;
	private LocalDataSource localSource;

	public SyncController(Long myContactId, String token, ContactSyncClient contactSyncApi, LocalDataSource repository, Context context, boolean reloadAll, boolean groupsPending) {
		super(myContactId, token);
		settings = new PreferencesManager();
		store = DatabaseHolder.getCacheDatabase();
		this.api = contactSyncApi;
		localSource = repository;
		this.context = context;
		this.groupsPending = groupsPending;

		// An unfinished earlier full sync forces a reload even if the caller did not ask for one.
		this.reloadAll = reloadAll || !settings.isFullSyncFinished();

		// This reads the parameter, so only an explicit caller request resets the zero-full-sync
		// flag and stops background sync; a reload forced by an unfinished full sync skips these
		// resets.
		if (reloadAll) {
			settings.setZeroFullSyncCompleted(false);
			SyncFlags.setStopped(true);
			fullSyncRequested = true;
		}
	}

	/**
	 * A full run marks both full-sync flags complete; because determineSyncMode clears the full
	 * flag at the start of a full run, an interrupted run leaves it false and the next controller
	 * reloads everything.
	 */
	private void finishSync() {
		if (settings != null) {
			if (syncMode == SyncMode.FULL) {
				settings.setFullSyncCompleted(true);
				settings.setZeroFullSyncCompleted(true);
			}

			// Stores the start time rather than the end, so the next incremental request covers
			// changes made while this run was in progress.
			if (syncStartDate != null) {
				settings.setIncSyncTime(syncStartDate);
			}
		}

		SyncFlags.setPendingSync(syncMode == SyncMode.FULL);
		SyncFlags.recordSyncTime();
	}

	private void syncNewGroups() throws CheetahException {
		Log.v("SyncController", "Finding new groups ...");
		List<NewSpot> newGroups = api.getNewGroups();
		// An empty server list also clears the table, so groups the server no longer reports do
		// not linger; a non-empty list is synced on top of the existing rows unless reloadAll
		// cleared them first.
		if (reloadAll || (newGroups.size() == 0)) {
			store.clearData(CacheDatabase.DataKind.NEW_GROUPS);
		}
		if (newGroups.size() > 0){
			AppDatabase.shared().newSpotModel().sync(newGroups);
			SyncFlags.setBackgroundEnabled(true);
		}
	}

	private void fullSync() throws CheetahException {
		Log.d("SyncController", "Full data sync...");

		long syncTime = System.currentTimeMillis();

		// Drops sync bookkeeping older than ten minutes (1000 * 60 * 10 = 600000 ms before this
		// run's timestamp).
		AppDatabase.shared().syncedModelDao().deleteSyncsOlderThan(syncTime - 1000 * 60 * 10);

		// (re)load user data in a single transaction
		if (isDbDirty()) {
			if (reloadAll) {

				ReminderUtils.cancelAllReminders();

				transaction.lockWrite();
				try {
					// The account row is read before removeAllData and re-inserted afterwards, so
					// login data survives the wipe.
					UserAccountData accountData = UserAccountData.instance();
					AppDatabase.shared().removeAllData();
					AppDatabase.shared().userAccountData().insert(accountData);
				} finally {
					transaction.unlockWrite();
				}
				groupsPending = false;
			}
		} else {
			reloadAll = false;
			groupsPending = false;
		}

		Log.d("SyncController", "groups sync...");

		if (reloadAll || groupsPending) {
			clearCacheData();
		}

		settings.setGroupsLimitedSyncCompleted(myContactId, true);

		SyncHelper.SyncType syncType = SyncHelper.SyncType.Periodic;
		syncHelper.broadcastStep(context, syncType, "sync_step_groups");

		// The same syncTime is passed to every stamped import and to deleteAbsentRecords, so rows
		// not touched in this run are recognised as absent.
		syncGroups(syncTime);
		// my_features is built from the groups and memberships, so the features follow the groups.
		syncFeatures();

		Log.d("SyncController", "contact sync...");

		// True when contacts were skipped or none were inserted; in that case the own profile is
		// fetched separately below.
		boolean who = syncContacts(syncTime);

		Log.d("SyncController", "favorites sync...");

		syncFavorites();

		Log.d("SyncController", "notification channels sync...");

		syncNotificationChannels();

		Log.d("SyncController", "attribute type sync...");

		syncAttributeTypes(syncTime);

		Log.d("SyncController", "group status sync...");

		syncGroupStatuses();

		Log.d("SyncController", "new groups sync...");

		syncNewGroups();

		if (who) {
			refreshProfile();
		}

		// Must follow all imports that stamp rows with syncTime, otherwise freshly imported rows
		// would be deleted.
		deleteAbsentRecords(syncTime, myContactId);
		ComplexHelper.consolidateVmsPhotos(myContactId);

		// refresh complex contact data
		ComplexHelper.recreateComplexContacts();
		ComplexHelper.recreateComplexAttributes();

		markUserDataDirty();

		syncHelper.broadcastChanged(context, syncType, true);

		Log.v("SyncController", "Full sync (reload=" + reloadAll + ") took " + (System.currentTimeMillis() - syncTime));
	}

	private void syncAttributeTypes(long syncTime) throws CheetahException {
		Log.v("SyncController", "Importing attribute types ...");

		List attributeTypes = api.getAttributeTypes();

		if ((attributeTypes != null) && (attributeTypes.size() > 0)) {
			AppDatabase.shared().attributeTypeModel().sync(attributeTypes);
			// Records each imported type under syncTime so the stale-row cleanup in
			// deleteAbsentRecords keeps them.
			SyncedModelDao.insertSyncedModels(syncTime, attributeTypes);
		} else {
			Log.v("SyncController", "Attribute types import: no data available");
		}
	}

	private boolean syncContacts(long syncTime) throws CheetahException {
		Log.v("SyncController", "Importing contacts ...");

		long start = System.currentTimeMillis();

		Log.v("SyncController", "Current contact data collecting took " + (System.currentTimeMillis() - start));

		// Accounts without contact-related menu items skip the contact import entirely and return
		// true, which makes fullSync refresh the profile instead.
		boolean hasContactRelatedMenuItems = UserAccountData.instance().containsContactsRelatedMenuItems();

		if (!hasContactRelatedMenuItems) {
			return true;
		}

		Log.v("SyncController", "Current contact data collecting took " + (System.currentTimeMillis() - start));

		try {
			int count = api.syncContacts(syncTime);
			// Example: a server reply of 0 inserted contacts yields true, 5 yields false.
			boolean who = count==0;

			Log.v("SyncController", "Full contact sync (inserted:" + count + ") took " + (System.currentTimeMillis() - start));
			return who;
		} catch (CheetahException e) {
			throw e;
		}
	}

	private void syncFavorites() throws CheetahException {
		Log.v("SyncController", "Importing favorite contacts ...");

		List<Favorite> favorites = api.getFavorites();

		// Same menu-item check as syncContacts: without it favorites are left untouched, even when
		// reloadAll is set.
		if (!UserAccountData.instance().containsContactsRelatedMenuItems()) {
			return;
		}

		if (reloadAll) {
			store.clearData(CacheDatabase.DataKind.FAVORITE);
		}

		if ((favorites != null) && (favorites.size() > 0)) {
			AppDatabase.shared().favoriteDao().sync(favorites);
		} else {
			Log.v("SyncController", "Favorite contacts import: no data available");
		}
	}

	private void syncFeatures() throws CheetahException {
		Log.v("SyncController", "Importing features ...");

		List<Feature> features = api.getFeatures();

		Log.v("SyncController", features.toString());

		// On reload the feature table is emptied first, then FeatureSyncer replaces the features
		// for this contact.
		if (reloadAll) {
			store.clearData(CacheDatabase.DataKind.FEATURE);
		}

		new FeatureSyncer(myContactId).replaceFeatures(features);
	}

	private void syncGroupStatuses() throws CheetahException {
		Log.v("SyncController", "Importing group statuses ...");

		List<Status> groupStatuses = api.getGroupStatuses();

		if ((groupStatuses != null) && (groupStatuses.size() > 0)) {
			AppDatabase.shared().groupStatusModel().insert(groupStatuses);
		} else {
			Log.v("SyncController", "Group statuses import: no data available");
		}
	}

	/**
	 * start is fullSync's shared timestamp and is given to the writer; syncTime here only measures
	 * this step's duration.
	 */
	private void syncGroups(long start) throws CheetahException {
		Log.v("SyncController", "Importing groups ...");

		long syncTime = System.currentTimeMillis();
		// All memberships are deleted before streaming, so the memberships that remain are exactly
		// those the writer stores during this call.
		AppDatabase.shared().groupMemberModel().deleteAll();

		GroupDataWriter writer = new GroupDataWriter(offTopGroupIds, start, myContactId);
		// The client pushes group data into the writer as it arrives; reset is called only after
		// subscribeEvents returns.
		api.subscribeEvents(writer);
		writer.reset();

		Log.v("SyncController", "Full group sync took " + (System.currentTimeMillis() - syncTime));
	}

	/**
	 * Errors are logged and reported instead of thrown, so a channel failure never aborts the
	 * surrounding sync.
	 */
	private void syncNotificationChannels() {
		Log.v("SyncController", "Importing notification channels ...");

		try {
			List<NotificationChannel> channels = api.getNotificationChannels();
			// Clearing happens only after a successful fetch, so a failed request keeps the
			// previous channels.
			store.clearData(CacheDatabase.DataKind.NOTIFICATION_CHANNELS);
			if ((channels != null) && (channels.size() > 0)) {
				AppDatabase.shared().notificationChannelModel().insert(channels);
			} else {
				Log.v("SyncController", "Notification channels import: no data available");
			}
		} catch (CheetahException e) {
			Log.e("Error", "during importNotificationChannels()", e);
			CrashReporter.recordThrowable(e);
		}
	}

	/**
	 * syncStart stamps profile changes in ProfileSynchronizer and attribute types, mirroring
	 * syncTime in fullSync.
	 */
	private void incrementalSync() throws CheetahException {
		long syncStart = System.currentTimeMillis();

		Log.v("SyncController", "Incremental data sync ...");

		clearCacheData();
		refreshProfile();

		AppUtils.syncContactRecruits(this.myContactId, this.token, store.getRawDatabase());

		ProfileSynchronizer syncResponseParser = new ProfileSynchronizer(syncStart, myContactId);
		// The client reports whether group data changed since lastSyncDate; group statuses are
		// re-imported only in that case.
		boolean isGroupsSyncRequired = api.syncUpdatedSince(lastSyncDate, syncResponseParser);
		if (isGroupsSyncRequired) {
			syncGroupStatuses();
		}
		syncAttributeTypes(syncStart);
		syncFavorites();
		ComplexHelper.fillAttrFields();
		syncNotificationChannels();
		syncNewGroups();
		syncFeatures();
		// Falls back to a full sync when the local store holds at most one contact (typically just
		// the user) for a non-prospective account that should see contacts.
		if (AppDatabase.shared().contactModel().countContacts() <= 1
				&& UserAccountData.instance().isProspective() == false
				&& UserAccountData.instance().containsContactsRelatedMenuItems())
		{
			fullSync();
		}
	}

	/**
	 * Returns false when there is no account data or it is empty, so a fresh install is treated as
	 * clean and never wiped.
	 */
	private boolean isDbDirty() {
		boolean result = false;
			UserAccountData accountData = UserAccountData.instance();

			if ((accountData != null) && !accountData.isEmpty()) {
				result = accountData.getDbDirty();
			}
		return result;
	}

	private void clearCacheData() {
		LogUserInAsyncCallable.logInNow();
	}

	/**
	 * Holds both the user-data service lock and the write lock while the profile is replaced,
	 * keeping it from writing user data concurrently.
	 */
	private void refreshProfile() throws CheetahException {
		Log.v("SyncController", "Refreshing profile ...");

		synchronized (SendUserDataIntentService.SYNC_LOCK) {
			try {

				ReadWriteLocks.getInstance().lockWrite();

				Pair<ContactAndProps, ContactInfo> result = api.getProfile();

				ContactAndProps contactStruct = result.first;

				if (contactStruct != null) {
					Log.v("SyncController", contactStruct.toString());

					AppDatabase.shared().contactModel().insert(contactStruct.contact);

					List<Photo> photoList = contactStruct.getPhotos();
					if (photoList.size() > 0) {
						// newest upload first
						Collections.sort(photoList, new Comparator<Photo>() {
							@Override
							public int compare(Photo a1, Photo a2) {
								String uploadDateTimeString;
								uploadDateTimeString = a1.getUploadDateTime();
								if (uploadDateTimeString == null) {
									uploadDateTimeString = "";
								}
								String uploadDateTimeString2;
								uploadDateTimeString2 = a2.getUploadDateTime();
								if (uploadDateTimeString2 == null) {
									uploadDateTimeString2 = "";
								}
								int compareResult = uploadDateTimeString.compareTo(uploadDateTimeString2);
								return -compareResult;
							}
						});
						Photo photo = photoList.get(0);
						if (photo.getUploadDateTime() != null) {

							Photo dbPhoto = AppDatabase.shared().photoModel().getLatestPhotoByContactId(myContactId);
							if (dbPhoto != null) {
								// The server time is converted to UTC before the string comparison
								// with the stored time; an equal or later server photo, or a
								// stored row without a time, replaces the URLs.
								String gmtUploadDateTime = DateTimeUtils.convertGmt6ToUtc(photo.getUploadDateTime());
								if (dbPhoto.getUploadDateTime() == null || gmtUploadDateTime.compareToIgnoreCase(dbPhoto.getUploadDateTime()) >= 0) {

									dbPhoto.setPhotoUrl(photo.getPhotoUrl());
									dbPhoto.setThumbnailUrl(photo.getThumbnailUrl());
									dbPhoto.setUploadDateTime(photo.getUploadDateTime());
									AppDatabase.shared().photoModel().insert(dbPhoto);
									// The denormalised complex contact is updated too, so lists
									// reading it show the new photo without a full rebuild.
									ComplexContact contact = AppDatabase.shared().complexContactModel().getComplexContact(myContactId);
									if (contact != null) {
										contact.setPhotoUrl(dbPhoto.getPhotoUrl());
										contact.setThumbnailUrl(dbPhoto.getPhotoUrl());
										AppDatabase.shared().complexContactModel().insert(contact);
									}
								}
							}
						}
					}
					if (contactStruct.getAttributes() != null) {

						AppDatabase.shared().complexAttributeModel().insert(contactStruct.contact.getContactId(), contactStruct.getAttributes());
					}
					if (contactStruct.getPositions() != null) {

						AppDatabase.shared().positionModel().insert(contactStruct.getPositions());
					}
				} else {
					Log.v("SyncController", "Profile refresh: no data available");
				}

				// save the server's hide settings
				ContactInfo hideSettings = result.second;

				if (hideSettings != null) {
					settings.saveHideSettings(hideSettings.email,
							hideSettings.cellPhone,
							hideSettings.homePhone,
							hideSettings.workPhone,
							hideSettings.name,
							hideSettings.address,
							hideSettings.all
							);
				}
			} catch (Exception e) {
				Log.v("SyncController", e.getMessage() + "");
				e.printStackTrace();
			} finally {
				ReadWriteLocks.getInstance().unlockWrite();
			}
		}
	}

	/**
	 * Deletes rows whose sync stamp differs from syncTime; a negative time skips all deletions,
	 * and only attributes are limited to ownerId.
	 */
	public static void deleteAbsentRecords(Long syncTime, long ownerId) {
		if (syncTime < 0) {
			return;
		}

		AppDatabase.shared().attributeModel().deleteByAbsentFromSync(syncTime, ownerId);
		AppDatabase.shared().photoModel().deleteByAbsentFromSync(syncTime);
		AppDatabase.shared().attributeTypeModel().deleteByAbsentFromSync(syncTime);
		AppDatabase.shared().accessTypeModel().deleteByAbsentFromSync(syncTime);
		AppDatabase.shared().positionTypeModel().deleteByAbsentFromSync(syncTime);
		AppDatabase.shared().positionGroupModel().deleteByAbsentFromSync(syncTime);
		AppDatabase.shared().positionMappingModel().deleteByAbsentFromSync(syncTime);
		AppDatabase.shared().relationshipTypeModel().deleteByAbsentFromSync(syncTime);
		AppDatabase.shared().statusTypeModel().deleteByAbsentFromSync(syncTime);
		AppDatabase.shared().applicationModel().deleteByAbsentFromSync(syncTime);
		AppDatabase.shared().groupMemberModel().deleteByAbsentFromSync(syncTime);
		AppDatabase.shared().attributeGroupModel().deleteByAbsentFromSync(syncTime);
		AppDatabase.shared().relationshipModel().deleteByAbsentFromSync(syncTime);

	}

	private void markUserDataDirty() {
		UserAccountData.updateUserDataWithDirtyFlag(true);
	}

	/**
	 * Defaults to FULL; INC is chosen only when the store is unchanged, no reload or group sync is
	 * pending, the last full sync finished, the app version has not increased and an incremental
	 * time is stored.
	 */
	private void determineSyncMode() {
		syncMode = SyncMode.FULL;
		offTopGroupIds = store.getOffTopGroups();

		if (!(store.getMode() != CacheDatabase.UpgradeStatus.UNCHANGED || reloadAll)) {
			if (groupsPending) {
				syncMode = SyncMode.FULL;
			} else if(!settings.isFullSyncFinished()){
					// previous full sync was not finished
					syncMode = SyncMode.FULL;
				} else if (settings.isFullSyncFinished()) {
					long prevAppVersion = settings.getApplicationVersion();
					long currAppVersion = AppUtils.getVersionCode();
					// The current version is saved before comparing, so an upgrade triggers a full
					// sync only on the first run after it.
					settings.setApplicationVersion(currAppVersion);

					if (prevAppVersion >= currAppVersion) {
						lastSyncDate = settings.getIncSyncTime();

						if (lastSyncDate != null) {
							int timespanDays = 0;
							// A missing, unreadable or non-numeric config value leaves
							// timespanDays at 0, which disables the forced full sync.
							try {
								String value = ActivationHelper.getConfigValue(context, "full_sync_timespan_days");
								if (value != null) {
									try {
										timespanDays = Integer.parseInt(value);
									} catch (NumberFormatException e) {
										Log.e("SyncController", e.getMessage());
									}
								}
							} catch (CheetahException e) {
								Log.e("SyncController", e.getMessage());
								e.printStackTrace();
							}

							syncMode = SyncMode.INC;

							// force a full sync once the configured timespan has passed
							if (timespanDays > 0) {
								Calendar cal = Calendar.getInstance();
								cal.setTime(lastSyncDate);
								cal.add(Calendar.DAY_OF_MONTH, timespanDays);
								Date now = new Date();

								if (now.after(cal.getTime())) {
									syncMode = SyncMode.FULL;
								}
							}
						}
					}
				}
		}

		// A full run marks itself unfinished up front; only finishSync sets it complete again.
		if (syncMode == SyncMode.FULL) {
			fullSyncRequested = true;
			groupsPending = true;
			settings.setFullSyncCompleted(false);
		}

		// Called after getMode has been read, so the upgrade status is considered by this run.
		store.finalizeUpdate();
	}

	@Override
	public void cancelSync() {
		if (api != null) {
			api.reset();
		}
	}

	@Override
	public void startSync() throws CheetahException {
		Log.d("SyncController", "Sync start");


		sendFirebaseToken();

		// Prospective users only run the login refresh; no import, mode choice or finishSync
		// happens for them.
		if (AppUtils.isProspectiveUser()) {
			clearCacheData();
		} else {
			Logger.d("Doing periodic sync myContactId:%s, token: %s ", myContactId + "", token == null ? "null" : "<hidden>");

			syncStartDate = new Date();
			determineSyncMode();
			if (syncMode == SyncMode.FULL) {
				Logger.d("Full Sync");
				fullSync();
			} else {
				Logger.d("Incremental Sync");
				incrementalSync();
			}
			finishSync();
			Log.d("SyncController", "Finished periodic sync");
			settings.setMigration2122Done(false);
			Logger.d("Finished periodic sync");
			sendFirebaseToken();
		}
	}

	@Override
	public void resetLastSync(int type) {
		settings.setIncSyncTime(null);
	}

	/**
	 * All exceptions are reported and swallowed so token delivery never blocks a sync.
	 */
	public void sendFirebaseToken() {
		try {
			api.sendFirebaseToken();
		} catch (Exception exc) {
			CrashReporter.recordThrowableWithInfo(exc, "sync sendFirebaseToken");
			Log.d("SyncController", exc.toString());
		}
	}
	/**
	 * Used by fullSync to broadcast progress and change events; only the constructor below assigns
	 * it.
	 */
	private SyncHelper syncHelper;
	public SyncController(Long myContactId, String token, ContactSyncClient contactSyncApi, LocalDataSource repository, Context context, boolean reloadAll, boolean groupsPending, SyncHelper syncHelper) {
		this(myContactId, token,contactSyncApi,repository,context,reloadAll,groupsPending);
		this.syncHelper = syncHelper;
	}
}
