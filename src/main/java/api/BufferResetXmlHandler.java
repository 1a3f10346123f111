/*
 * Empties the shared text buffer whenever endValue reports that a value or alternate tag was
 * closed and handled, so that text does not carry into the next element's text.
 */
package api;

public class BufferResetXmlHandler extends ResponseValuesHandler {
    public BufferResetXmlHandler(ResponseTag tag, boolean append) {
        super(tag, append);
    }

    @Override
    protected boolean endValue(String localName) {
        boolean endValue = super.endValue(localName);
        if(endValue)
            buffer.setLength(0);

        return endValue;
    }
}
