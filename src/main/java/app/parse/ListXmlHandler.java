/*
 * Abstract SAX handler base for the list parsers: subclasses collect items of T and report a
 * status message and error flag, and may use the listener and sink set here.
 */
package app.parse;

import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

import app.types.ApplicationType;
import app.parser.ParserConfig;

public abstract class ListXmlHandler<T> extends DefaultHandler {

    protected ParserConfig listener;
    protected ApplicationType sink;

    public abstract List<T> getItems();
    public abstract String getMessage();
    public abstract boolean isError();
    public void setListener(ParserConfig listener) { this.listener = listener; }
    public void setSink(ApplicationType sink) {
        this.sink = sink;
    }
}
