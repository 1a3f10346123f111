/*
 * Adapts the base XML handler to collect each response item as ContentValues, naming
 * responseMessage and validRequest as its alternate and value tags.
 */
package api;

import android.content.ContentValues;

public class ResponseValuesHandler extends BaseXmlHandler<ContentValues> {
    public ResponseValuesHandler(ResponseTag rootTag, boolean useBatch) {
        super(rootTag.getTagName(), useBatch);
    }

    public ResponseValuesHandler(ResponseTag rootTag) {
        super(rootTag.getTagName());
    }

    @Override
    protected void handleField(String localName, String stringValue) {
        // Each field is stored as a string under its element name; a repeated name overwrites the
        // earlier value.
        current.put(localName, stringValue);
    }

    @Override
    protected ContentValues createItem() {
        return new ContentValues();
    }

    @Override
    protected String getAltTag() {
        return "responseMessage";
    }

    @Override
    protected String getValueTag() {
        return "validRequest";
    }

}
