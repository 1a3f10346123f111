/*
 * Collects text from SAX events into one shared buffer and turns it into typed items. startElement
 * first checks for a value or alternate tag, and only otherwise for the root tag that opens a new
 * item. endElement always runs endValue and then endItem for the same name. Inside an item, each
 * closing child tag hands its text to handleField, and the closing root tag appends the item to
 * results. A value tag's text sets the flag and an alternate tag's text becomes the message.
 * startDocument must run before any other callback, because it creates the buffer.
 */
package api;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseXmlHandler<T> extends DefaultHandler {
    protected List<T> results;
    protected T current;
    protected StringBuilder buffer;
    /**
     * startValue sets at most one of these two flags, and endValue clears both.
     */
    private boolean inValueTag = false;
    private boolean flag = false;
    private boolean inAltTag = false;
    /**
     * When false, startDocument never creates results, so getResults returns null.
     */
    private boolean collecting = true;
    private String message = null;

    protected String rootTag;
    public BaseXmlHandler(String rootTag) {
        this.rootTag = rootTag;
    }

    protected boolean endItem(String name) {
        if(current != null) {
            if(name.equalsIgnoreCase(rootTag)) {
                results.add(current);
                current = null;
            } else {
                // Child text is passed untrimmed and includes everything since the last clear, so
                // for "<item>\n <name>Bob</name>" handleField receives "\n Bob".
                handleField(name, buffer.toString());
            }
            // Clearing after every close inside an item means each child's text starts at the
            // previous close, not at its own start tag.
            buffer.setLength(0);
            return true;
        } else
            return false;
    }

    protected abstract T createItem();
    protected abstract void handleField(String name, String value);

    protected boolean endValue(String name) {
        if(inValueTag || inAltTag) {
            String res = buffer.toString();
            // Empty text leaves both the flag and the message as they were.
            if(res.length() > 0) {
                if (inValueTag) {
                    // Only the text true, in any case, sets the flag; any other non-empty text,
                    // such as yes or 1, clears it.
                    if (res.equalsIgnoreCase("true")) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else
                    message = res;
            }
            inValueTag = false;
            inAltTag = false;
            return true;
        } else
            return false;
    }

    protected abstract String getAltTag();

    protected abstract String getValueTag();

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        // Text may arrive in several chunks per element, so it is appended rather than assigned.
        buffer.append(ch, start, length);
    }

    protected boolean startItem(String localName) {
        if(localName.equalsIgnoreCase(rootTag)) {
            current = createItem();
            buffer.setLength(0);
            return true;
        } else
            return false;
    }

    protected boolean startValue(String localName) {
        String name = getValueTag();
        // The value tag is checked first, so if both tags share a name only inValueTag is set.
        if(name != null && localName.equalsIgnoreCase(name)) {
            inValueTag = true;
            buffer.setLength(0);
            return true;
        }
        name = getAltTag();
        if(name != null && localName.equalsIgnoreCase(name)) {
            inAltTag = true;
            buffer.setLength(0);
            return true;
        }
        return false;
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);
        // The result of endValue is ignored, so endItem also runs for a value or alternate tag
        // and, inside an item, passes its text to handleField.
        endValue(localName);
        // Names are lowercased here and in startElement, so handleField always sees lower-case tag
        // names.
        endItem(localName.toLowerCase());
    }

    public List<T> getResults() {
        return results;
    }

    public String getMessage() {
        return message;
    }

    public boolean getFlag() {
        return flag;
    }

    protected void setFlag(boolean value) {
        flag = value;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        if(collecting)
            results = new ArrayList<T>();
        // A new buffer per document drops any text left over from an earlier parse with the same
        // handler.
        buffer = new StringBuilder();
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);

        // A value or alternate tag never starts an item, even when its name matches rootTag.
        if(startValue(localName))
            return;

        startItem(localName.toLowerCase());
    }

    public BaseXmlHandler(String string, boolean collectItems) {
        rootTag = string;
        collecting = collectItems;
    }
}
