/*
 * Collects account entries and the checked-in and checked-out flags from a contact response.
 * startTag opens a new AccountItem on each account element and claims nested tags only while one
 * is open. endTag stores that account when it closes, reads the two flags from their own elements,
 * and routes other text to account fields by tag name. The accounts and flags last for the life of
 * the instance; ContactParser makes a new one at each document start.
 */
package api;

import android.util.Log;

import model.AccountItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

/**
 * Parser for related accounts and check-in state in xml responses
 */
class RelatedAccountsParser {
    /**
     * Created on the first closed account, so it stays null when a response has none.
     */
    private List<AccountItem> accounts;
    private boolean checkedIn = false;
    private boolean checkedOut = false;
    private AccountItem currentAccount = null;

    public RelatedAccountsParser() {
    }

    private void setAccountField(AccountItem account, String tagName, String stringValue) {
        if (tagName.equalsIgnoreCase("accountId")) {
            // Non-numeric id text throws NumberFormatException, which ContactParser catches and
            // logs.
            account.setAccountId(Long.parseLong(stringValue));
        } else if (tagName.equalsIgnoreCase("accountName")) {
            try {
                account.setAccountName(URLDecoder.decode(stringValue, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Used only if UTF-8 is reported unsupported, and then it turns just %20 into
                // spaces.
                account.setAccountName(stringValue.replace("%20", " "));
            }
        } else if (tagName.equalsIgnoreCase("accountRequired")) {
            // Only "yes" in any letter case gives true; "true" or "1" read as false.
            account.setAccountRequired("yes".equalsIgnoreCase(stringValue));
        } else {
            Log.d("RecruitsProcessor", "Cannot recognize contact xml tag name [" + tagName + "]");
        }
    }

    boolean endTag(String name, StringBuilder buffer) throws Exception {
        // The closing wrapper is claimed without changing any state.
        if (name.equals("relatedAccounts")) return true;
        else if (name.equals("account")) {
            if (currentAccount != null) {
                if(accounts == null) accounts = new LinkedList<>();
                accounts.add(currentAccount);
            }
            currentAccount = null;
            return true;
        } else if(name.equalsIgnoreCase("checkedIn")) {
            if(buffer.length() > 0) {
                // A flag stays false unless a non-empty element reads yes. The buffer is compared
                // untrimmed, so "YES" gives true but " yes" with a leading space gives false.
                checkedIn = "yes".equalsIgnoreCase(buffer.toString());
            }
            return true;
        } else if(name.equalsIgnoreCase("checkedOut")) {
            if(buffer.length() > 0) {
                checkedOut = "yes".equalsIgnoreCase(buffer.toString());
            }
            return true;
        } else if (currentAccount != null) {
            String stringValue = null;
            if (buffer.length() > 0) stringValue = buffer.toString();
            if (stringValue != null) {
                setAccountField(currentAccount, name, stringValue);
            }
            return true;
        }
        return false;
    }

    boolean startTag(String name) throws Exception {
        // The wrapper start matches case-insensitively, while its end and the account tags must
        // match exactly.
        if (name.equalsIgnoreCase("relatedAccounts")) return true;
        if (name.equals("account")) {
            currentAccount = new AccountItem();
            return true;
        }
        // Child tags are claimed only while an account is open.
        return currentAccount != null;
    }

    public List<AccountItem> getAccounts() {
        return accounts;
    }

    public boolean isCheckedIn() {
        return checkedIn;
    }

    public boolean isCheckedOut() {
        return checkedOut;
    }
}
