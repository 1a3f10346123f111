/*
 * Builds a list of attribute type records from a SAX stream. Each element matching the root tag
 * starts a fresh record, and the text of each child element is trimmed and routed into a record
 * field by tag name. On close, a record is kept only if it has a non-negative id and a name. The
 * list is recreated at each document start, so results of an earlier parse are dropped.
 */
package api;

import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeType;

import app.core.AppUtils;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.SAXException;

class AttributeTypeParser extends BufferResetXmlHandler {
    private List<AttributeType> attributeTypes;
    private AttributeType currentAttributeType;

    public AttributeTypeParser() {
        super(ResponseTag.ATTRIBUTE_TYPE_TAG_NAME, false);
    }

    /**
     * Tag names match case-insensitively. Name and allowed values are HTML-unescaped, while
     * category is stored as received. Ids go through Long.parseLong, so non-numeric text throws
     * NumberFormatException to the caller.
     */
    private void setAttributeTypeField(AttributeType type, String fieldName, String value) {
        if (fieldName.equalsIgnoreCase("attributeTypeId")) {
            type.setAttributeTypeId(Long.parseLong(value));
        } else if (fieldName.equalsIgnoreCase("groupId")) {
            type.setGroupId(Long.parseLong(value));
        } else if (fieldName.equalsIgnoreCase("name")) {
            type.setName(AppUtils.unescapeHtml(value));
        } else if (fieldName.equalsIgnoreCase("allowedValues")) {
            type.setAllowedValues(AppUtils.unescapeHtml(value));
        } else if (fieldName.equalsIgnoreCase("category")) {
            type.setCategory(value);
        } else {
            Log.d("AcmeAttributeTypeXML", "Cannot recognize attribute type xml tag name [" + fieldName + "]");
        }
    }

    @Override
    protected boolean endItem(String tagName) {
        boolean result = true;
        if (tagName.equalsIgnoreCase(rootTag)) {
            // A record whose name is missing or whose id is below zero is discarded; for example,
            // id 0 with a name is kept, while id -1 is dropped.
            if(currentAttributeType != null
                    && currentAttributeType.getAttributeTypeId() > -1
                    && currentAttributeType.getName() != null
                    && attributeTypes != null)
                attributeTypes.add(currentAttributeType);
            currentAttributeType = null;
        } else if (currentAttributeType != null) {
            String stringValue = null;
            // Whitespace-only text counts as empty and leaves the field at its default.
            if (buffer.toString().trim().length() > 0) stringValue = buffer.toString().trim();
            if (stringValue != null) setAttributeTypeField(currentAttributeType, tagName, stringValue);
        } else result = false;
        // The buffer is cleared on every end tag so text from one element never runs into the
        // next.
        buffer.setLength(0);
        return result;
    }

    @Override
    protected boolean startItem(String localName) {
        if (localName.equalsIgnoreCase(rootTag)) {
            currentAttributeType = new AttributeType();
            return true;
        }
        // Nested tags are claimed only while a record is open.
        return currentAttributeType != null;
    }

    public List<AttributeType> getAttributeTypes() {
        return attributeTypes;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        attributeTypes = new LinkedList<>();
    }
}
