/*
 * Static helpers for an Android directory app. They cover starting sync runs, filling in recruits
 * that have no name from the directory service, building viewer URLs, reshaping text and search
 * strings, permission prompts, network and version details, and Filestack uploads. For the recruit
 * fill, queryRecruitsWithoutName reads the nameless rows under the read lock. syncContactRecruits
 * then sends that group-to-contact map to DirectoryService.getContactsOnDemand under the write
 * lock. It stores either the whole response or a failure timestamp on every requested recruit. The
 * only shared state is the UTC date parser used by formatPostedDate and the two permission arrays.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NotificationChannel;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Recruit;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CTU;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;
import com.seltetor.cheetahdirectoryandroidlib.utils.MaintenanceInfo;
import com.filestack.Client;
import com.filestack.FileLink;
import com.filestack.StorageOptions;
import com.filestack.android.Selection;
import com.filestack.android.internal.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.orhanobut.logger.Logger;
import com.vdurmont.emoji.EmojiParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.DirectoryService;
import app.data.QueryResult;
import app.helpers.ContactAttributeLoader;
import app.model.ContactProfile;
import app.model.contact.RecruitList;
import app.permission.core.DatabaseHolder;
import app.permission.core.PreferencesManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppUtils {
  private static final String TAG = DebugLog.tagFor(AppUtils.class);

  // Waiting for subscriptions info
  public static String waitingForSubscriptionsInfoKey = "isWaitingForSubscribtionsInfo";

  /**
   * Starts a refresh only when no sync is active. A toast is shown in both cases. Adds
   * "force-sync" to the caller's Bundle, so the refresh runs even within 15 minutes of a sync.
   */
  public static void refreshSync(final Activity activity, Context context, Bundle args) {
    if (!SyncHelper.isSyncRunning(context)) {
      args.putBoolean("force-sync", true);
      SyncHelper.requestFullSync(context, args);
      Toast.makeText(
          activity, activity.getResources().getString(R.string.sync_refresh), Toast.LENGTH_LONG)
          .show();
    } else {
      Toast.makeText(
          activity,
          activity.getResources().getString(R.string.sync_refresh_err_inprogress),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Uses the same guard as refreshSync but sets "sync-reload" in the caller's Bundle. It shows a
   * toast only when a sync is already running, so a reload that does start is silent.
   */
  public static void startSyncReload(final Activity activity, Context context, Bundle args) {
    if (!SyncHelper.isSyncRunning(context)) {
      args.putBoolean("sync-reload", true);
      SyncHelper.requestFullSync(context, args);
    } else {
      Toast.makeText(
          activity,
          activity.getResources().getString(R.string.sync_refresh_err_inprogress),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Differs from startSyncReload only in the flag it sets, "full-resync". The Bundle is changed in
   * place, so a caller reusing it later passes the flag along again.
   */
  public static void startFullResync(final Activity activity, Context context, Bundle args) {
    if (!SyncHelper.isSyncRunning(context)) {
      args.putBoolean("full-resync", true);
      SyncHelper.requestFullSync(context, args);
    } else {
      Toast.makeText(
          activity,
          activity.getResources().getString(R.string.sync_refresh_err_inprogress),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Any insert failure is recorded in Crashlytics and not rethrown, so callers saving in a loop
   * carry on with the next recruit.
   */
  private static void saveRecruit(Recruit recruit) {
    try {
      AppDatabase.shared().recruitModel().insert(recruit);
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  private static void saveFailedRecruit(Recruit recruit) {
    try {
      // The failure mark is the current epoch time in milliseconds, stored as decimal text, and it
      // is set before the insert writes the row.
      recruit.setLastFailedRequest(String.valueOf(System.currentTimeMillis()));
      AppDatabase.shared().recruitModel().insert(recruit);
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  /**
   * Joins ids with commas and no spaces, so {3, 17, 42} gives "3,17,42". A null or empty array
   * gives null, not "". A null element is written as the text "null" by the string concatenation.
   */
  public static String joinIds(Long[] ids) {
    String groupIdsToQuery = null;

    if (ids != null && ids.length > 0) {
      StringBuilder sbGroupIds = new StringBuilder();
      for (Long groupId : ids) {
        if (sbGroupIds.length() > 0) {
          sbGroupIds.append(",");
        }
        sbGroupIds.append("" + groupId);
      }

      if (sbGroupIds.length() > 0) {
        groupIdsToQuery = sbGroupIds.toString();
      }
    }

    return groupIdsToQuery;
  }

  /**
   * Picks a software layer only on API 23 devices whose manufacturer and lower-cased model contain
   * one of the listed substrings. Every other device gets a hardware layer. Any model name that
   * merely contains one of the codes also matches.
   */
  public static void configureWebViewLayer(WebView webView) {
    // Some Motorola models on Android 6.0 render the WebView with a software layer
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M
        && Build.MANUFACTURER.toLowerCase().contains("motorola")
        && (Build.MODEL.toLowerCase().contains("xt1585")
            || Build.MODEL.toLowerCase().contains("xt1580")
            || Build.MODEL.toLowerCase().contains("xt1049")
            || Build.MODEL.toLowerCase().contains("xt1050")
            || Build.MODEL.toLowerCase().contains("xt1052")
            || Build.MODEL.toLowerCase().contains("xt1053")
            || Build.MODEL.toLowerCase().contains("xt1055")
            || Build.MODEL.toLowerCase().contains("xt1056")
            || Build.MODEL.toLowerCase().contains("xt1058")
            || Build.MODEL.toLowerCase().contains("xt1060")
            || Build.MODEL.toLowerCase().contains("xt1085")
            || Build.MODEL.toLowerCase().contains("xt1092")
            || Build.MODEL.toLowerCase().contains("xt1093")
            || Build.MODEL.toLowerCase().contains("xt1094")
            || Build.MODEL.toLowerCase().contains("xt1095")
            || Build.MODEL.toLowerCase().contains("xt1096")
            || Build.MODEL.toLowerCase().contains("xt1097")
            || Build.MODEL.toLowerCase().contains("xt1540")
            || Build.MODEL.toLowerCase().contains("xt1541")
            || Build.MODEL.toLowerCase().contains("xt1542")
            || Build.MODEL.toLowerCase().contains("xt1543")
            || Build.MODEL.toLowerCase().contains("xt1544")
            || Build.MODEL.toLowerCase().contains("xt1548")
            || Build.MODEL.toLowerCase().contains("xt1550")
            || Build.MODEL.toLowerCase().contains("xt1556")
            || Build.MODEL.toLowerCase().contains("xt1557"))) {

      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    } else {
      webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
  }

  /**
   * From API 30 the Context supplies its own display. Context.getDisplay throws
   * UnsupportedOperationException for a context not tied to a display, such as the application
   * context. Below 30 it falls back to the window manager's default display.
   */
  public static Display getDefaultDisplay2(Context context) {
    if (Build.VERSION.SDK_INT >= 30) {
      return context.getDisplay();
    } else {
      WindowManager windowManager =
          (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      return display;
    }
  }

  /**
   * Copies each attribute's value in list order. A null list gives null, and an empty list gives
   * an empty array.
   */
  public static CharSequence[] toValueArray(List<ComplexAttribute> attributeList) {
    CharSequence[] valueArray = null;
    if (attributeList != null) {
      valueArray = new CharSequence[attributeList.size()];
      for (int i = 0; i < attributeList.size(); i++) {
        valueArray[i] = attributeList.get(i).getValue();
      }
    }
    return valueArray;
  }

  /** Returns list item names delimited by a comma and space */
  public static String joinNames(List<String> names) {
    if (names == null) {
      return null;
    }
    if (names.isEmpty()) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    // The loop covers every name except the last and skips nulls together with their separator.
    // The last name is appended without a separator and becomes "" when null. ["Ann", null, "Bo"]
    // gives "Ann, Bo", while ["Ann", null] gives "Ann, ".
    for (int i = 0; i < names.size() - 1; i++) {
      String name = names.get(i);

      if (name != null) {
        sb.append(name);
        sb.append(", ");
      }
    }
    sb.append(nullToEmpty(names.get(names.size() - 1)));
    return sb.toString();
  }

  /**
   * Returns "" when category is null, or when work-email-only mode is on and the category is
   * email. Otherwise it finds the category's list through findAttributeTypes and takes the name of
   * the type whose id matches. With several matches the last one wins, and no match also leaves
   * "".
   */
  public static String getAttributeTypeName(String category, Long attributeTypeId) {
    String name = "";
    if (category != null
        && !(DCApplication.getInstance().isWorkEmailOnly() && category.equalsIgnoreCase("email"))) {
      List<AttributeType> attrTypes =
          findAttributeTypes(category, ContactAttributeLoader.getAttributeTypesByCategory());
      if (attrTypes != null) {
        for (AttributeType attrType : attrTypes) {
          if (attrType.getAttributeTypeId() == attributeTypeId) {
            name = attrType.getName();
          }
        }
      }
    }
    return name;
  }

  /**
   * Merges the per-group maps into one set. Duplicates collapse according to Recruit's equals and
   * hashCode.
   */
  private static Set<Recruit> flattenRecruits(Map<Long, Map<String, Recruit>> recruits) {
    Set<Recruit> recruitSet = new HashSet<>();

    for (Long recruitKey : recruits.keySet()) {
      recruitSet.addAll(recruits.get(recruitKey).values());
    }

    return recruitSet;
  }

  /**
   * Reads recruits whose first and last names are both NULL and returns two views of them. One is
   * a map from groupId to a map keyed by extContactId, and the other is a flat set. Both hold the
   * very same Recruit objects, so a change made through one view shows in the other. The read lock
   * is released in finally, after the cursor is closed.
   */
  public static Pair<Map<Long, Map<String, Recruit>>, Set<Recruit>> queryRecruitsWithoutName(
      SupportSQLiteDatabase db) {
    Map<Long, Map<String, Recruit>> recruits = new HashMap<>();
    Set<Recruit> newRecruits = new HashSet<>();

    String query =
        " SELECT "
            + " recruit.groupId, "
            + " recruit.extContactId "
            + " FROM recruit "
            + " WHERE recruit.lastName IS NULL AND recruit.firstName IS NULL";

    Cursor cursor = null;
    try {
      ReadWriteLocks.getInstance().lockRead();
      cursor = db.query(query);

      if (cursor != null) {
        while (cursor.moveToNext()) {
          // The column indexes follow the SELECT order: 0 is groupId and 1 is extContactId.
          Long groupId = cursor.getLong(0);
          String recruitId = cursor.getString(1);

          Map<String, Recruit> groupRecruits;
          if (!recruits.containsKey(groupId)) {
            groupRecruits = new HashMap<>();
            recruits.put(groupId, groupRecruits);
          } else {
            groupRecruits = recruits.get(groupId);
          }

          // Each row yields a new Recruit that carries only its two keys. The rest of its fields
          // stay unset until a response fills them.
          Recruit newRecruit = new Recruit();
          newRecruit.setExtContactId(recruitId);
          newRecruit.setGroupId(groupId);
          newRecruits.add(newRecruit);

          groupRecruits.put(recruitId, newRecruit);
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      ReadWriteLocks.getInstance().unlockRead();
    }

    return Pair.create(recruits, newRecruits);
  }

  /**
   * Requests the recruits in requestRecruits from the directory service. It fills each matching
   * request object from the response with init and stores the response recruit. Requested recruits
   * missing from the response are stored with a failure timestamp. A CheetahException from the
   * service ends the method with nothing saved, and unlike syncContactRecruits no lock is taken
   * here.
   */
  public static void refreshRecruits(
      Long contactTagId, String token, Map<Long, Map<String, Recruit>> requestRecruits) {

    try {

      Set<Recruit> activeRecruits = flattenRecruits(requestRecruits);

      QueryResult<RecruitList> recruitsResult =
          DirectoryService.getContactsOnDemand(contactTagId, token, requestRecruits);

      if (recruitsResult != null && recruitsResult.isSuccess()) {
        RecruitList recruitList = recruitsResult.getValue();

        if (recruitList.recruits != null) {

          DatabaseHolder.getInstance().getRawDatabase();

          HashSet<Recruit> responseRecs = new HashSet<>(recruitList.recruits);
          // After removeAll, activeRecruits holds only the requested recruits that the response
          // left out. The match relies on Recruit equality between the request objects and the
          // response objects.
          activeRecruits.removeAll(responseRecs);

          if (activeRecruits.size() > 0) {
            for (Recruit r : activeRecruits) {
              saveFailedRecruit(r);
            }
          }

          for (Recruit recruit : recruitList.recruits) {
            // A response recruit is applied and saved only if both its group and its extContactId
            // were part of the request. Any other recruit in the response is ignored.
            if (recruit.getGroupId() != null
                && recruit.getExtContactId() != null
                && requestRecruits.containsKey(recruit.getGroupId())
                && requestRecruits.get(recruit.getGroupId()).containsKey(recruit.getExtContactId())) {

              requestRecruits
                  .get(recruit.getGroupId())
                  .get(recruit.getExtContactId())
                  .init(recruit);

              saveRecruit(recruit);
            }
          }
        }
      }

    } catch (CheetahException ex) {
    }
  }

  /**
   * Runs the whole fill: read the nameless recruits, fetch them under the write lock, then store
   * the outcome. No request is sent when no group has a nameless recruit. The read lock taken by
   * queryRecruitsWithoutName is released before lockWrite, so this thread never holds both at
   * once.
   */
  public static void syncContactRecruits(
      Long contactTagId, String token, SupportSQLiteDatabase db) {
    Pair<Map<Long, Map<String, Recruit>>, Set<Recruit>> result = queryRecruitsWithoutName(db);

    if (result.first.size() > 0) {

      boolean fetchSuccess = false;

      try {
        ReadWriteLocks.getInstance().lockWrite();
        QueryResult<RecruitList> recruitsResult =
            DirectoryService.getContactsOnDemand(contactTagId, token, result.first);
        if (recruitsResult != null && recruitsResult.isSuccess()) {
          if (recruitsResult.getValue() != null && recruitsResult.getValue().recruits != null) {
            RecruitList recruitList = recruitsResult.getValue();

            HashSet<Recruit> responseRecs = new HashSet<>(recruitList.recruits);
            // All or nothing: the response is saved only if it contains every requested recruit.
            // If one is missing, or the call reports failure, every requested recruit is saved
            // with a failure timestamp and nothing from the response is stored.
            if (responseRecs.containsAll(result.second)) {
              for (Recruit recruit : recruitList.recruits) {
                saveRecruit(recruit);
              }

              fetchSuccess = true;
            }
          }
        }

        if (!fetchSuccess) {
          for (Recruit r : result.second) {
            saveFailedRecruit(r);
          }
        }
      } catch (CheetahException ex) {
        // On a service exception, the contact tag id is attached as a Crashlytics key before the
        // exception is recorded. No failure timestamps are written on this path, because the
        // exception skips the fetchSuccess check.
        FirebaseCrashlytics.getInstance().setCustomKey("contactId", contactTagId);
        FirebaseCrashlytics.getInstance().recordException(ex);
      } finally {
        // Because the unlock sits in finally, the write lock is released on every path, including
        // exceptions that are not caught here.
        ReadWriteLocks.getInstance().unlockWrite();
      }
    }
  }

  /**
   * Decodes five fixed entities, one replace pass each. &amp; is handled first, so "&amp;lt;"
   * becomes "&lt;" and then "<". Any other entity, named or numeric, is left as it is.
   */
  public static String unescapeHtml(String source) {
    if (source != null) {
      return source
          .replace("&amp;", "&")
          .replace("&lt;", "<")
          .replace("&gt;", ">")
          .replace("&quot;", "\"")
          .replace("&#39;", "'");
    } else {
      return null;
    }
  }

  /**
   * True only when an active network exists and reports connected. A network that is still
   * connecting counts as not connected here, unlike in isNetworkAvailable.
   */
  public static boolean isNetworkConnected(Context context) {
    ConnectivityManager connMgr =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

    if (networkInfo != null && networkInfo.isConnected()) {
      return true;
    }
    return false;
  }

  /**
   * Each inner list must be non-empty and hold types of a single category, because only its first
   * element is checked. The first list whose category matches, ignoring case, is returned, and no
   * match gives null.
   */
  public static List<AttributeType> findAttributeTypes(
      String category, List<List<AttributeType>> attributeTypes) {

    for (List<AttributeType> attrTypes : attributeTypes) {
      if (attrTypes.get(0).getCategory().equalsIgnoreCase(category)) {
        // In work-email-only mode an email lookup returns a one-element list with the first email
        // type renamed "Work". setName changes that shared object, so the full list also sees the
        // new name afterwards.
        if (category.equalsIgnoreCase("email") && DCApplication.getInstance().isWorkEmailOnly()) {
          List<AttributeType> specificList = new ArrayList<AttributeType>(1);
          AttributeType attrType = attrTypes.get(0);
          attrType.setName("Work");
          specificList.add(attrType);
          return specificList;
        }
        return attrTypes;
      }
    }
    return null;
  }

  /** Returns an empty string if {@code s} is null */
  private static String nullToEmpty(String s) {
    return s == null ? "" : s;
  }

  /**
   * Performs a blocking HTTP GET of the site status endpoint, so it must run off the main thread.
   * The preference picks the staging or production endpoint. When the server URL system property
   * is set, the app's configured server URL replaces both. An IO error, a non-2xx status or an
   * unparsable body each yield a default MaintenanceInfo.
   */
  public static MaintenanceInfo fetchMaintenanceInfo() {
    PreferencesManager mPreferencesManager = new PreferencesManager();
    String url = "";
    if (mPreferencesManager.isTmpStgState()) {
      url = "https://stage-api.directory.example/site/status";
    } else {
      url = "https://api.directory.example/site/status";
    }
    if (System.getProperty(DCApplication.SERVER_URL_PROPERTY) != null) {
      url = DCApplication.getInstance().getServerUrl() + "site/status";
    }
    Log.v("stg_test", url);
    OkHttpClient client = new OkHttpClient();

    Request request = new Request.Builder().url(url).build();

    try {
      Response response = client.newCall(request).execute();
      String body = response.body().string();

      if (response.isSuccessful()) {
        MaintenanceInfo info;
        try {
          info = new Gson().fromJson(body, MaintenanceInfo.class);
        } catch (JsonSyntaxException e) {
          return new MaintenanceInfo();
        }
        Log.v("stg_test", "body = " + body);
        Log.v("stg_test", info.toString());
        // With maintenance on, a non-empty server message is saved to preferences and returned. An
        // empty one clears the saved message and returns the localized default text instead. With
        // maintenance off, the parsed info is dropped, a default MaintenanceInfo is returned and
        // the saved message is left as it was.
        if (info.maintenance) {
          if (!TextUtils.isEmpty(info.message)) {
            mPreferencesManager.setMaintenanceMsg(info.message);
            return info;
          } else {
            mPreferencesManager.setMaintenanceMsg(null);
            String maintenanceMsg =
                DCApplication.getInstance().getString(R.string.maintenance_msg);
            return new MaintenanceInfo(true, maintenanceMsg);
          }
        }
      }

      return new MaintenanceInfo();
    } catch (IOException e) {
      return new MaintenanceInfo();
    }
  }

  /**
   * Returns the first non-loopback address of the requested family found while walking all
   * interfaces. An address counts as IPv6 when its text contains a colon. IPv6 results are
   * upper-cased with any "%" zone suffix removed, so "fe80::1%wlan0" becomes "FE80::1". Returns ""
   * when nothing matches or enumeration throws.
   */
  public static String getLocalIpAddress(boolean useIPv4) {
    try {
      List<NetworkInterface> interfaces =
          Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface intf : interfaces) {
        List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
        for (InetAddress addr : addrs) {
          if (!addr.isLoopbackAddress()) {
            String sAddr = addr.getHostAddress();
            boolean isIPv4 = sAddr.indexOf(':') < 0;

            if (useIPv4) {
              if (isIPv4) return sAddr;
            } else {
              if (!isIPv4) {
                int delim = sAddr.indexOf('%'); // drop the IPv6 zone suffix
                return delim < 0
                    ? sAddr.toUpperCase()
                    : sAddr.substring(0, delim).toUpperCase();
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      // exceptions are ignored
    }
    return "";
  }

  public static String normalizeUrl(String url) {
    URI uri;
    try {
      uri = new URI(url);

      if (uri.getScheme() == null || "".equals(uri.getScheme())) {
        if (url.startsWith("http")) {
          try {
            url = URLDecoder.decode(url, "UTF-8");
          } catch (UnsupportedEncodingException e) {
            // do nothing
          }
        } else {
          url = "http://" + url;
        }
      }

    } catch (URISyntaxException e) {
      // do nothing
    }
    return url;
  }

  /**
   * Turns each word into a prefix term ending in an asterisk, so "  ann  lee " becomes "ann*
   * lee*". The " +" split merges runs of spaces, but only spaces separate words, so a tab stays
   * inside a word. Null, empty or all-space input gives "".
   */
  public static String toPrefixSearch(String query) {
    if (TextUtils.isEmpty(query)) {
      return "";
    }

    String[] parts = query.trim().split(" +");

    if (parts.length == 0 || parts[0].isEmpty()) {
      return "";
    }

    for (int i = 0; i < parts.length; i++) {
      parts[i] = parts[i] + "*";
    }

    return TextUtils.join(" ", parts);
  }

  // Builds a WHERE LIKE expression
  public static String toLikeSearch(String query) {
    if (TextUtils.isEmpty(query)) {
      return "";
    }

    // Splitting on a single space keeps empty parts, so "ann  lee" gives "%ann%%lee%", which
    // matches the same rows as "%ann%lee%". The words must appear in the given order. All-space
    // input gives "%%", which matches any value.
    String[] parts = query.trim().split(" ");

    if (parts.length == 0) {
      return "";
    }

    return "%" + TextUtils.join("%", parts) + "%";
  }

  public static String getAndroidVersionInfo() {
    int currentApiVersion = android.os.Build.VERSION.SDK_INT;

    return "Android " + android.os.Build.VERSION.RELEASE + " (" + currentApiVersion + ")";
  }

  /**
   * PackageInfoCompat gives the long version code, which includes versionCodeMajor on platforms
   * that have it. Any failure gives -1.
   */
  public static long getVersionCode() {
    try {
      PackageInfo packageInfo =
          DCApplication.getInstance()
              .getPackageManager()
              .getPackageInfo(DCApplication.getInstance().getPackageName(), 0);
      long verCode = PackageInfoCompat.getLongVersionCode(packageInfo);

      return verCode;
    } catch (Exception ex) {
      return -1;
    }
  }

  /**
   * Returns "App Version: <name> (<code>)", or "" when the package info can't be read or has no
   * versionName.
   */
  public static String getAppVersionInfo() {
    String verName = null;
    long verCode = 0;
    try {
      PackageInfo packageInfo =
          DCApplication.getInstance()
              .getPackageManager()
              .getPackageInfo(DCApplication.getInstance().getPackageName(), 0);
      verName = packageInfo.versionName;

      verCode =
          PackageInfoCompat.getLongVersionCode(
              DCApplication.getInstance()
                  .getPackageManager()
                  .getPackageInfo(DCApplication.getInstance().getPackageName(), 0));
    } catch (PackageManager.NameNotFoundException e) {
    }

    if (verName != null) {
      return "App Version: " + verName + " (" + verCode + ")";
    } else {
      return "";
    }
  }

  public static String toYesNo(boolean b) {
    if (b == true) {
      return "yes";
    } else {
      return "no";
    }
  }

  /** Maps "yes"/"no" to "true"/"false"; anything else gives null */
  public static String toBooleanString(String value) {
    if (value == null) {
      return null;
    }
    // Matching ignores case, so "YES" gives "true". Spaces are not trimmed, so " yes" gives null.
    if (value.equalsIgnoreCase("yes")) {
      return "true";
    }
    if (value.equalsIgnoreCase("no")) {
      return "false";
    }
    return null;
  }

  /**
   * True when at least one of the seven hide overrides is stored. Only presence is tested, so any
   * non-null value counts, whatever it says.
   */
  public static boolean hasAnyContactField(PreferencesManager preferencesManager) {
    String calendarOverride = preferencesManager.getHideCalendarOverride();
    String emailOverride = preferencesManager.getHideEmailOverride();
    String cellPhoneOverride = preferencesManager.getHideCellPhoneOverride();
    String workPhoneOverride = preferencesManager.getHideWorkPhoneOverride();
    String homePhoneOverride = preferencesManager.getHideHomePhoneOverride();
    String addressOverride = preferencesManager.getHideAddressOverride();
    String allOverride = preferencesManager.getHideAllOverride();
    return calendarOverride != null
        || emailOverride != null
        || cellPhoneOverride != null
        || workPhoneOverride != null
        || homePhoneOverride != null
        || addressOverride != null
        || allOverride != null;
  }

  public static boolean isProspectiveUser() {
    return UserAccountData.instance().isProspective();
  }

  public static boolean checkActivityState(@NonNull Activity activity) {
    return DCApplication.getInstance().isActivityAlive(activity);
  }

  public static String getProfileLabel(ContactProfile profile) {
    return profile.getLabel();
  }

  /**
   * Moves the viewer URL's "#fragment" to the end of the signed URL, after the parameters that
   * signing appended. A null fragment or URL leaves the URL as it is.
   */
  public static String replaceHashtag(String fragment, String url) {
    if (fragment == null || url == null) return url;
    // Every occurrence of "#fragment" is removed, not just the first, and exactly one is appended.
    // So "p2" on "a#p2?x=1&hash=h" gives "a?x=1&hash=h#p2", and a URL without the fragment still
    // gains it.
    return url.replace("#" + fragment, "") + "#" + fragment;
  }

  /**
   * From API 24 the mode-taking overload is used with FROM_HTML_MODE_LEGACY, which matches the
   * parsing of the single-argument call used on older releases.
   */
  public static Spanned toSpanned(String text) {
    Spanned htmlText;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
      htmlText = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
    } else {
      htmlText = Html.fromHtml(text);
    }

    return htmlText;
  }

  /**
   * Works in three steps: percent-decode the text, correct known alias misspellings, then let
   * EmojiParser turn ":alias:" codes into Unicode emoji. If decoding throws, a fallback replaces
   * only %20, %2F, %40 and %60 and trims the result, whereas the normal path does not trim.
   */
  public static String parseEmojiText(String inputText) {
    String emojiText;

    try {
      emojiText = decodePercentEncoding(inputText);
    } catch (Exception ex) {
      emojiText = inputText.replace("%20", " ").replace("%2F", "/").replace("%40", "@").replace("%60", "`").trim();
      Log.v("exception", ex.getMessage().toString());
    }
    String correctEmojiAlias = fixEmojiAliases(emojiText);
    emojiText = EmojiParser.parseToUnicode(correctEmojiAlias);

    return emojiText;
  }
  /**
   * Collects each match of the WEB_URL pattern in order of appearance, keeping duplicates. Null or
   * empty input gives an empty, modifiable list.
   */
  public static List<String> extractUrls(String input){
    List<String> webURLList = new ArrayList<String>();
    if (TextUtils.isEmpty(input)) {
      return webURLList;
    } else {
      Matcher matcher = Patterns.WEB_URL.matcher(input);
      while(matcher.find()){
        String url = matcher.group();
        webURLList.add(url);
      }
    }
    return webURLList;
  }

  /**
   * Rewrites every ":blossum:" to ":blossom:" so that EmojiParser can resolve it. The text must
   * not be null.
   */
  public static String fixEmojiAliases(String text) {
    String model = text;

    model = model.replace(":blossum:", ":blossom:");

    return model;
  }

  /**
   * Finds each run of consecutive %XX escapes and decodes the whole run as UTF-8 at once, so a
   * character spread over several bytes survives: "%C3%A9" gives "é". Only the matched runs reach
   * URLDecoder, so a literal "+" elsewhere stays a plus sign instead of becoming a space. replace
   * changes every copy of a run in one step.
   */
  public static String decodePercentEncoding(String str) {
    if (str == null) {
      return str;
    }
    Pattern pattern = Pattern.compile("(%[a-fA-F0-9]{2})+");
    final Matcher matcher = pattern.matcher(str);
    while (matcher.find()) {
      String code = matcher.group();
      try {
        str = str.replace(code, URLDecoder.decode(code, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
      }
    }
    return str;
  }

  /**
   * Each part starts with a newline, so the report begins with a line break. An empty app version
   * still adds a blank line.
   */
  public static String buildErrorReport(int httpCode) {
    String result = "";

    result += "\nError code: " + httpCode;
    result += "\n" + AppUtils.getAppVersionInfo();
    result += "\n" + AppUtils.getAndroidVersionInfo();

    return result;
  }

  /** Moves the "#tag" marker to the end of the text */
  public static String moveTagToEnd(String tag, String text) {
    if (tag == null) {
      return text;
    }
    if (text == null) {
      return text;
    }
    // Follows the same rule as replaceHashtag: every "#tag" is removed and one is appended, so
    // text without the tag still ends with "#tag".
    return text.replace("#" + tag, "") + "#" + tag;
  }

  /**
   * The CDN address is built from the file handle alone, with no policy, signature or transform
   * added.
   */
  public static String getFilestackCdnUrl(FileLink fl) {
    return "https://cdn.filestackcontent.com/" + fl.getHandle();
  }

  /**
   * Returns the names of channels not flagged as removed, in input order. The list capacity counts
   * removed channels too.
   */
  public static List<String> getChannelNames(List<NotificationChannel> channels) {
    List<String> channelNames = new ArrayList<>(channels.size());

    for (NotificationChannel channel : channels) {
      if (!channel.isRemoved()) {
        channelNames.add(channel.getName());
      }
    }

    return channelNames;
  }

  /**
   * checkStoragePermissions walks these in order. The second array adds the camera permission for
   * checkCameraPermissions.
   */
  private static String[] storagePermissions = {
    Manifest.permission.WRITE_EXTERNAL_STORAGE
  };
  private static String[] storageAndCameraPermissions = {
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.CAMERA
  };

  /**
   * Returns true only when the permission is already granted. Otherwise it starts the system
   * prompt with request code 1 and returns false at once, and the answer arrives later in the
   * activity's onRequestPermissionsResult. Activity.checkSelfPermission and requestPermissions
   * need API 23.
   */
  public static boolean checkOrRequestPermission(Activity activity, String permission) {

    if (activity == null) {
      return false;
    } else {

      if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
        return true;
      } else {
        activity.requestPermissions(new String[] {permission}, 1);
        return false;
      }
    }
  }

  /**
   * Works like checkOrRequestPermission, but the prompt goes through the fragment, so the
   * fragment's onRequestPermissionsResult receives code 1. The fragment must be attached, because
   * the check uses its activity.
   */
  public static boolean checkOrRequestFragmentPermission(Fragment fragment, String permission) {

    if (fragment == null) {
      return false;
    } else {
      Activity activity = fragment.getActivity();
      if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
        return true;
      } else {
        fragment.requestPermissions(new String[] {permission}, 1);
        return false;
      }
    }
  }

  public static boolean checkStoragePermissions(Activity activity) {
    boolean result = true;

    if (activity == null) {
      return false;
    } else {

      for (String storagePermission : storagePermissions) {
        // Once a permission is missing, result stays false and the && short-circuit skips later
        // checks. So only the first missing permission is prompted for in one call.
        if (result && checkOrRequestPermission(activity, storagePermission)) result = true;
        else result = false;
      }
    }

    return result;
  }

  public static boolean checkCameraPermissions(Fragment fragment) {
    boolean result = true;

    if (fragment == null) {
      return false;
    } else {

      // The same short-circuit applies: if storage is not granted, camera is neither checked nor
      // prompted for until a later call.
      for (String storagePermission : storageAndCameraPermissions) {
        if (result && checkOrRequestFragmentPermission(fragment, storagePermission)) result = true;
        else result = false;
      }
    }

    return result;
  }

  /**
   * Checks only and never prompts, unlike checkOrRequestPermission.
   */
  public static boolean hasPermission(Activity activity, String permission) {
    if (activity == null) {
      return false;
    } else {
      return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
  }

  /**
   * A null address counts as valid, while an empty or blank one fails. After trimming, the local
   * part may hold only word characters, dots and hyphens, so a "+" fails. The domain needs at
   * least one label ending in a dot. The last label must be letters only, optionally followed by
   * "##DC" and then "##STG". Letter case is ignored throughout.
   */
  public static boolean isValidEmail(String email) {
    if (email == null) {
      return true;
    }

    String temp = email.trim();

    String emailRegEx = "^[\\w\\.-]+@([\\w\\-]+\\.)+([A-Z]+(##DC)?+(##STG)?)$";

    Pattern pattern = Pattern.compile(emailRegEx, Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(temp);
    return matcher.matches();
  }

  /**
   * The window token comes from the focused view, so with no focused view the keyboard is left as
   * it is.
   */
  public static void hideKeyboard(Activity activity) {
    if (activity != null) {
      InputMethodManager imm =
          (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      //Find the currently focused view, so we can grab the correct window token from it.
      View view = activity.getCurrentFocus();
      if (view != null && imm != null) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  public static Pair<Long, String> getHomePageInfo() {
    return UserAccountData.instance().getHomePageByGroupPriority();
  }

  /**
   * Items posted more than seven days ago (7*24*60*60*1000 = 604,800,000 ms) use the item's own
   * formatted date. Newer ones parse date_utc with the UTC parser below and reformat it with
   * ctu.recentDateFormat, and exactly seven days still counts as recent. A trailing space is
   * appended. A missing posted date gives "", while a missing or unparsable date gives null, so
   * callers must handle both.
   */
  public static String formatPostedDate(AppSubItem appItem, CTU ctu) {
    if (appItem.getTmPostedDate() == null) {
      return "";
    }

    String slapPrefix;

    if (new Date().getTime() - appItem.getTmPostedDate() > 7 * 24 * 60 * 60 * 1000) {
      if (appItem.getFormattedDate(ctu) == null) {
        return null;
      } else {
        slapPrefix = appItem.getFormattedDate(ctu) + " ";
      }
    } else if (appItem.getDate_utc() == null) {
      return null;
    } else {
      try {
        slapPrefix = ctu.recentDateFormat.format(dateTimeFormat.parse(appItem.getDate_utc())) + " ";
      } catch (ParseException pe) {
        return null;
      }
    }

    return slapPrefix;
  }

  /**
   * Parses date_utc text in "yyyy-MM-dd HH:mm:ss" form. Locale.US keeps parsing independent of the
   * device locale, and the static block sets UTC so values aren't shifted by the device time zone.
   */
  protected static final DateFormat dateTimeFormat =
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

  static {
    dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  public static String extractText(ContactProfile comment) {
    // CommentsParser keeps a comment's text as the profile's display name.
    return comment.getDisplayName();
  }

  /**
   * Appends the bundle name in parentheses when it contains "test" in any case, so "Home" with
   * bundle "MyTestApp" gives "Home (MyTestApp)".
   */
  public static String appendTestLabel(String value, String bundleName) {
    String result = value;

    if (bundleName != null && bundleName.toLowerCase().contains("test")) {
      result += " (" + bundleName + ")";
    }
    return result;
  }

  /**
   * Adds uid, gid, timestamp and hash, each only when that name doesn't already appear anywhere in
   * the URL text, path included. A URL without "?" gets one first. So "v.xml" with uid 5, gid 7,
   * timestamp 100 and token t gives "v.xml?&uid=5&gid=7&timestamp=100&hash=t".
   */
  public static String buildApplicationUrl(RApplication model, String uid, String gid, String timeStamp, String token){
    String viewerXmlUrl = model.getViewer_xml_url();

    if (!viewerXmlUrl.contains("?")) {
      viewerXmlUrl += "?";
    }
    if (!viewerXmlUrl.contains("uid")) {
      viewerXmlUrl += "&uid=" + uid;
    }
    if (!viewerXmlUrl.contains("gid")) {
      viewerXmlUrl += "&gid=" + gid;
    }

    if (!viewerXmlUrl.contains("timestamp")) {
      viewerXmlUrl += "&timestamp=" + timeStamp;
    }

    if (!viewerXmlUrl.contains("hash")) {
      viewerXmlUrl += "&hash=" + token;
    }
    return viewerXmlUrl;
  }

  /**
   * Applies the same parameter rules as buildApplicationUrl. It starts from the sub-item's URL
   * when one is given and from the application's viewer URL only when appSubItem is null.
   */
  public static String buildItemUrl(AppSubItem appSubItem, RApplication model, String uid, String gid, String timeStamp, String token) {
    String viewerXmlUrl;
    if(appSubItem == null) {
      viewerXmlUrl = model.getViewer_xml_url();
    } else {
      viewerXmlUrl = appSubItem.getUrl();
    }


    if (!viewerXmlUrl.contains("?")) {
      viewerXmlUrl += "?";
    }
    if (!viewerXmlUrl.contains("uid")) {
      viewerXmlUrl += "&uid=" + uid;
    }
    if (!viewerXmlUrl.contains("gid")) {
      viewerXmlUrl += "&gid=" + gid;
    }

    if (!viewerXmlUrl.contains("timestamp")) {
      viewerXmlUrl += "&timestamp=" + timeStamp;
    }

    if (!viewerXmlUrl.contains("hash")) {
      viewerXmlUrl += "&hash=" + token;
    }

    return viewerXmlUrl;
  }

  /**
   * Both word orders of "prospective home", in any case, map to "Home". Any other label, null
   * included, is returned unchanged.
   */
  public static String normalizeHomeLabel(String label) {
    String result = label;

    if ("prospective home".equalsIgnoreCase(label) || "home prospective".equalsIgnoreCase(label)) {
      result = "Home";
    }

    return result;
  }

  /**
   * After the four common parameters, adds position_id or registration_id carrying id, then
   * is_flex_shift as "Yes" for a position id or "No" otherwise. Each is skipped if its name
   * already occurs in the URL. So id 9 as a position id on "v.xml?a=1" ends with
   * "&hash=..&position_id=9&is_flex_shift=Yes".
   */
  public static String buildFlexShiftUrl(long id, boolean isPositionId, RApplication model, String uid, String gid, String timeStamp, String token){
    String viewerXmlUrl = model.getViewer_xml_url();

    if (!viewerXmlUrl.contains("?")) {
      viewerXmlUrl += "?";
    }
    if (!viewerXmlUrl.contains("uid")) {
      viewerXmlUrl += "&uid=" + uid;
    }
    if (!viewerXmlUrl.contains("gid")) {
      viewerXmlUrl += "&gid=" + gid;
    }

    if (!viewerXmlUrl.contains("timestamp")) {
      viewerXmlUrl += "&timestamp=" + timeStamp;
    }

    if (!viewerXmlUrl.contains("hash")) {
      viewerXmlUrl += "&hash=" + token;
    }


    if (isPositionId) {
      if (!viewerXmlUrl.contains("position_id")) {
        viewerXmlUrl += "&position_id=" + id;
      }
    } else {
      if (!viewerXmlUrl.contains("registration_id")) {
        viewerXmlUrl += "&registration_id=" + id;
      }
    }

    if (!viewerXmlUrl.contains("is_flex_shift")) {
      viewerXmlUrl += "&is_flex_shift=" + (isPositionId ? "Yes": "No");
    }

    return viewerXmlUrl;
  }

  /**
   * Performs a blocking upload whose route depends on the provider. "camera" uploads the local
   * path, "device" streams the content URI with its reported size, and any other provider asks
   * Filestack to store the cloud item at that path. The options copy the app's storage options
   * with the selection's file name and MIME type. Returns null when there is no client or the
   * upload throws, and errors are only logged.
   */
  public static FileLink uploadToFilestack(Selection selection) {
    StorageOptions originalOpts = DCApplication.getInstance().getStorageOptions();
    String provider = selection.getProvider();
    String containerPath = selection.getPath();
    Uri uri = selection.getUri();
    int fileSize = selection.getSize();
    String fileName = selection.getName();
    String mimeType = selection.getMimeType();
    StorageOptions opts = originalOpts.newBuilder().filename(fileName).mimeType(mimeType).build();
    Logger.d("Uploading media to Filestack using StorageOptions: " + opts);
    Client client = Util.getClient();

    if (client == null) {
      Logger.d("Util.getClient() returned null [Filestack]");
      return null;
    } else {
      FileLink filelink = null;
      try {
        Logger.d("Trying to uploading media to Filestack...");
        switch (selection.getProvider()) {
          case "camera":
            filelink = client.upload(containerPath, false, opts);
            break;

          case "device":
            // try-with-resources closes the stream once the upload returns or throws.
            try (InputStream is = DCApplication.getInstance().getContentResolver().openInputStream(uri)) {
              filelink = client.upload(is, fileSize, false, opts);
            }
            break;

          default:
            filelink = client.storeCloudItem(provider, containerPath, opts);
            break;
        }
      } catch (Exception e) {
        Logger.d("Exception during uploading media to Filestack + " + e + " ; " + CrashReporter.stackTraceToString(e));
        e.printStackTrace();
      }

      return filelink;
    }
  }

  /**
   * Reads the application context's connectivity service, not a passed one, and also counts a
   * network that is still connecting. A missing application, service or active network, or any
   * exception from the query, gives false.
   */
  public static boolean isNetworkAvailable() {
    if (DCApplication.getInstance() == null) {
      return false;
    }
    ConnectivityManager connectivityManager =
        (ConnectivityManager)
            DCApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      return false;
    }
    if (connectivityManager.getActiveNetworkInfo() == null) {
      return false;
    }
    try {
      return connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    } catch (Exception ex) {
      return false;
    }
  }
}
