/*
 * Streams a group list into a GroupDataWriter instead of building items: each root tag opens a
 * fresh GroupXmlParser on the writer, every element inside it is passed to that parser, and
 * closing the root calls finishParsing and drops the parser.
 */
package api;

import app.sync.store.GroupDataWriter;

/**
 * Handler for the group list xml.<br>
 * 
 */
class GroupListXmlHandler extends BufferResetXmlHandler {

    private GroupDataWriter writer;

    /**
     * Null outside a root block, so elements before or between groups are ignored.
     */
    private GroupXmlParser parser = null;

    @Override
    protected boolean endItem(String localName) {
        boolean handled = false;
        if(localName.equalsIgnoreCase(rootTag)) {
            handled = parser.finishParsing();
            parser = null;
        } else if(parser != null)
            handled = parser.endElement(localName, buffer);

        buffer.setLength(0);
        return handled;
    }

    @Override
    protected boolean startItem(String localName) {
        if(localName.equalsIgnoreCase(rootTag)) {
            parser = new GroupXmlParser(writer, false);
            return true;
        }

        if(parser != null)
            return parser.startElement(localName);
        else
            return false;
    }

    public GroupListXmlHandler(GroupDataWriter writer) {
        super(ResponseTag.GROUP_LIST_TAG_NAME, false);
        this.writer = writer;
    }
}
