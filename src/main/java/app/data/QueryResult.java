package app.data;

import android.content.ContentValues;

import java.util.List;

/**
 * Represents a result returned from a query or content loader.
 *
 * @param <T> the type of value contained in the result.
 */
public interface QueryResult<T> {
    /** @return key associated with this result. */
    String getKey();
    /** @return status code of the operation. */
    int getCode();
    /** @return the value. */
    T getValue();
    /** @return the content rows. */
    List<ContentValues> getContent();
    /** @return true if the operation was successful, false otherwise. */
    boolean isSuccess();
}
