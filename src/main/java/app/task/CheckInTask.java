/*
 * Performs a check-in or check-out for a check-in item. It first checks that any GPS location or
 * beacon the item demands is present, then builds a timed URL and sends the action with its
 * attributes to DirectoryService. On success it records the new checked-in state locally. Failures
 * from the service or from URL building become an error code and a user-facing message. postResult
 * packs success, message, error code, server reply and related accounts into a CheckInRequest, so
 * it depends on runTask having run first.
 */
package app.task;

import android.location.Location;
import android.text.TextUtils;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Feature;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;

import api.ContactParser;
import api.DirectoryService;
import model.AccountItem;
import app.core.CheckInAction;
import app.core.SignedUrlBuilder;
import app.data.QueryResult;
import app.items.ContactDao;
import app.request.CheckInRequest;
import app.request.RequestType;

public class CheckInTask extends BaseTask {
    private CheckInItem checkInItem;
    private Long userId;
    private String registrationKey;
    private Location location;
    private List<AccountItem> accountList;
    private CheckInAction checkType;
    /**
     * Set only when the server reports failure; it holds the parsed reply whose related accounts
     * replace accountList.
     */
    private ContactParser response;
    private CheckInItem.ServerCheckInType serverCheckInType;
    private String resultMessage;
    /**
     * Stays 0 unless a caught exception supplies a code.
     */
    private int errorCode = 0;
    private Beacon beacon;
    private String code;
    private String scannedId;

    public CheckInTask(String taskName, CheckInItem  checkInItem,
                       Location location,
                       Beacon beacon,
                       String code,
                       Long userId,
                       String registrationKey,
                       CheckInAction checkType,
                       CheckInItem.ServerCheckInType serverCheckInType,
                       List<AccountItem> accountList,
                       String scannedId){
        super(taskName);
        this.checkInItem = checkInItem;
        this.location = location;
        this.userId = userId;
        this.registrationKey = registrationKey;
        this.code = code;
        this.checkType = checkType;
        this.beacon = beacon;
        this.accountList = accountList;
        this.serverCheckInType = serverCheckInType;
        this.scannedId = scannedId;
    }



    @Override
    public void postResult() {
        CheckInRequest result =  new CheckInRequest(receiver,getTaskName(), getType() , success,
                resultMessage,
                this.code,
                this.checkType,
                this.serverCheckInType,
                accountList,
                response,
                beacon,
                this.scannedId,
                this.errorCode);
        dispatcher.dispatch(result);
    }

    @Override
    public RequestType getType() {
        return RequestType.CheckUserInOut;
    }

    @Override
    protected void runTask() {

        // The process application is found through the check-in item's application id and supplies
        // the group used for the user and admin group lookups.
        RApplication app=AppDatabase.shared().applicationModel().getProcessApplicationByCheckInApplicationId(checkInItem.getApplicationId());
        ContactDao session = new ContactDao();
        String userName = session.getExtUserId( userId, app.getGroupId());

        // A non-null scannedId marks a scan-mode action. It skips the GPS and beacon checks and
        // leaves the stored item state unchanged.
        boolean isScanned = this.scannedId != null;
        boolean bSuppressGPS = false;
        // The application id is passed as a string by concatenating it with "". A missing feature
        // row keeps GPS suppression off.
        Feature suppressGPSFeature = AppDatabase.shared().featureModel().getNoGPSFeatureByApplicationId(""+checkInItem.getApplicationId());
        if(suppressGPSFeature != null)
            bSuppressGPS = suppressGPSFeature.isEnabled();
        // The GPS check comes before the beacon check, so an action missing both reports only the
        // location message. Both checks are skipped when a code is supplied or the action is
        // scanned. Whether GPS is needed also depends on whether a beacon is present and on the
        // suppression flag.
        if((this.code == null && this.checkType== CheckInAction.CheckIn && !isScanned
                && checkInItem.isGPSRequired(CheckInAction.CheckIn, beacon==null?false:true, bSuppressGPS) && location==null )
                ||(this.code == null && this.checkType== CheckInAction.CheckOut && !isScanned
                && checkInItem.isGPSRequired(CheckInAction.CheckOut, beacon==null?false:true, bSuppressGPS) && location==null )){
            resultMessage = getResourceString(R.string.checkin_gps_location_required);
            // Returning here happens before success is set to true, and no request is sent to the
            // service.
            return;
        } else if((this.code == null && this.checkType== CheckInAction.CheckIn && !isScanned && checkInItem.isBeaconRequired(CheckInAction.CheckIn) && beacon == null)
                ||(this.code == null && this.checkType== CheckInAction.CheckOut && !isScanned && checkInItem.isBeaconRequired(CheckInAction.CheckOut) && beacon == null)){
            resultMessage = getResourceString(R.string.checkin_beacon_required);
            return;
        }

        // success is set before the network call, and each failure branch below sets it back to
        // false.
        success =true;

            AppDatabase database = AppDatabase.shared();
            String extAdminGroupId = database.groupModel().getExtGroupId(app.getGroupId());
            try {
                String extraData = SignedUrlBuilder.buildTimedUrl(
                        checkInItem.getRegistrationId(),
                        checkInItem.is_flex_shift(),
                        app,
                        userName,
                        extAdminGroupId,
                        userId,
                        registrationKey);
                Map<String,String> attributes = new HashMap<>();
                // action_type is always sent; latitude, longitude and accuracy are added only when
                // a location exists.
                attributes.put("action_type",checkType.getValue());
                if(location != null){
                    attributes.put("latitude",""+location.getLatitude());
                    attributes.put("longitude",""+location.getLongitude());
                    attributes.put("strength",""+location.getAccuracy());
                }

                if(isScanned) {
                    attributes.put("mode", "scan");
                    attributes.put("scanned_id", scannedId);
                }
                if(this.code != null)
                    attributes.put("code",code);
                // Account ids are joined with commas, so accounts with ids 4, 7 and 9 give
                // "4,7,9"; a null or empty list sends no account_list.
                if(accountList != null && accountList.size()>0) {
                    String[] aIds = new String[accountList.size()];
                    for(int i=0;i<accountList.size();i++)
                        aIds[i] = ""+accountList.get(i).getAccountId();
                    attributes.put("account_list", TextUtils.join(",",aIds));
                }

                // beacon is sent as "Yes" or "No" on every request.
                if(beacon == null)
                    attributes.put("beacon","No");
                else
                    attributes.put("beacon","Yes");
                isBeaconRequired();
                QueryResult<ContactParser> r = DirectoryService.checkUserInRequest(extraData, attributes);
                // The key from the result becomes the message on both success and failure.
                resultMessage = r.getKey();
                if(r.isSuccess()){
                    // Scanned actions don't touch the local check-in item. Other actions set the
                    // checked-in/checked-out pair to match the action and save it.
                    if(!isScanned) {
                        if (checkType == CheckInAction.CheckIn) {
                            checkInItem.setIs_checked_in(true);
                            checkInItem.setIs_checked_out(false);
                            database.checkInItemModel().update(checkInItem);
                        } else {
                            checkInItem.setIs_checked_in(false);
                            checkInItem.setIs_checked_out(true);
                            database.checkInItemModel().update(checkInItem);
                        }
                    }
                } else {
                    // On a server failure, the related accounts from the reply replace the ones
                    // passed in, so the dispatched request carries the server's list.
                    response = r.getValue();
                    this.accountList = response.getRelatedAccounts();
                    success = false;
                }
            } catch (HashRequestException e) {
                success = false;
                errorCode = e.getErrorCode();
                // Code -116 is shown as the connection-check string resource; any other code shows
                // the exception's own message. The CheetahException branch below uses the same
                // mapping.
                if(errorCode == -116)
                    resultMessage = getResourceString(R.string.error_check_connection);
                else
                    resultMessage = e.getMessage();

            }catch (CheetahException e){
                success = false;
                errorCode = e.getErrorCode();
                if(errorCode == -116)
                    resultMessage = getResourceString(R.string.error_check_connection);
                else
                    resultMessage = e.getMessage();
            }
    }
    /**
     * True when the action is a check-in and the item requires a check-in beacon, or a check-out
     * and it requires a check-out beacon.
     */
    public boolean isBeaconRequired(){
        boolean isBeaconRequired = this.checkType==CheckInAction.CheckIn && checkInItem.isRequire_check_in_beacon();
        isBeaconRequired = isBeaconRequired || (this.checkType==CheckInAction.CheckOut && checkInItem.isRequire_check_out_beacon());
        return isBeaconRequired;
    }
}
