/*
 * Collects Status objects from a status response. Each element named by rootTag opens a new
 * status, and its children set fields through applyAttribute. Its closing tag appends the finished
 * status to a list that startDocument recreates for every parse.
 */
package api;

import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Status;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.SAXException;

class StatusHandler extends BufferResetXmlHandler {

    private List<Status> statuses;
    private Status currentStatus;

    public StatusHandler() {
        super(ResponseTag.STATUS_TAG_NAME, false);
    }

    private void applyAttribute(Status status, String tagName, String value) {

        // Tag names are matched exactly and case-sensitively; numeric fields throw
        // NumberFormatException on non-numeric text.
        if (tagName.equals("groupstatusid")) {
            status.setStatusId(Long.parseLong(value));
        } else if (tagName.equals("groupid")) {
            status.setGroupId(Long.parseLong(value));
        } else if (tagName.equals("status")) {
            status.setName(value);
        } else if (tagName.equals("contactid")) {
            status.setContactId(Long.parseLong(value));
        } else {
            Log.d("CheetahStatusTypeXMLH", "Cannot recognize attribute type xml tag name ["
                    + tagName + "]");
        }
    }

    @Override
    protected boolean endItem(String localName) {
        boolean done = true;
        if (localName.equalsIgnoreCase(this.rootTag)) {
            // A status is kept only if its id is above -1 and the list exists, which holds once
            // startDocument has run.
            if (this.currentStatus != null && this.currentStatus.getStatusId() > -1 && this.statuses!=null) {
                this.statuses.add(this.currentStatus);
            }
            this.currentStatus = null;
        } else if (this.currentStatus !=null) {
            String value = null;
            // Text is trimmed, and whitespace-only text is ignored so padding between elements
            // sets no field.
            if (this.buffer.toString().trim().length() > 0) {
                value = this.buffer.toString().trim();
            }

            if (value != null) {
                this.applyAttribute(this.currentStatus, localName,value);
            }
        } else {
            done = false;
        }

        this.buffer.setLength(0);
        return done;
    }

    @Override
    protected boolean startItem(String localName) {
        if (localName.equalsIgnoreCase(this.rootTag)) {
            this.currentStatus = new Status();
            return true;
        } else {
            // Child tags are claimed only while a status is open.
            return this.currentStatus!=null;
        }
    }

    public List<Status> getStatuses() {
        return this.statuses;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // A fresh list on each parse keeps statuses from an earlier parse out of the new result.
        this.statuses = new LinkedList<>();
    }
}
