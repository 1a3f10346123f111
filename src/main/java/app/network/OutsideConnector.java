/*
 * Opens input streams to JSON resources using a ParserConfig, optionally narrowed by a from-date
 * and an etag, and closes the connection afterwards. Failures come out as connection or parsing
 * exceptions.
 */
package app.network;

import com.seltetor.cheetahdirectoryandroidlib.sync.parsers.managers.BaseOutsideParserManager;

import java.io.InputStream;

import app.core.HttpMethod;
import app.parser.ParserConfig;

public interface OutsideConnector {
    InputStream openStream(String jsonFilePath, ParserConfig config, String fromDate,String etag, HttpMethod method) throws BaseOutsideParserManager.OutsideConnectionException, BaseOutsideParserManager.OutsideParsingException;
    void close() throws Exception;

    /**
     * Takes the same inputs as openStream but no HTTP method.
     */
    InputStream openSimpleStream(String jsonFilePath, ParserConfig config, String fromDate, String etag) throws BaseOutsideParserManager.OutsideConnectionException, BaseOutsideParserManager.OutsideParsingException;
}
