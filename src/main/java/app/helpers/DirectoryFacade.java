/*
 * Static entry points that forward application and item operations to one lazily created
 * ApplicationItemsCache or to the application table in the local database. It also provides
 * helpers to split semicolon-separated text, to check whether an item's file type is supported,
 * and to open a link in a Custom Tab. A synchronized getter creates the cache on first use, and
 * all callers in the process then share it.
 */
package app.helpers;

import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.util.Pair;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;

import java.util.List;

import app.core.DownloadManagerHelper;
import app.types.ApplicationType;
import app.directory2.FileTypeMapper;
import app.items.ApplicationItemsCache;
import app.model.ContactProfile;

public class DirectoryFacade {

    /**
     * Shared by all facade methods; only getService assigns it.
     */
    private static ApplicationItemsCache service;

    /**
     * Synchronized so that concurrent first calls create a single cache instance.
     */
    private static synchronized ApplicationItemsCache getService() {
        if (service == null) {
            service = new ApplicationItemsCache();
        }
        return service;
    }

    /**
     * Returns the text before the first semicolon, e.g. "pdf;abc" gives "pdf". Without a
     * semicolon, indexOf gives -1, substring throws, and "dummy" is returned; null input also
     * gives "dummy".
     */
    public static String getPrefix(String text) {
        try {
            return text.substring(0, text.indexOf(";"));
        } catch (Exception e) {
            return "dummy";
        }
    }

    /**
     * Returns the text after the first semicolon, e.g. "pdf;abc" gives "abc". Without a semicolon,
     * indexOf gives -1, so the start is 0 and the whole text is returned; only null input falls
     * back to "dummy".
     */
    public static String getSuffix(String text) {
        try {
            return text.substring(text.indexOf(";") + 1, text.length());
        } catch (Exception e) {
            return "dummy";
        }
    }

    /**
     * Delegates to the cache's incrementCommentCount with the same id.
     */
    public static void removeItem(String cid) {
        ApplicationItemsCache service = getService();
        service.incrementCommentCount(cid);
    }

    /**
     * Delegates to the cache's markNeedUpdate with the same id.
     */
    public static void clearEntry(String cid) {
        ApplicationItemsCache service = getService();
        service.markNeedUpdate(cid);
    }

    public static RApplication getApplicationByGroupAndType(Long cid, ApplicationType type) {
        return AppDatabase.shared().applicationModel().getApplicationByGroupIdAndType(cid, type.getTypeName());
    }

    public static List<RApplication> getApplicationsByTypes(List<String> labels) {
        return AppDatabase.shared().applicationModel().getApplicationsByAppTypes(labels);
    }

    public static List<String> getLabelsByIds(long[] ids) {
        ApplicationItemsCache service = getService();
        return service.getFeedSubGroups(ids);
    }

    public static List<String> getNamesByIds(long[] ids) {
        ApplicationItemsCache service = getService();
        return service.getCalendarDates(ids);
    }

    public static List<String> getValuesByIds(long[] ids) {
        ApplicationItemsCache service = getService();
        return service.getCalendarSubTypes(ids);
    }

    public static List<String> getSecondaryNames(long[] ids) {
        ApplicationItemsCache service = getService();
        return service.getSpotAppTypes(ids);
    }

    public static void saveItems(List<AppSubItem> docAppList, Long remoteAppId, String token) {
        ApplicationItemsCache service = getService();
        service.serializeAppItems(docAppList, remoteAppId, token);
    }

    public static boolean isSupportedFile(AppSubItem item, boolean loadLocal) {
        AppSubItem.FILE_TYPE fileType = null;
        AppSubItem.ITEM_TYPE itemType = AppSubItem.ITEM_TYPE.FILE;
        String file;
        // For a locally loaded item, the type is read from the extra text: its prefix becomes the
        // extension of a made-up file name, e.g. extra "pdf;x" gives "dummy.pdf". Otherwise the
        // URL itself is classified.
        if (item.getExtra() != null && loadLocal) {
            file = "dummy." + getPrefix(item.getExtra());
            fileType = FileTypeMapper.fileTypeOf(file);
        } else {
            file = item.getUrl();
            fileType = FileTypeMapper.fileTypeOf(file);
        }
        // If the name yields no type, the URL is classified again as a FILE item. In both paths,
        // any type other than OTHER counts as supported.
        if (fileType == null) {
            fileType = FileTypeMapper.fileTypeOfItem(item.getUrl(), itemType);
            if (fileType == AppSubItem.FILE_TYPE.OTHER) {
                return false;
            } else {
                return true;
            }
        }
        if (fileType == AppSubItem.FILE_TYPE.OTHER) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Items without a URL are ignored; a missing name is passed on as empty text.
     */
    public static void openItem(Context context, AppSubItem item) {
        if (item.getUrl() == null) {
            return;
        }
        String itemName = item.getName() != null ? item.getName() : "";
        openInViewer(item.getUrl(), itemName, context);
    }

    public static void openInViewer(String url, String filename, Context context) {
        // The item URL is appended as the value of the viewer link's url parameter.
        String linkRoot = "https://docs.google.com/gview?embedded=true&url=";
        openUrl(linkRoot + url, filename, context);
    }

    public static void openUrl(String url, String title, Context context) {
        if (!(url.startsWith("http://") || url.startsWith("https://")))
            url = "http://" + url;
        CustomTabsIntent customTabsIntent = DownloadManagerHelper.createCustomTabsIntentBuilder().build();
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }

    /**
     * Delegates to the cache's updateLikes and returns its result.
     */
    public static String lookupValue(String token, Long location, boolean incremental) {
        return getService().updateLikes(token, location, incremental);
    }

    public static Pair<String, String> getPairById(Long id) {
        return getService().getContactName(id);
    }

    public static void saveAttachments(List<ContactProfile> userLikes, Long location) {
        getService().populateCommentPosters(userLikes, location);
    }

    public static void updateItem(String cid, int count) {
        getService().setCommentCount(cid, count);
    }

    public static void setSetting(String key, String value) {
        getService().updateFileBucketItemId(key, value);
    }

    public static void saveString(String token, String updatedAt) {
        getService().setLastComment(token, updatedAt);
    }

    public static List<RApplication> getApplicationsByGroup(Long cid, ApplicationType[] types, List<String> labels) {
        return getService().getApplicationsByGroup(cid, types, labels);
    }

    /**
     * Delegates to the cache's filterExistingApplicationIds and returns its array.
     */
    public static Long[] getRelatedIds(Long[] cids) {
        return getService().filterExistingApplicationIds(cids);
    }
}
