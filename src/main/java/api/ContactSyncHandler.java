/*
 * Feeds the contact elements of a sync response to a ContactParser2, which writes them into a
 * ContactIncSynchronizer built for the given group and user contact id. The synchronizer lives as
 * long as the handler. At each document start, the tag parser is rebuilt around that same
 * synchronizer and the inherited results field is cleared.
 */
package api;

import android.util.Log;

import org.xml.sax.SAXException;

import app.directory.ContactIncSynchronizer;

class ContactSyncHandler extends ResponseValuesHandler {
    private ContactParser2 contactTagParser;
    private ContactBatchListener contactRecords;

    public ContactSyncHandler(long groupId, Long userContactId) {
        super(ResponseTag.CONTACT_TAG_NAME);
        contactRecords = new ContactIncSynchronizer(groupId, userContactId);
    }

    @Override
    protected boolean endItem(String localName) {
        boolean result = false;
        try {
            // Exceptions from the tag parser are logged and turned into false; the buffer is
            // cleared either way.
            result = contactTagParser.handleEndTag(localName, buffer);
        } catch (Exception e) {
            Log.e("Contact Parser", e.getMessage(), e);
        }
        buffer.setLength(0);
        return result;
    }

    @Override
    protected boolean endValue(String tagName) {
        boolean result = super.endValue(tagName);
        // The buffer is reset only when the inherited handler accepted the value; otherwise its
        // text is left for the next tag.
        if (result) buffer.setLength(0);
        return result;
    }

    @Override
    protected boolean startItem(String localName) {
        boolean result = false;
        try {
            result = contactTagParser.handleStartTag(localName);
        } catch (Exception e) {
            Log.e("Contact Parser", e.getMessage(), e);
        }
        return result;
    }

    public int getCount() {
        // Returns the synchronizer's flush threshold, not a count of contacts parsed.
        int result = contactRecords.getFlushThreshold();
        return result;
    }

    @Override
    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
        super.notationDecl(name, publicId, systemId);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        super.processingInstruction(target, data);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        results = null;
        // A new tag parser per document means tag state from an earlier parse is not carried over,
        // while records keep going to the same synchronizer.
        contactTagParser = new ContactParser2(contactRecords);
    }
}
