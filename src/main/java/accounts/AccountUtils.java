package accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;

/**
 * The one device account the sync adapter runs for. It carries no credentials (the directory
 * token travels in the sync extras); it is created on first use.
 */
public class AccountUtils {

    public static Account getSyncAccount(Context context) {
        String accountType = DCApplication.getInstance().getAccountType();
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(accountType);
        if (accounts.length > 0) {
            return accounts[0];
        }
        Account account = new Account(context.getString(R.string.app_name), accountType);
        if (!accountManager.addAccountExplicitly(account, null, null)) {
            return null;
        }
        return account;
    }
}
