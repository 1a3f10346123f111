/*
 * Exposes the generic XmlRequest fetch methods, typed to ContentValues, through the
 * RemoteDataSource interface, passing each handler and HTTP method straight to the superclass.
 */
package api;

import android.content.ContentValues;
import android.content.Context;

import app.core.HttpMethod;
import app.data.RemoteDataSource;

import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;

import java.util.List;
import java.util.Map;

public class ContentValuesClient extends XmlRequest<ContentValues> implements RemoteDataSource {
    public ContentValuesClient(String baseUrl,
            Map<String, String> params, Context context) {
        super(baseUrl, params, context);
    }

    @Override
    public List<ContentValues> fetchItems(ResponseValuesHandler parser, HttpMethod method) throws CheetahException {
        return super.fetch(parser, method);
    }

    @Override
    public List<ContentValues> fetchAll(ResponseValuesHandler parser) throws CheetahException{
        return super.fetchAll(parser);
    }

    @Override
    public List<ContentValues> fetchByQuery(ResponseTag responseTag) throws CheetahException {
        // Wraps the tag in a fresh ResponseValuesHandler and goes through fetchAll, so a query by
        // tag behaves like any full fetch.
        return fetchAll(new ResponseValuesHandler(responseTag));
    }
}
