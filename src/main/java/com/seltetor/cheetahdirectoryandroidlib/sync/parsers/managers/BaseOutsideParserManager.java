package com.seltetor.cheetahdirectoryandroidlib.sync.parsers.managers;

import androidx.core.util.Pair;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import app.core.HttpMethod;
import app.network.OkHttpParserManager;
import app.network.OutsideConnector;
import app.parser.ParserConfig;

/**
 * Reads an application's lists from its own server (the viewer URL), signed with the hash the
 * config's HashParamsBuilder gives. Connection failures and unreadable answers are told apart.
 */
public abstract class BaseOutsideParserManager {

    /** The app's server could not be reached, or refused the request with a message. */
    public static class OutsideConnectionException extends Exception {
        public OutsideConnectionException(String message) {
            super(message);
        }
    }

    /** The answer could not be read. */
    public static class OutsideParsingException extends Exception {
        public OutsideParsingException(Throwable cause) {
            super(cause);
        }
    }

    protected final ParserConfig config;
    protected final RApplication application;
    protected final OutsideConnector connector = new OkHttpParserManager();

    protected BaseOutsideParserManager(ParserConfig config, RApplication application) {
        this.config = config;
        this.application = application;
    }

    /** Opens url signed with a fresh hash and timestamp. */
    protected InputStream openStream(String url, HttpMethod method)
            throws OutsideConnectionException, OutsideParsingException, HashRequestException {
        Pair<String, String> hashAndTimestamp = config.hashParams.build();
        return connector.openStream(url, config, hashAndTimestamp.first, hashAndTimestamp.second, method);
    }

    /** Reads url's answer (UTF-8 XML) through handler. */
    protected void parse(String url, DefaultHandler handler)
            throws OutsideConnectionException, OutsideParsingException, HashRequestException {
        InputStream in = openStream(url, HttpMethod.GET);
        try {
            InputSource source = new InputSource(in);
            source.setEncoding("UTF-8");
            SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
        } catch (Exception e) {
            throw new OutsideParsingException(e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // already read
            }
        }
    }
}
