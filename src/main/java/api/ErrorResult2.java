/*
 * A QueryResult that always reports failure and carries no value or content, only an error code
 * and a message returned as the key. The code-only constructor picks a localized message. It uses
 * the connection string when the device is offline or the code is -116, the server-error string
 * plus an error report for -115, and "error" otherwise.
 */
package api;

import android.content.ContentValues;

import app.core.AppUtils;
import app.data.QueryResult;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;

import java.util.List;

public class ErrorResult2 implements QueryResult<Void> {
    private int code;
    private String message;

    public ErrorResult2(int code)
    {
        message = "error";
        this.code = code;
        // The offline check comes first, so it takes priority over any code.
        if (!AppUtils.isNetworkAvailable())
        {
            message = DCApplication.getInstance().getString(R.string.error_check_connection);
        }
        else if (code == -116)
        {
            message = DCApplication.getInstance().getString(R.string.error_check_connection);
        }
        else if ( code == -115 )
        {
            message = DCApplication.getInstance().getString(R.string.api_server_error);
            message += AppUtils.buildErrorReport(code);
        }
    }

    public ErrorResult2(int code, String message) {
        super();
        this.code = code;
        this.message = message;
    }

    public ErrorResult2(String message) {
        super();
        // Errors given only a message get code -2.
        this.code = -2;
        this.message = message;
    }

    @Override
    public String getKey()
    { return message; }


    @Override
    public int getCode()
    { return code; }


    @Override
    public Void getValue()
    { return null; }


    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public List<ContentValues> getContent() {
        return null;
    }
}
