package com.seltetor.cheetahdirectoryandroidlib.sync.parsers.managers;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;

import java.util.List;

import app.parse.AppSubItemParser;
import app.parse.CheckInParser;
import app.parse.ContactField;
import app.parse.ContactFieldParser;
import app.parse.ListXmlHandler;
import app.parser.ParserConfig;

/**
 * Fetches an application's item list (viewer XML) and parses it with the handler for the item
 * class: check-in items, feed/calendar sub-items or contact fields.
 */
public class ListParserManager extends BaseOutsideParserManager {

    public ListParserManager(ParserConfig config, RApplication application) {
        super(config, application);
    }

    /**
     * @return the items of the list
     * @throws OutsideConnectionException when the server cannot be reached or its answer carries a
     *                                    message (the exception's message)
     * @throws OutsideParsingException    when the answer cannot be read
     */
    public <T> List<T> fetchList(String url, Class<T> itemClass)
            throws OutsideConnectionException, OutsideParsingException, HashRequestException {
        ListXmlHandler<T> handler = handlerFor(itemClass);
        handler.setListener(config);
        handler.setSink(application.getApplicationType());

        parse(url, handler);
        if (handler.isError()) {
            throw new OutsideConnectionException(handler.getMessage());
        }
        return handler.getItems();
    }

    @SuppressWarnings("unchecked")
    protected <T> ListXmlHandler<T> handlerFor(Class<T> itemClass) {
        if (itemClass == CheckInItem.class) return (ListXmlHandler<T>) new CheckInParser();
        if (itemClass == AppSubItem.class) return (ListXmlHandler<T>) new AppSubItemParser();
        if (itemClass == ContactField.class) return (ListXmlHandler<T>) new ContactFieldParser();
        throw new IllegalArgumentException("No list parser for " + itemClass.getName());
    }
}
