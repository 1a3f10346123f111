/*
 * A failed QueryResult that carries an error code and a user-facing message: isSuccess is always
 * false, getValue and getContent return null, and getKey returns the message.
 */
package api;

import android.content.ContentValues;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;

import app.core.AppUtils;
import app.data.QueryResult;

import java.util.List;

public class ErrorResult<T> implements QueryResult<T> {
    String message = "error";
    int code;

    /**
     * With no network the connection message applies whatever the code. Otherwise -116 maps to the
     * same message, -115 to the server error text plus AppUtils.buildErrorReport, and any other
     * code keeps error.
     */
    public ErrorResult(int errorCode) {
        this.code = errorCode;

        if (!AppUtils.isNetworkAvailable()) {
            message = DCApplication.getInstance().getString(R.string.error_check_connection);

        } else if (errorCode == -116) {
            message = DCApplication.getInstance().getString(R.string.error_check_connection);

        } else if (errorCode == -115) {
            message = DCApplication.getInstance().getString(R.string.api_server_error);
            message += AppUtils.buildErrorReport(errorCode);
        }


    }

    public ErrorResult(int errorCode, String errorMessage) {
        this.code = errorCode;
        this.message = errorMessage;
    }

    /**
     * Default failure, with code -4 and message error.
     */
    public ErrorResult() {
        this.message = "error";
        this.code = -4;
    }

    @Override
    public String getKey() {
        return message;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public T getValue() {
        return null;
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public List<ContentValues> getContent() {
        return null;
    }
}
