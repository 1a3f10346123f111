/*
 * runTask checks network and maintenance first; on either it stores an ErrorResult2 (-116, or -117
 * with the maintenance message) without calling the server. Otherwise it compares verifyMethod
 * with the EMAIL and PHONE labels to pick the request. postResult dispatches a Registration
 * VoidRequest with the success flag, the result and the contact value. success means the request
 * finished without throwing, not that verification passed; the server's outcome is in the result's
 * isSuccess.
 */
package app.task;

import android.os.Bundle;

import api.DirectoryService;
import api.ErrorResult2;

import app.core.AppUtils;
import app.data.QueryResult;
import app.permission.core.PreferencesManager;
import app.request.RequestType;
import app.request.VoidRequest;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;
import com.seltetor.cheetahdirectoryandroidlib.utils.MaintenanceInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

/** Sends a verification request for the given email or phone number,
 * saves the activation on success and logs the outcome to analytics.
 */
public class VerifyRegistrationAsyncCallable extends BaseTask
{
    private String contactValue;
    private QueryResult<Void> result;
    /**
     * Created with each task; used only to save the activation after a successful request.
     */
    private PreferencesManager userAccount = new PreferencesManager();
    private String verifyMethod;

    public VerifyRegistrationAsyncCallable(String taskName, String contactData,
            String _verifyMethod)
    {
        super(taskName);
        contactValue = contactData;
        verifyMethod = _verifyMethod;
    }

    /**
     * The EMAIL label selects the email event; any other method, known or not, is logged as a
     * phone failure.
     */
    private void logVerifyFail(String method, String item_id, String content)
    {
        if (method.equals(PreferencesManager.ActivationMethod.EMAIL.getLabel()))
        {
            logVerifyFailEmail(method, item_id, content);
        }
        else
        {
            logVerifyFailPhone(method, item_id, content);
        }
    }

    /**
     * The event records the contact value as item id and the server key or exception message as
     * content.
     */
    private void logVerifyFailEmail(String method, String item_id, String content)
    {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(DCApplication.getInstance());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "verify");
        params.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);
        params.putString(FirebaseAnalytics.Param.METHOD, method);
        params.putString("content", content);

        firebaseAnalytics.logEvent("VerifyFailEmail", params);
    }

    private void logVerifyFailPhone(String method, String item_id, String content)
    {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(DCApplication.getInstance());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "verify");
        params.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);
        params.putString(FirebaseAnalytics.Param.METHOD, method);
        params.putString("content", content);

        firebaseAnalytics.logEvent("VerifyFailPhone", params);
    }

    /**
     * Same choice as logVerifyFail: EMAIL gets the email event, everything else the phone event.
     */
    private void logVerifySuccess(String method, String item_id)
    {
        if (method.equals(PreferencesManager.ActivationMethod.EMAIL.getLabel()))
        {
            logVerifySuccessEmail(method, item_id);
        }
        else
        {
            logVerifySuccessPhone(method, item_id);
        }
    }

    private void logVerifySuccessEmail(String method, String item_id)
    {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(DCApplication.getInstance());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "verify");
        params.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);
        params.putString(FirebaseAnalytics.Param.METHOD, method);

        firebaseAnalytics.logEvent("VerifySuccessEmail", params);
    }

    private void logVerifySuccessPhone(String method, String item_id)
    {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(DCApplication.getInstance());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "verify");
        params.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);
        params.putString(FirebaseAnalytics.Param.METHOD, method);

        firebaseAnalytics.logEvent("VerifySuccessPhone", params);
    }

    @Override
    public void postResult()
    {
        VoidRequest ir = new VoidRequest(receiver, getTaskName(),
                RequestType.Registration, success, result, contactValue);
        dispatcher.dispatch(ir);
    }

    @Override
    protected void runTask()
    {
        // Returns before any server call, so the receiver gets the -116 result.
        if (!AppUtils.isNetworkAvailable())
        {
            result = new ErrorResult2(-116);
            return;
        }
        MaintenanceInfo maintenanceInfo = AppUtils.fetchMaintenanceInfo();
        if (maintenanceInfo.maintenance)
        {
            result = new ErrorResult2(-117, maintenanceInfo.message);
            return;
        }
        try
        {
            // If verifyMethod matches neither label, no request is sent and result keeps its
            // earlier value (null on the first run) while success still becomes true.
            if (verifyMethod.equals(PreferencesManager.ActivationMethod.EMAIL.getLabel()))
            {
                // Email uses the request without a session; phone, below, uses getAuthRequest.
                result = DirectoryService.getAuthRequestWithoutSession(contactValue);
                if (result.isSuccess())
                {
                    // The activation is saved only when the server accepted the request.
                    userAccount.saveActivation(
                            PreferencesManager.ActivationMethod.EMAIL, contactValue);
                    logVerifySuccess(verifyMethod, contactValue);
                }
                else
                {
                    logVerifyFail(verifyMethod, contactValue, result.getKey());
                }
            }
            else if (verifyMethod.equals(PreferencesManager.ActivationMethod.PHONE.getLabel()))
            {
                result = DirectoryService.getAuthRequest(contactValue);
                if (result.isSuccess())
                {
                    userAccount.saveActivation(
                            PreferencesManager.ActivationMethod.PHONE, contactValue);
                    logVerifySuccess(verifyMethod, contactValue);
                }
                else
                {
                    logVerifyFail(verifyMethod, contactValue, result.getKey());
                }
            }
            // Set whether or not the server accepted; the receiver reads the outcome from result.
            success = true;
        }
        catch (CheetahException e)
        {
            logVerifyFail(verifyMethod, contactValue, e.getMessage());
            // Keeps the Cheetah error code and message in the result.
            result = new ErrorResult2(e.getErrorCode(), e.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logVerifyFail(verifyMethod, contactValue, e.getMessage());
            // Other exceptions keep only their message in the result.
            result = new ErrorResult2(e.getMessage());
        }
    }
}
