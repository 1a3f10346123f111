/*
 * Keeps the app's persistent state in one private SharedPreferences file, plus an internal key
 * store file that holds the keys for the API token. Every instance shares the preferences through
 * a static field that the first constructor call fills in. Most methods are typed getters and
 * setters over fixed keys: dates are stored as formatted strings, objects as Gson JSON, and the
 * API token is encrypted on save and decrypted on read by a scheme chosen from its prefix. Each
 * hide setting pairs a saved key with a TMP_ key that overrides it, optionally read from a
 * snapshot that loadSnapshot takes. Pending user data and failed uploads are consumed when read,
 * so their access runs under one lock, and static methods need a PreferencesManager to have been
 * constructed first.
 */
package app.permission.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.util.Pair;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData;
import com.seltetor.cheetahdirectoryandroidlib.reminders.ReminderUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import api.ApiRequests;
import app.core.AppUtils;
import app.core.CrashReporter;
import app.core.DateFormatter;
import app.data.QueryResult;
import app.model.contact.ContactSnapshot;
import userdata.FailedUploads;
import userdata.UserData;

/**
 * Retrieval and management of persistent data, including Shared Preferences and internal memory
 */

public class PreferencesManager {
	/**
	 * Password characters for the key in decryptToken's third branch; the salt for that key comes
	 * from getDeviceIdBytes.
	 */
	private static final char[] passwordChars = "PLACEHOLDER_PASSWORD".toCharArray();
	/**
	 * Shared format for every stored date string: two-digit day and month, four-digit year and
	 * 24-hour time. The US locale keeps parsing independent of the device language, and stored
	 * dates lose their milliseconds.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss", Locale.US);
	/**
	 * Held by putPreferenceClearCache while it drops the snapshot and writes, and by
	 * getNonDefaultValue while it reads its pair of keys; getPreference reads without it.
	 */
	private static final Object prefsLock = new Object();
	/**
	 * Serializes the JSON write of the profile with its read in getProfile.
	 */
	private static final Object profileLock = new Object();
	/**
	 * Serializes the consuming reads and rewrites of pending user data and failed uploads, and
	 * clearSyncState's removal of them, so incrementUserDataUpload's read-modify-write does not
	 * interleave with another.
	 */
	private static final Object userDataLock = new Object();
	/**
	 * Static, so every instance and the static token methods share one preferences object; it
	 * stays null until the first constructor call.
	 */
	private static SharedPreferences prefs;
	/**
	 * Copy of all preferences made by loadSnapshot, consulted by getPreference while it is
	 * non-null; any hide-setting write sets it back to null.
	 */
	private static Map<String, ?> snapshot;
	/**
	 * Both fields are filled only by hasActivation; their getters return null until it has run.
	 */
	private String activationCode;
	private String activationMethod;

	/**
	 * The file is opened once per process; later instances reuse the static field.
	 */
	public PreferencesManager() {
		super();
		if (prefs == null) {
			prefs = DCApplication.getInstance().getSharedPreferences("CheetahDirectoryPrefs", Context.MODE_PRIVATE);
		}
	}

	/**
	 * Device-specific bytes used as the salt for decrypting legacy tokens
	 *
	 * @return the device id as bytes
	 */
	private static byte[] getDeviceIdBytes() throws UnsupportedEncodingException {
		String deviceId;
		// The salt depends on the platform level: from API level Q on, the device model string is
		// used, and before that the secure Android id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			deviceId = Build.MODEL;
		} else {
			deviceId = Settings.Secure.getString(DCApplication.getInstance().getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		// An encoding failure here reaches decryptToken's catch, which reports it and returns
		// null.
		return deviceId.getBytes("UTF-8");
	}

	@Nullable
	public Long getContactId() {
		// A missing key gives null rather than a sentinel, so callers can tell a value that was
		// never saved from a stored one.
		if (!prefs.contains("contact_id")) return null;
		try {
			return prefs.getLong("contact_id", -1L);
		} catch (Exception e) {
			// getLong throws ClassCastException when the id was stored as a string, so that form
			// is parsed instead; a non-numeric string then throws NumberFormatException to the
			// caller.
			return Long.parseLong(prefs.getString("contact_id", "-1"));
		}
	}

	public void saveExtUserIdInGroup(Long groupId, String extUserId) {
		Set<String> groupsSet = prefs.getStringSet("groups_set_containing_extUserId", null);
		Set<String> newSet;
		// The set returned by getStringSet must not be modified, so a copy is built. Repeating a
		// group id leaves the set unchanged and only overwrites that group's value.
		if (groupsSet == null) {
			newSet = new HashSet<>();
		} else {
			newSet = new HashSet<>(groupsSet);
		}
		// Group ids are stored as decimal strings, so 42 becomes "42", which matches the String
		// key that getExtUserIdInGroup uses; a null id is stored as "null".
		newSet.add("" + groupId);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("extUserId_in_group_" + groupId, extUserId);
		editor.putStringSet("groups_set_containing_extUserId", newSet);
		// Both keys go in one commit, so the set and the per-group entry change together.
		editor.commit();
	}

	public String getExtUserIdInGroup(String groupId) {
		return prefs.getString("extUserId_in_group_" + groupId, null);
	}

	public Set<String> getGroupsSet() {
		Set<String> groupsSet = prefs.getStringSet("groups_set_containing_extUserId", null);
		// Null when no group was ever saved, otherwise a copy the caller may change.
		if (groupsSet == null) return groupsSet;
		return new HashSet<>(groupsSet);
	}

	public int getPermissionResult(String permission) {
		// 0 when nothing was recorded or when preferences are not open yet.
		return prefs != null ? prefs.getInt("permission_result_" + permission, 0) : 0;
	}

	/**
	 * Writes a separate boolean key that getPermissionResult does not read.
	 */
	public void setPermissionGranted(String permission) {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("permission__" + permission, true);
			editor.commit();
		}
	}

	/**
	 * Sets the counter to 1 whatever its previous value.
	 */
	public void setPermissionResult(String permission) {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("permission_result_" + permission, 1);
			editor.commit();
		}
	}

	public void decrementPermissionResult(String permission) {
		if (prefs != null) {
			// Read-then-write of the counter. Starting from setPermissionResult's 1, one call
			// stores 0 and a second stores -1; with nothing stored, the first call stores -1.
			int permissionResult = this.getPermissionResult(permission);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("permission_result_" + permission, permissionResult - 1);
			editor.commit();
		}
	}

	private void setBooleanCommit(String flagName, boolean flagValue) {
		// commit blocks until the value is on disk, unlike the apply calls used by some setters.
		prefs.edit().putBoolean(flagName, flagValue).commit();

	}

	private boolean getBooleanFlag(String flagName) {
		// A missing key and unopened preferences both read as false.
		if (prefs == null) {
			return false;
		}
		return prefs.getBoolean(flagName, false);
	}

	public boolean hasActivation() {
		// Loads both activation fields as a side effect. The result is true only when a method and
		// a code are both stored; when the method is missing, the code field keeps whatever an
		// earlier call left in it.
		activationMethod = prefs.getString(
				"activation_method",
				null
		);
		if (activationMethod == null) {
			return false;
		}

		activationCode = prefs.getString(
				"activation_code",
				null
		);
		return activationCode != null;

	}

	public boolean isFullSyncFinished() {
		return prefs != null ? prefs.getBoolean("full_sync_completed", false) : false;
	}

	/**
	 * Due when no parsable last sync time is stored, or when strictly more than two hours have
	 * passed. A sync recorded at 10:00:00 is not due at 12:00:00 but is due at 12:00:01.
	 */
	public boolean isIncSyncDue() {
		Date now = new Date();
		Date lastSyncDate = getIncSyncTime();

		if (lastSyncDate == null) {
			return true;
		}

		Calendar c2 = Calendar.getInstance();
		c2.setTime(lastSyncDate);
		c2.add(Calendar.HOUR, 2);

		return now.after(c2.getTime());
	}

	/**
	 * Same rule with a five-minute window: a check-in recorded at 09:00:00 becomes due only after
	 * 09:05:00.
	 */
	public boolean isAdminCheckinDue() {
		Date now = new Date();
		Date lastSyncDate = getAdminCheckinSyncTime();

		if (lastSyncDate == null) {
			return true;
		}

		Calendar c2 = Calendar.getInstance();
		c2.setTime(lastSyncDate);
		c2.add(Calendar.MINUTE, 5);

		return now.after(c2.getTime());
	}

	/**
	 * Null when preferences are unopened, the key is missing or the string does not parse; a parse
	 * failure is only logged.
	 */
	public Date getIncSyncTime() {
		if (prefs != null) {
			String date = prefs.getString("inc_sync_time", null);

			if (date != null) {
				try {
					Date parsedDate = dateFormat.parse(date);

					if (parsedDate != null) {
						return parsedDate;
					}
				} catch (ParseException ex) {
					Log.w("PreferencesManager", "Cannot parse inc sync date [" + date + "]");
				}
			}
		}

		return null;
	}

	/**
	 * Same parse-or-null path as getIncSyncTime, over the admin check-in key and with the same
	 * warning text.
	 */
	public Date getAdminCheckinSyncTime() {
		if (prefs != null) {
			String date = prefs.getString("admin_checkin_sync_time", null);

			if (date != null) {
				try {
					Date parsedDate = dateFormat.parse(date);

					if (parsedDate != null) {
						return parsedDate;
					}
				} catch (ParseException ex) {
					Log.w("PreferencesManager", "Cannot parse inc sync date [" + date + "]");
				}
			}
		}

		return null;
	}

	public void setIncSyncTime(Date date) {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			// A null date removes the key, so isIncSyncDue reports due on its next call.
			if (date != null) {
				editor.putString("inc_sync_time", dateFormat.format(date));
			} else {
				editor.remove("inc_sync_time");
			}

			editor.commit();
		}
	}

	public void setAdminCheckinSyncTime(Date date) {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			// A null date removes the key, so isAdminCheckinDue reports due on its next call.
			if (date != null) {
				editor.putString("admin_checkin_sync_time", dateFormat.format(date));
			} else {
				editor.remove("admin_checkin_sync_time");
			}

			editor.commit();
		}
	}

	/**
	 * -1 when nothing is stored. If the stored value has another type, getLong throws; the key is
	 * then overwritten with the current version code, and this call still returns -1.
	 */
	public long getApplicationVersion() {
		try {
			return prefs.getLong("application_version", -1L);
		} catch (Exception ex) {
			setApplicationVersion(AppUtils.getVersionCode());
			return -1L;
		}
	}

	public void setApplicationVersion(long applicationVersion) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("application_version", applicationVersion);
		editor.commit();
	}

	public void setMigration2122Done(boolean done) {
		SharedPreferences.Editor editor = prefs.edit();
		// Only true is written: false leaves an earlier true in place, unlike
		// setMigration2122DoneApply, which writes either value.
		if (done) {
			editor.putBoolean("migration_21_22_done", true);
		}
		editor.apply();
	}

	public boolean isMigration2122Done() {
		return prefs.getBoolean("migration_21_22_done", false);
	}

	public void setMigration2122DoneApply(boolean done) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("migration_21_22_done", done);
		editor.apply();
	}

	/**
	 * Returns the value cached by the last hasActivation call; it is not read from preferences
	 * here.
	 */
	public String getActivationMethod() {
		return activationMethod;
	}

	public String getActivationCode() {
		return activationCode;
	}

	/**
	 * Removes only the method, so hasActivation returns false afterward while the code stays
	 * stored.
	 */
	public void clearActivationMethod() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("activation_method");
		editor.commit();
	}

	public void setLoginType(LoginType loginType) {
		SharedPreferences.Editor editor = prefs.edit();
		// Stores the enum's label rather than its name.
		editor.putString("login_type", loginType.getLabel());
		editor.commit();
	}

	public void clearLoginType() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("login_type");
		editor.commit();
	}

	public void saveActivation(
			ActivationMethod activationMethod,
			String activationCode
	) {
		// Both values go in one commit; hasActivation needs both to return true.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("activation_method", activationMethod.getLabel());
		editor.putString("activation_code", activationCode);
		editor.commit();
	}

	public void clearSyncState() {
		// Held under userDataLock so pending uploads are not cleared in the middle of a
		// read-modify-write of the same keys.
		synchronized (userDataLock) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("user_data_failed_uploads");
			editor.remove("user_data_to_upload");
			editor.remove("inc_sync_time");
			editor.remove("last_periodic_finish_time");
			editor.remove("full_sync_completed");
			editor.commit();
		}
	}

	/**
	 * Static so the static getDecryptedApiToken can call it when no token is stored.
	 */
	private static void clearActivation() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("activation_method");
		editor.remove("activation_code");
		editor.commit();
	}

	public void setContactFlag(Long contactId, boolean flag) {
		SharedPreferences.Editor editor = prefs.edit();
		// The key is the contact id's decimal string alone, so id 7 uses key "7", and these flags
		// share the namespace with every other key in the file.
		editor.putBoolean("" + contactId, flag);
		editor.commit();
	}

	public boolean isContactFlag(Long contactId) {
		return prefs.getBoolean("" + contactId, false);
	}

	private void saveContactId(Long contactId) {
		SharedPreferences.Editor editor = prefs.edit();
		// Stored as a long, the form getContactId tries first.
		editor.putLong("contact_id", contactId);
		editor.commit();
	}

	public void setEmail(String email) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("email", email);
		editor.commit();
	}

	public void setPhone(String phone) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("phone", phone);
		editor.commit();
	}

	public static String decryptToken(String token) {
		// The prefix picks the scheme: "fallback2_" for key store keys, "fallback_" for the string
		// encryptor, and anything else for the password-based form. The two prefixes differ at
		// their ninth character, so neither check matches tokens of the other kind.
		if (token.startsWith("fallback2_")) {
			try {
				// 10 is the length of "fallback2_", so only the cipher text remains.
				token = token.substring(10, token.length());
				crypto.TokenCipher.Keys keys = null;
				KeyStore.PasswordProtection keyPassword =
						new KeyStore.PasswordProtection("fallback2_".toCharArray());

				KeyStore keyStore = getNewKeyStore();
				FileInputStream fis = null;

				try {
					// Reads the key store file that encryptToken writes; a missing file throws and
					// ends in the catch below with a null result.
					fis = DCApplication.getInstance().openFileInput("my_contacts");
					keyStore.load(fis, "fallback_".toCharArray());
				} finally {
					if (fis != null) {
						fis.close();
					}
				}
				// Both entries come from the latest encryptToken call, and each call generates new
				// keys, so only the token saved last can be decrypted here.
				KeyStore.SecretKeyEntry secretKeyEntry =
						(KeyStore.SecretKeyEntry) keyStore.getEntry("", keyPassword);
				KeyStore.SecretKeyEntry secretKeyEntry2 =
						(KeyStore.SecretKeyEntry) keyStore.getEntry("mac", keyPassword);

				// The entry under the first alias and the one under "mac" become the two keys
				// TokenCipher takes, in that order.
				keys = new crypto.TokenCipher.Keys(secretKeyEntry.getSecretKey(), secretKeyEntry2.getSecretKey());
				return crypto.TokenCipher.decryptString(new crypto.TokenCipher.CipherText(token), keys);
			} catch (Exception e) {
				Long contactId = new PreferencesManager().getContactId();
				FirebaseCrashlytics.getInstance().setCustomKey("contactId", String.valueOf(contactId));
				FirebaseCrashlytics.getInstance().recordException(e);
				return null;
			}
		}
		if (token.startsWith("fallback_")) {
			encryption.StringEncryptor encryptor = encryption.StringEncryptor.create("", "PLACEHOLDER_SALT", new byte[]{});
			// 9 is the length of "fallback_".
			token = token.substring(9, token.length());
			try {
				return encryptor.decrypt(token);
			} catch (Exception e1) {
				Long contactId = new PreferencesManager().getContactId();
				FirebaseCrashlytics.getInstance().setCustomKey("contactId", String.valueOf(contactId));
				FirebaseCrashlytics.getInstance().recordException( e1 );
				return null;
			}
		}
		// Tokens with neither prefix are Base64 text decrypted with a password-based key. The salt
		// from getDeviceIdBytes and the 20 iterations must match those used when the token was
		// encrypted.
		try {
			byte[] cipherText = Base64.decode(
					token.getBytes("UTF-8"),
					Base64.DEFAULT
			);

			SecretKeyFactory factory = SecretKeyFactory.getInstance("");
			SecretKey key = factory.generateSecret(
					new PBEKeySpec(passwordChars)
			);

			Cipher c = Cipher.getInstance("");
			c.init(
					Cipher.DECRYPT_MODE,
					key,
					new PBEParameterSpec(getDeviceIdBytes(), 20)
			);

			byte[] bytePlainText = c.doFinal(cipherText);
			return new String(bytePlainText, "UTF-8");
		} catch (Exception e) {
			Long contactId = new PreferencesManager().getContactId();
			FirebaseCrashlytics.getInstance().setCustomKey("contactId", String.valueOf(contactId));
			FirebaseCrashlytics.getInstance().recordException(e);
			return null;
		}
	}

	private static String encryptToken(String token) {

		// The key store scheme runs first. Fresh keys are generated on every call and kept in the
		// internal key store file, and the result is prefixed "fallback2_" so that decryptToken
		// takes the matching branch.
		try {
			crypto.TokenCipher.Keys keys = crypto.TokenCipher.generateKeys();
			KeyStore.PasswordProtection keyPassword =
					new KeyStore.PasswordProtection("fallback2_".toCharArray());

			KeyStore keyStore = getNewKeyStore();

			FileInputStream fis = null;
			try {
				fis = DCApplication.getInstance().openFileInput("my_contacts");
				keyStore.load(fis, "fallback_".toCharArray());
			} catch (FileNotFoundException e) {
				// No file yet, so an empty key store is started.
				keyStore.load(null);
			} catch (IOException e) {
				// An unreadable file is deleted and replaced by an empty store, which discards the
				// keys for any token saved before.
				DCApplication.getInstance().deleteFile("my_contacts");
				keyStore.load(null);
			} finally {
				if (fis != null) {
					fis.close();
				}
			}

			KeyStore.SecretKeyEntry secret = new KeyStore.SecretKeyEntry(keys.getFirstKey());
			KeyStore.SecretKeyEntry secret2 = new KeyStore.SecretKeyEntry(keys.getSecondKey());
			// Setting the entries replaces the previous keys under the same aliases.
			keyStore.setEntry("", secret, keyPassword);
			keyStore.setEntry("mac", secret2, keyPassword);

			FileOutputStream fos = null;
			try {
				// MODE_PRIVATE rewrites the file with the whole store, including the new entries.
				fos = DCApplication.getInstance().openFileOutput("my_contacts", Context.MODE_PRIVATE);
				keyStore.store(fos, "fallback_".toCharArray());
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
			return "fallback2_" + crypto.TokenCipher.encrypt(token, keys).toString();
		} catch (Exception e) {
			Long contactId = new PreferencesManager().getContactId();
			FirebaseCrashlytics.getInstance().setCustomKey("contactId", String.valueOf(contactId));
			FirebaseCrashlytics.getInstance().recordException( e );
		}

		// Second scheme, marked "fallback_". If it also fails, a RuntimeException is thrown, so
		// this method never returns null.
		try {
			encryption.StringEncryptor encryptor = encryption.StringEncryptor.create("", "PLACEHOLDER_SALT", new byte[]{});
			return "fallback_" + encryptor.encrypt(token);
		} catch (Exception e1) {
			throw new RuntimeException();
		}
	}

	/**
	 * Returns the stored token still encrypted; getDecryptedApiToken gives the plain value. It is
	 * synchronized on the class like the other static token methods.
	 */
	public static synchronized String getApiToken() {
		return prefs.getString("api_token", null);
	}

	public boolean hasApiToken() {
		// Checks presence only; the stored value may still fail to decrypt.
		return prefs.contains("api_token");
	}

	public void saveProfile(ContactAndProps profile) {
		synchronized (profileLock) {
			// Stored as Gson JSON under profileLock, the same lock getProfile reads under.
			String json = new Gson().toJson(profile);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("profile_json", json);
			editor.commit();
		}
	}

	@Nullable
	public ContactAndProps getProfile() {
		synchronized (profileLock) {
			String json = prefs.getString("profile_json", null);
			if (json == null) {
				return null;
			}

			try {
				// A stored string that Gson cannot turn into ContactAndProps is reported together
				// with its JSON and read as null; the stored value stays in place.
				return new Gson().fromJson(json, ContactAndProps.class);
			} catch (Exception e) {
				CrashReporter.recordThrowableWithInfo(e, "json: " + json);
				return null;
			}
		}
	}

	public void setAccountSetupComplete(boolean accountSetUpComplete) {
		// Committed at once; isAccountSetupComplete reads false until a true value is stored.
		setBooleanCommit("account_setup_complete", accountSetUpComplete);
	}

	public boolean isAccountSetupComplete() {
		return getBooleanFlag("account_setup_complete");
	}

	public void setBlankFlag(boolean blank) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("", blank);
		editor.commit();
	}

	public boolean isBlankFlagSet() {
		return getBooleanFlag("");
	}

	public void setFullSyncCompleted(boolean fullSyncCompleted) {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			// false removes the key instead of storing false; isFullSyncFinished reads both cases
			// as false.
			if (fullSyncCompleted) {
				editor.putBoolean("full_sync_completed", true);
			} else {
				editor.remove("full_sync_completed");
			}

			editor.commit();
		}
	}

	public void incrementUserDataUpload() {
		synchronized (userDataLock) {
			SharedPreferences.Editor editor = prefs.edit();
			// getUserDataToUpload removes the stored value as it reads it, so the updated object
			// is written back below. A stored loginCount of 3 becomes 4, and with nothing stored a
			// new object starts at 1.
			UserData userData = this.getUserDataToUpload();
			if (userData != null) {
				userData.loginCount++;
			} else {
				userData = new UserData();
				userData.loginCount = 1;
			}

			// Each call also stamps the ISO login date and, below, the wall-clock time in
			// milliseconds that isLastLoginStale and isTokenExpired read.
			userData.loginDate = DateFormatter.formatIsoDate(new Date());

			editor.putString(
					"user_data_to_upload",
					new Gson().toJson(userData)
			);
			editor.putLong(
					"user_data_last_login_save",
					System.currentTimeMillis()
			);
			editor.commit();
		}
	}

	public Pair<UserData, FailedUploads> getUserDataPair() {
		synchronized (userDataLock) {
			// Both getters remove their keys as they read, so after this call the pending data
			// lives only in the returned pair and is kept only if written back with
			// saveUserDataToUpload or saveFailedUploads. A missing failed-uploads entry becomes an
			// empty object, while the user data may be null.
			UserData userData = this.getUserDataToUpload();
			FailedUploads failedUploads = this.getFailedUploads();

			return Pair.create(
					userData,
					failedUploads == null ? new FailedUploads() : failedUploads
			);
		}
	}

	public void loadSnapshot() {
		// Copies every preference, so the hide getters read one fixed set without touching
		// preferences; the copy lasts until a hide setter clears it.
		Map<String, ?> map = prefs.getAll();
		if (map == null) {
			snapshot = null;
		} else {
			snapshot = new HashMap<String, Object>(map);
		}
	}

	private String getPreference(String preference, String temporaryPreference) {
		// the temporary value takes precedence over the saved one
		if (snapshot != null) {
			// The cast expects string values under these keys; a value of another type would throw
			// ClassCastException.
			String value = (String) snapshot.get(temporaryPreference);
			if (value != null) {
				return value;
			} else {
				value = (String) snapshot.get(preference);
				if (value != null) {
					return value;
				} else {
					// With neither key in the snapshot the result is the NO_SELECT value, the same
					// default used by the branch without a snapshot.
					return YesNoValue.NO_SELECT.getValue();
				}
			}
		} else {
			String value = prefs.getString(temporaryPreference, null);
			if (value != null) {
				return value;
			}
			value = prefs.getString(preference, YesNoValue.NO_SELECT.getValue());
			return value;
		}
	}

	private void putPreferenceClearCache(String preference, String value) {
		synchronized (prefsLock) {
			// Dropping the snapshot first makes later getPreference calls read live preferences.
			// apply updates the in-memory values at once and writes to disk in the background.
			snapshot = null;
			prefs.edit().putString(preference, value).apply();
		}
	}

	//option to hide
	public String getHideCalendar() {
		// The temporary key wins over the saved one, so callers see a pending edit before it is
		// saved.
		return getPreference("hide_calendar", "TMP_hide_calendar");
	}

	public void setTmpHideCalendar(String hideCalendar) {
		putPreferenceClearCache("TMP_hide_calendar", hideCalendar);
	}

	public void setHideCalendar(String hideCalendar) {
		putPreferenceClearCache("hide_calendar", hideCalendar);
	}

	//if non default value
	public String getHideCalendarOverride() {
		return getNonDefaultValue("TMP_hide_calendar", "hide_calendar");
	}

	private String getNonDefaultValue(String tmpPreference, String preference) {
		synchronized (prefsLock) {
			// Reads live preferences, not the snapshot. The temporary value is returned only when
			// it exists and differs from the saved one, which defaults to NO_SELECT: with saved A
			// and temporary A the result is null, with temporary B it is B, and with no temporary
			// value it is null.
			String defaultValue = prefs.getString(preference, YesNoValue.NO_SELECT.getValue());
			String tmpValue = prefs.getString(tmpPreference, null);

			if (tmpValue == null) {
				return null;
			} else if (tmpValue.equals(defaultValue)) {
				return null;
			} else {
				return tmpValue;
			}
		}
	}

	//option to hide
	public String getHideAddress() {
		return getPreference("hide_address", "TMP_hide_address");
	}

	public void setTmpHideAddress(String hideAddress) {
		putPreferenceClearCache("TMP_hide_address", hideAddress);
	}

	public void setHideAddress(String hideAddress) {
		putPreferenceClearCache("hide_address", hideAddress);
	}

	//if non default value
	public String getHideAddressOverride() {
		return getNonDefaultValue("TMP_hide_address", "hide_address");
	}

	//option to hide
	public String getHideAll() {
		return getPreference("hide_all", "TMP_hide_all");
	}

	public void setHideAll(String hideAll) {
		putPreferenceClearCache("hide_all", hideAll);
	}

	public void setTmpHideAll(String hideAll) {
		putPreferenceClearCache("TMP_hide_all", hideAll);
	}

	//if non default value
	public String getHideAllOverride() {
		return getNonDefaultValue("TMP_hide_all", "hide_all");
	}

	//option to hide
	public String getHideCellPhone() {
		return getPreference("hide_cell_phone", "TMP_hide_cell_phone");
	}

	public void setTmpHideCellPhone(String hideCellPhone) {
		putPreferenceClearCache("TMP_hide_cell_phone", hideCellPhone);
	}

	public void setHideCellPhone(String hideCellPhone) {
		putPreferenceClearCache("hide_cell_phone", hideCellPhone);
	}

	//if non default value
	public String getHideCellPhoneOverride() {
		return getNonDefaultValue("TMP_hide_cell_phone", "hide_cell_phone");
	}

	//option to hide
	public String getHideEmail() {
		return getPreference("hide_email", "TMP_hide_email");
	}

	public void setTmpHideEmail(String hideEmail) {
		putPreferenceClearCache("TMP_hide_email", hideEmail);
	}

	public void setHideEmail(String hideEmail) {
		putPreferenceClearCache("hide_email", hideEmail);
	}

	//if non default value
	public String getHideEmailOverride() {
		return getNonDefaultValue("TMP_hide_email", "hide_email");
	}

	//option to hide
	public String getHideHomePhone() {
		return getPreference("hide_home_phone", "TMP_hide_home_phone");
	}

	public void setTmpHideHomePhone(String hideHomePhone) {
		putPreferenceClearCache("TMP_hide_home_phone", hideHomePhone);
	}

	public void setHideHomePhone(String hideHomePhone) {
		putPreferenceClearCache("hide_home_phone", hideHomePhone);
	}

	//if non default value
	public String getHideHomePhoneOverride() {
		return getNonDefaultValue("TMP_hide_home_phone", "hide_home_phone");
	}

	//option to hide
	public String getHideWorkPhone() {
		return getPreference("hide_work_phone", "TMP_hide_work_phone");
	}

	public void setTmpHideWorkPhone(String hideWorkPhone) {
		putPreferenceClearCache("TMP_hide_work_phone", hideWorkPhone);
	}

	public void setHideWorkPhone(String hideWorkPhone) {
		putPreferenceClearCache("hide_work_phone", hideWorkPhone);
	}

	//if non default value
	public String getHideWorkPhoneOverride() {
		return getNonDefaultValue("TMP_hide_work_phone", "hide_work_phone");
	}

	private void clearTmpHideSettings() {
		// Committed at once, and it removes only the temporary keys, leaving the saved hide
		// values.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("TMP_hide_calendar");
		editor.remove("TMP_hide_all");
		editor.remove("TMP_hide_address");
		editor.remove("TMP_hide_email");
		editor.remove("TMP_hide_cell_phone");
		editor.remove("TMP_hide_home_phone");
		editor.remove("TMP_hide_work_phone");
		editor.commit();
	}

	public void saveHideSettings(
			@Nullable String email, @Nullable String cellPhone, @Nullable String homePhone,
			@Nullable String workPhone, @Nullable String calendar, @Nullable String address, @Nullable String all
	) {
		// Pending temporary values are dropped first so they cannot override the values saved
		// below; a null argument leaves that saved value as it was.
		clearTmpHideSettings();
		if (email != null) {
			setHideEmail(email);
		}
		if (cellPhone != null) {
			setHideCellPhone(cellPhone);
		}
		if (homePhone != null) {
			setHideHomePhone(homePhone);
		}
		if (workPhone != null) {
			setHideWorkPhone(workPhone);
		}
		if (calendar != null) {
			setHideCalendar(calendar);
		}
		if (address != null) {
			setHideAddress(address);
		}
		if (all != null) {
			setHideAll(all);
		}
	}

	public void resetHideSettings() {
		// Each getter returns the temporary value when one exists, so these lines copy every
		// effective value into its saved key before the temporary keys are cleared. Clearing first
		// would discard pending edits instead of keeping them.
		setHideCalendar(getHideCalendar());
		setHideAll(getHideAll());
		setHideAddress(getHideAddress());
		setHideCellPhone(getHideCellPhone());
		setHideEmail(getHideEmail());
		setHideHomePhone(getHideHomePhone());
		setHideWorkPhone(getHideWorkPhone());
		clearTmpHideSettings();
	}

	public void updateLastVersion() {
		// The installed version code is compared with the last one stored, which is 0 when none is
		// stored. Any difference, a first run included, re-enables the initial dialog and stores
		// the new code; if reading the package info fails, both values stay 0 and nothing is
		// written.
		long lastVersion = 0;
		long currentVersion = 0;
		try {
			Context context = DCApplication.getInstance();
			currentVersion = PackageInfoCompat.getLongVersionCode(
					context
							.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0)
			);
			lastVersion = prefs.getLong("last_version", 0);
		} catch (Exception e) {
			Log.d("initDialog", "" + e);
		}

		if (lastVersion != currentVersion) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("show_initial_dialog", true);
			editor.putLong("last_version", currentVersion);
			editor.apply();
		}
	}

	public boolean isShowInitialDialog() {
		// Defaults to true, so the dialog shows until setShowInitialDialog(false) is stored.
		return prefs.getBoolean("show_initial_dialog", true);
	}

	public void setShowInitialDialog(boolean showDialog) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("show_initial_dialog", showDialog);
		editor.apply();
	}

	public void setShowTermsAndConditions(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("show_terms_and_conditions", show);
		editor.commit();
	}

	public boolean getShowTermsAndConditions() {
		return prefs.getBoolean("show_terms_and_conditions", false);
	}

	public void saveUserDataToUpload(UserData userData) {
		synchronized (userDataLock) {
			SharedPreferences.Editor editor = prefs.edit();
			// A null argument removes the pending entry instead of storing JSON null.
			if (userData != null) {
				editor.putString(
						"user_data_to_upload",
						new Gson().toJson(userData)
				);
			} else {
				editor.remove("user_data_to_upload");
			}
			editor.commit();
		}
	}

	public UserData getUserDataToUpload() {
		// Reading consumes the value: a parsed value is removed from preferences before it is
		// returned. Malformed JSON returns null and leaves the stored string in place. This method
		// takes no lock itself; the callers in this class hold userDataLock.
		String userDataStr = prefs.getString("user_data_to_upload", null);
		if (userDataStr == null) {
			return null;
		}

		try {
			UserData ret = new Gson().fromJson(userDataStr, UserData.class);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("user_data_to_upload");
			editor.commit();
			return ret;
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	public long getUserDataLastLoginSave() {
		// -1 means no login has been recorded, which both staleness checks below treat as
		// requiring login.
		return prefs != null ? prefs.getLong("user_data_last_login_save", -1) : -1;
	}

	public void saveFailedUploads(FailedUploads failedUploads) {
		synchronized (userDataLock) {
			String failedUploadsStr = new Gson().toJson(failedUploads);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("user_data_failed_uploads", failedUploadsStr);
			editor.commit();
		}
	}

	public FailedUploads getFailedUploads() {
		// Same consume-on-read rule as getUserDataToUpload, applied to the failed-uploads entry.
		String failedUploadsStr = prefs.getString("user_data_failed_uploads", null);
		if (failedUploadsStr == null) {
			return null;
		}

		try {
			FailedUploads ret = new Gson().fromJson(failedUploadsStr, FailedUploads.class);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("user_data_failed_uploads");
			editor.commit();
			return ret;
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	/**
	 * Stale after five minutes: 1000*60*5 is 300,000 ms, so a login saved 299 seconds ago is fresh
	 * and one saved 301 seconds ago is stale.
	 */
	public boolean isLastLoginStale() {
		long prevLogin = getUserDataLastLoginSave();
		if (prevLogin == -1) {
			//force login
			return true;
		}
		long now = System.currentTimeMillis();
		return now - 1000 * 60 * 5 > prevLogin;
	}

	/**
	 * Same rule with a 48-hour window: 1000*60*60*48 is 172,800,000 ms, which still fits the int
	 * arithmetic before it is subtracted from the long time.
	 */
	public boolean isTokenExpired() {
		long prevLogin = getUserDataLastLoginSave();
		if (prevLogin == -1) {
			//force login
			return true;
		}
		long now = System.currentTimeMillis();
		return now - 1000 * 60 * 60 * 48 > prevLogin;
	}

	public void setSavedTopGroupId(long groupId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("saved_top_group_id", groupId);
		editor.commit();
	}

	/**
	 * Same parse-or-null path as the sync time getters, over the periodic-finish key that
	 * clearSyncState also removes.
	 */
	public Date getLastPeriodicFinishTime() {
		if (prefs != null) {
			String date = prefs.getString("last_periodic_finish_time", null);

			if (date != null) {
				try {
					Date parsedDate = dateFormat.parse(date);

					if (parsedDate != null) {
						return parsedDate;
					}
				} catch (ParseException ex) {
					Log.w("PreferencesManager", "Cannot parse inc sync date [" + date + "]");
				}
			}
		}

		return null;
	}

	public void setLastPeriodicFinishTime(Date date) {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			// A null date removes the key, after which the getter returns null.
			if (date != null) {
				editor.putString("last_periodic_finish_time", dateFormat.format(date));
			} else {
				editor.remove("last_periodic_finish_time");
			}

			editor.commit();
		}
	}

	/**
	 * Same parse-or-null path over the check-in and calendar sync key.
	 */
	public Date getLastCheckinAndCalendarSyncTime() {
		if (prefs != null) {
			String date = prefs.getString("last_checkin_and_calendar_sync_time", null);

			if (date != null) {
				try {
					Date parsedDate = dateFormat.parse(date);

					if (parsedDate != null) {
						return parsedDate;
					}
				} catch (ParseException ex) {
					Log.w("PreferencesManager", "Cannot parse inc sync date [" + date + "]");
				}
			}
		}

		return null;
	}

	public void setLastCheckinAndCalendarSyncTime(Date date) {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (date != null) {
				editor.putString("last_checkin_and_calendar_sync_time", dateFormat.format(date));
			} else {
				editor.remove("last_checkin_and_calendar_sync_time");
			}

			editor.commit();
		}
	}

	public void setMaintenanceMsg(String maintenanceMsg) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("maintenance_msg", maintenanceMsg);
		editor.commit();
	}

	public String getMaintenanceMsg() {
		// With nothing stored, the message comes from the app's string resource.
		return prefs.getString("maintenance_msg", DCApplication.getInstance().getString(R.string.maintenance_msg));
	}

	public void setLastDeepLinkData(String data) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("last_deep_link_data", data);
		editor.apply();
	}

	public void setLastNotificationData(String data) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("last_notification_data", data);
		editor.apply();
	}

	public void setLastJsonsDownload(Date date) {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			// Stored as milliseconds since the epoch rather than as a formatted string; the date
			// must not be null.
			editor.putLong("last_jsons_download", date.getTime());
			editor.commit();
		}
	}

	public long getLastJsonsDownload() {
		// -1 when nothing is stored, but 0 when preferences are not open.
		return prefs != null ? prefs.getLong("last_jsons_download", -1) : 0;
	}

	public void setLastDatabaseVersion(int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("last_database_version", value);
		editor.apply();
	}

	/**
	 * Each state flag below has a committed setter and reads false when unset or when preferences
	 * are not open.
	 */
	public void setDcState(boolean dcState) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("dc_state", dcState);
		editor.commit();
	}

    public boolean getDcState() {
		return getBooleanFlag("dc_state");
    }

	public void setTmpDcState(boolean dcState) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("tmp_dc_state", dcState);
		editor.commit();
	}

	public boolean isTmpDcState() {
		return getBooleanFlag("tmp_dc_state");
	}

	public void setStgState(boolean stgState) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("stg_state", stgState);
		editor.commit();
	}

	public boolean isStgState() {
		return getBooleanFlag("stg_state");
	}

	public void setTmpStgState(boolean stgState) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("tmp_stg_state", stgState);
		editor.commit();
	}

	public boolean isTmpStgState() {
		return getBooleanFlag("tmp_stg_state");
	}

	public void clearContactAndToken() {
		// Removes the contact id and the token but not the activation keys, so hasActivation can
		// still return true afterward.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("contact_id");
		editor.remove("api_token");
		editor.commit();
	}

	/**
	 * Save contact id and token from the first content row of the result
	 *
	 * @param response result holding the contact id and token
	 * @param userId   user id passed on to the stored account data
	 * @return true with the contact id, plain token and encrypted token, if they were saved, else false
	 */
	public Pair<Boolean, Pair<Long, Pair<String, String>>> handleUploadResult(QueryResult<ContactSnapshot> response, Long userId) {

		List<ContentValues> content = response.getContent();
		// Only the first content row is read; a null or empty list returns false and saves
		// nothing.
		if (content != null && content.size() > 0) {
			ContentValues contentValues = content.get(0);
			Long contactId = contentValues.getAsLong("contactid");

			// When the row has no contact id, the primary contact in the result's value supplies
			// it.
			if (contactId == null && response.getValue().getPrimaryContact() != null) {
				contactId = response.getValue().getPrimaryContact().contact.getContactId();
			}

			String token = contentValues.getAsString("token");
			// Saving happens only when both the id and the token are present; otherwise the result
			// is (false, null) and nothing is written.
			if (contactId != null && token != null) {
				String encryptedToken = saveTokenForContact(contactId, token, userId);
				return Pair.create(true, Pair.create(contactId, Pair.create(token, encryptedToken)));
			}
			return Pair.create(false, null);
		}
		return Pair.create(false, null);
	}

	/**
	 * Saves contact id and encrypted token and updates the stored user account data
	 *
	 * @param contactId contact id to save
	 * @param apiToken  plain token to encrypt and save
	 * @param userId    user id passed on to the stored account data
	 * @return encrypted token
	 */
	public String saveTokenForContact(Long contactId, String apiToken, Long userId) {
		// The id is committed first, then the token is encrypted and committed, and the encrypted
		// form rather than the plain one is passed on to the account data.
		saveContactId(contactId);
		String encryptedToken = saveApiToken(apiToken);
		UserAccountData.updateUserData(contactId, encryptedToken, userId);
		return encryptedToken;
	}

	public void logoutClear() {
		// Reminders are cancelled and cached API values reset before the stored login keys are
		// cleared. contact_id, sync flags and hide settings are kept; clearContactAndToken and
		// clearAll remove more.
		ReminderUtils.cancelAllReminders();
		ApiRequests.resetCachedValues();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("api_token");
		editor.remove("email");
		editor.remove("phone");
		editor.remove("activation_code");
		editor.remove("activation_method");
		editor.remove("gcm_token");
		editor.remove("sent_token_to_server");
		editor.remove("saved_top_group_id");
		editor.commit();
	}

	public void clearAll() {
		// Removes every key in the file, encryption and migration flags included; the key store
		// file and the database are untouched.
		prefs.edit().clear().commit();
	}

	public static void clearUserAccount() {
		// Deletes the account data from the database; preferences are not touched.
		AppDatabase.shared().userAccountData().deleteUserAccountData();
	}

	public boolean isZeroFullSyncFinished() {
		return prefs != null ? prefs.getBoolean("zero_full_sync_completed", false) : false;
	}

	public void setZeroFullSyncCompleted(boolean syncCompleted) {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (syncCompleted) {
				editor.putBoolean("zero_full_sync_completed", true);
			} else {
				editor.remove("zero_full_sync_completed");
			}
			editor.commit();
		}
	}

	public void setGroupsLimitedSyncCompleted(Long groupId, boolean syncCompleted) {
		SharedPreferences.Editor editor = prefs.edit();
		// The group id is appended directly to the key, so group 5 uses
		// "groups_limited_sync_completed5".
		editor.putBoolean("groups_limited_sync_completed" + groupId, syncCompleted);
		editor.commit();
	}

	public static synchronized String getDecryptedApiToken() {
		String apiToken = prefs.getString("api_token", null);

		// A missing token also clears the activation method and code, so hasActivation returns
		// false afterward.
		if (apiToken == null) {
			FirebaseCrashlytics.getInstance().log("getDecryptedAPIToken apiToken is null clearing Activation");
			clearActivation();
			return null;
		} else {
			//migration
			if (!prefs.getBoolean("encryption", false)) {
				saveApiToken(apiToken);
			}
			apiToken = decryptToken(apiToken);
			// When the newest flag is unset, the plain value is saved again. saveApiToken sets all
			// three flags and re-encrypts with the current scheme, so this branch runs once per
			// stored token.
			if (!prefs.getBoolean("new_encryption2", false)) {
				saveApiToken(apiToken);
			}
			return apiToken;
		}
	}

	/**
	 * Sets the three scheme flags and the encrypted token in a single commit and returns the
	 * stored, encrypted string. Being static and synchronized on the class, it cannot interleave
	 * with getDecryptedApiToken.
	 */
	public static synchronized String saveApiToken(String token) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("encryption", true);
		editor.putBoolean("new_encryption", true);
		editor.putBoolean("new_encryption2", true);
		token = encryptToken(token);
		editor.putString("api_token", token);
		editor.commit();
		return token;
	}

	/**
	 * Uses the key store type the application reports, falls back to the platform default when
	 * that type is unavailable, and records the default type in Crashlytics.
	 */
	private static KeyStore getNewKeyStore() throws KeyStoreException {
		String type = DCApplication.getInstance().getKeyStoreType();
		try {
			KeyStore keyStore = KeyStore.getInstance(type);
			return keyStore;
		} catch (KeyStoreException e) {
			type = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(type);
			FirebaseCrashlytics.getInstance().setCustomKey("KeyStore Type", type);
			return keyStore;
		}
	}

	/**
	 * setLoginType stores the label, not the enum name.
	 */
	public enum LoginType {
		FACEBOOK("facebook"),
		ANONYMOUS("anonymous");

		private String label;

		LoginType(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * saveActivation stores the label under activation_method.
	 */
	public enum ActivationMethod {
		EMAIL("email"),
		PHONE("phone");

		private String label;

		ActivationMethod(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}
}
