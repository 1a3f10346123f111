/*
 * Fills hash details into a fixed set of applications from a streamed XML response. The
 * constructor indexes the given list by application id. Each closing tag in the hash field set is
 * applied to the application chosen by the latest id tag. Closing an app tag rebuilds that
 * application's URL and clears the choice. Applications are changed in place, so getApps returns
 * the same list with updated values. An id tag must come before the other fields of its entry,
 * otherwise those fields are dropped and a throwable is recorded.
 */
package api;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.AppUtils;
import app.core.CrashReporter;

public class ApplicationHashHandler extends ResponseValuesHandler
{
    /**
     * Keyed by application id; if the input list holds the same id twice, the later application
     * replaces the earlier one.
     */
    private final Map<Long, RApplication> appsById;
    private Map<String, String> hashesByTag = new HashMap<>();
    /**
     * Tag names whose text goes to applyHashField; endItem checks membership case-sensitively,
     * while applyHashField compares names case-insensitively.
     */
    private Set<String> hashFields = new HashSet<>(Arrays.asList("id", "hash", "timestamp", "exp", "valid", "error"));
    private RApplication currentApp;
    private List<RApplication> apps;

    public ApplicationHashHandler(ResponseTag requestCode, List<RApplication> apps)
    {
        super(requestCode);
        appsById = new HashMap<>();
        this.apps = apps;
        for(RApplication r: apps)
        {
            appsById.put(r.getApplicationId(), r);
        }
    }

    private void updateAppUrl(RApplication app)
    {
        if(app == null)
            return;
        // The URL is built from the hash and timestamp set earlier in the same entry, which is why
        // this runs only at the app closing tag.
        app.setUrlWithHash(AppUtils.buildItemUrl(null, app, app.getUid(), app.getExtGroupID(), app.getTimestamp(), app.getViewer_hash()));
    }

    private void applyHashField(String name)
    {
        String value = buffer.toString();
        // A non-numeric id throws NumberFormatException from parseLong. An id missing from the map
        // leaves currentApp null, so the entry's later fields are reported and skipped.
        if(name.equalsIgnoreCase("id"))
        {
            currentApp = appsById.get(Long.parseLong(value));
        }
        if(currentApp == null)
        {
            CrashReporter.recordThrowable(new Exception("Wrong order of elements in xml returning apps hashes"));
            return;
        }
        if(name.equalsIgnoreCase("hash"))
            currentApp.setViewer_hash(value);
        else if(name.equalsIgnoreCase("timestamp"))
            currentApp.setTimestamp(value);
        else if(name.equalsIgnoreCase("exp"))
            currentApp.setExpiration_time(value);
        else if(name.equalsIgnoreCase("valid"))
        {

        }
        else if(name.equalsIgnoreCase("error"))
        {
            currentApp.errorObtainingHash = value;
        }
    }

    @Override
    protected boolean endItem(String name)
    {
        boolean handled;
        if(hashFields.contains(name))
        {
            applyHashField(name);
            handled = true;
        } else
        {
            handled = false;
            if("app".equalsIgnoreCase(name))
            {
                updateAppUrl(currentApp);
                // Clearing the choice means fields of the next entry are rejected until its own id
                // arrives.
                currentApp = null;
            }
        }
        // The buffer is cleared on every closing tag so text from one element never carries into
        // the next.
        buffer.setLength(0);
        return handled;
    }

    public List<RApplication> getApps()
    {
        return apps;
    }
}
