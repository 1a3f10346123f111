package model;

/**
 * An account related to the signed-in contact that can be checked in with it. Travels as JSON in
 * a Bundle; isChecked is the user's tick in the account list.
 */
public class AccountItem {
    private long accountId;
    private String accountName;
    private boolean accountRequired;
    private boolean checked;

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public boolean isAccountRequired() {
        return accountRequired;
    }

    public void setAccountRequired(boolean accountRequired) {
        this.accountRequired = accountRequired;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
