/*
 * Wraps a request's outcome as a QueryResult. Three constructors read the success flag from the
 * request's hasMore() and the key from its getTag(), optionally alongside a typed value and a list
 * of content rows. The fourth constructor takes content, success and key directly. getCode returns
 * -7 for every instance, because no constructor assigns code.
 */
package api;

import android.content.ContentValues;

import app.data.QueryResult;
import app.data.RemoteDataSource;

import java.util.List;

class ApiResponse<T> implements QueryResult<T> {

    private T data = null;
    private List<ContentValues> contentValues;

    private boolean success = false;
    private String message = null;

    /**
     * No constructor writes this field, so every instance reports -7.
     */
    private int code = -7;

    ApiResponse(RemoteDataSource request)
    {
        // Both values are read once, at construction, so a later fetch on the same request does
        // not change this response.
        success = request.hasMore();

        message = request.getTag();
    }


    ApiResponse(T data, RemoteDataSource request, List<ContentValues> contentValues)
    {
        this.contentValues = contentValues;
        this.data = data;

        success = false;
        message = null;

        success = request.hasMore();

        message = request.getTag();
    }

    ApiResponse(T data,  RemoteDataSource request)
    {
        this.data = data;
        this.contentValues = null;

        this.success = false;
        this.message = null;

        success = request.hasMore();

        message = request.getTag();
    }

    /**
     * This is the only constructor that sets success and key without a request, and its value
     * stays null.
     */
    ApiResponse(List<ContentValues> contentValues, boolean success, String message) {
        this.data = null;
        this.contentValues = contentValues;
        this.success = success;
        this.message = message;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public String getKey() {return message;}

    @Override
    public int getCode() { return code; }

    @Override
    public T getValue() {
        return data;
    }

    @Override
    public List<ContentValues> getContent() {
        return contentValues;
    }

}
