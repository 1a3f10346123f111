package app.data;

import android.content.ContentValues;

import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;

import java.util.List;

import api.ResponseTag;
import api.ResponseValuesHandler;

import app.core.HttpMethod;

/**
 * Remote data source abstraction.
 */
public interface RemoteDataSource {
    /** Gets a tag for the data source. */
    String getTag();

    /**
     * Fetches remote items from the data source.
     *
     * @param back response handler
     * @param cmd  HTTP method
     * @return list of {@link ContentValues} rows
     * @throws CheetahException when fetching fails
     */
    List<ContentValues> fetchItems(ResponseValuesHandler back, HttpMethod cmd) throws CheetahException;

    /**
     * Fetches all remote items.
     *
     * @param back response handler
     * @return list of {@link ContentValues} rows
     * @throws CheetahException when fetching fails
     */
    List<ContentValues> fetchAll(ResponseValuesHandler back) throws CheetahException;

    /**
     * Whether more remote data is available.
     *
     * @return true when more items may be requested, otherwise false
     */
    boolean hasMore();

    /**
     * Fetch items matching a tag.
     *
     * @param tag the tag defining the query
     * @return list of {@link ContentValues} rows
     * @throws CheetahException when fetching fails
     */
    List<ContentValues> fetchByQuery(ResponseTag tag) throws CheetahException;
}
