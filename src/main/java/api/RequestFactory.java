/*
 * Builds RemoteDataSource requests, each backed by ContentValuesClient, for the directory API. The
 * URL is either given by the caller or chosen from preferences: the stage host when the staging
 * flag is set, otherwise the server address setting. For GET the parameters go onto the query
 * string and the client gets a null map; for POST they go into a map passed to the client. Every
 * convenience method funnels into buildRequest except createStagingAwareRequest, which always
 * passes its single pair as a map.
 */
package api;

import android.content.Context;
import android.net.Uri;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;

import app.core.HttpMethod;
import app.data.RemoteDataSource;
import app.permission.core.PreferencesManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RequestFactory {

    /**
     * The directory API under the server address setting (DCApplication.getServerUrl, the
     * production host unless set), or the stage host when staging is on.
     */
    private static String serviceUrl(boolean staging)
    {
        if (staging)
            return "https://stage-api.service.example/api/ClientRequest/";
        return DCApplication.getInstance().getServerUrl() + "api/ClientRequest/";
    }


    public static RemoteDataSource createPostRequest(String paramName, String value, Context context)
    { return createRequest(paramName, value, context, HttpMethod.POST); }


    public static RemoteDataSource createRequest(String paramName, String value, Context context, HttpMethod method)
    { return createRequestWithValue(null, paramName, value, context, method); }


    public static RemoteDataSource createStagingAwareRequest(String paramName, String value, Context context, boolean useStagingCert)
    {
        // Which staging flag is checked depends on useStagingCert: the temporary one when true,
        // the regular one otherwise. With the checked flag unset, the server address setting is
        // used.
        String serviceUrl = serviceUrl(false);
        Map<String, String> params = new HashMap<>();

        params.put(paramName, value);

        PreferencesManager prefs = new PreferencesManager();

        if (useStagingCert)
        {
            if (prefs.isTmpStgState())
                serviceUrl = serviceUrl(true);
        }
        else if (prefs.isStgState())
            serviceUrl = serviceUrl(true);

        // Unlike buildRequest, this passes the parameter map whatever method the client ends up
        // using.
        return new ContentValuesClient(serviceUrl, params, context);
    }


    public static RemoteDataSource createRequestWithValue(String requestUrl, String paramName, String value, Context context, HttpMethod method)
    { return buildRequest(requestUrl, paramName, value, null, context, method); }


    /**
     * With no URL, the server address setting is used, or the stage host when isStgState is set.
     */
    public static RemoteDataSource buildRequest(String requestUrl, String paramName, String value, Map<String, String> requestParams, Context context, HttpMethod method)
    {
        String resultingUrl = requestUrl;
        Map<String, String> resultingMap = null;

        // A URL given by the caller is used as is, whatever the staging flag says.
        if (requestUrl == null)
        {
            boolean isStg = new PreferencesManager().isStgState();
            resultingUrl =  serviceUrl(false);
            if (isStg)
                resultingUrl = serviceUrl(true);
        }

        if (method == HttpMethod.GET)
        {
            //Add parameters to URL
            if (paramName != null)
            {
                // Uri.Builder URL-encodes the pair, e.g. paramName "q" and value "a b" give
                // ".../ClientRequest/?q=a%20b".
                resultingUrl = Uri.parse(resultingUrl)
                        .buildUpon()
                        .appendQueryParameter(paramName, value)
                        .build().toString();
            }

            if (requestParams != null)
            {
                // An empty map leaves the URL untouched. Otherwise entries are appended in the
                // map's key iteration order, after the single pair.
                if (requestParams.size() > 0)
                {
                    Uri.Builder builder = Uri.parse(resultingUrl).buildUpon();

                    Set<String> keys = requestParams.keySet();
                    for(String key : keys)
                    {
                        String val = requestParams.get(key);
                        builder.appendQueryParameter(key, val);
                    }

                    resultingUrl = builder.build().toString();
                }
            }
        }
        else if (method == HttpMethod.POST)
        {
            if (requestParams != null)
            {
                // This copies the caller's map and adds paramName and value to the copy. Through
                // createRequestWithMap both are null, so nothing is added.
                resultingMap = new HashMap<>(requestParams);
                if (paramName != null)
                    resultingMap.put(paramName, value);
            }
            else
            {
                // With no map, the single pair on its own becomes the request body map.
                Map<String, String> parameters = new HashMap<>();
                parameters.put(paramName, value);
                resultingMap = parameters;
            }
        }
        // For GET, and for any method other than POST, resultingMap is still null here.
        return new ContentValuesClient(resultingUrl, resultingMap, context);
    }


    public static RemoteDataSource createRequestWithMap(String requestUrl, Map<String, String> requestParams, Context context, HttpMethod method)
    { return buildRequest(requestUrl, null, null, requestParams, context, method); }
}
