/*
 * Parses a contact response by letting a RelatedAccountsParser claim account and check-in tags
 * first, handing every other tag to the inherited value handling. A new RelatedAccountsParser is
 * made at each document start, so getRelatedAccounts, isCheckedIn and isCheckedOut report on the
 * last parsed document.
 */
package api;

import android.util.Log;

import model.AccountItem;

import java.util.List;

import org.xml.sax.SAXException;

public class ContactParser extends ResponseValuesHandler {
    private RelatedAccountsParser relatedAccountsParser;

    public ContactParser(ResponseTag responseTag) {
        super(responseTag);
    }

    @Override
    protected boolean endItem(String localName) {
        try {
            // The related-accounts parser reads the buffer before the inherited handler does, so
            // text of a tag it claims is not passed on.
            if (!relatedAccountsParser.endTag(localName, buffer)) return super.endItem(localName);
            return true;
        } catch (Exception e) {
            Log.e("Contact Parser", e.getMessage(), e);
            buffer.setLength(0);
            return false;
        }
    }

    @Override
    protected boolean endValue(String tagName) {
        boolean result = super.endValue(tagName);
        if (result) buffer.setLength(0);
        return result;
    }

    @Override
    protected boolean startItem(String localName) {
        boolean result = false;
        try {
            // The inherited startItem result is not used: this returns true whenever no exception
            // occurs.
            if (!relatedAccountsParser.startTag(localName)) super.startItem(localName);
            result = true;
        } catch (Exception e) {
            Log.e("Contact Parser", e.getMessage(), e);
            result = false;
        }
        // Clearing on every start tag keeps text that precedes a nested element out of that
        // element's value.
        buffer.setLength(0);
        return result;
    }

    public List<AccountItem> getRelatedAccounts() {
        return relatedAccountsParser.getAccounts();
    }

    public boolean isCheckedIn() {
        return relatedAccountsParser.isCheckedIn();
    }

    public boolean isCheckedOut() {
        return relatedAccountsParser.isCheckedOut();
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        relatedAccountsParser = new RelatedAccountsParser();
    }
}
