/*
 * Fetches an XML response over HTTP and parses it with a caller's SAX handler into a list. fetch
 * opens the stream, and if none came back it waits two seconds and tries once more. It then parses
 * the stream as UTF-8 and stores the handler's flag and message, which hasMore and getTag report
 * until the next fetch resets them. Failures surface as CheetahException: -116 when offline, -115
 * when no stream and no error came back, and mapped codes for host, SSL and timeout errors.
 */
package api;

import android.content.Context;

import androidx.core.util.Pair;

import app.core.AppUtils;
import app.core.HttpMethod;

import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class XmlRequest<T> extends BaseRequest {
    private boolean hasMore = false;
    private String cursor = null;
    private boolean retried = false;

    public XmlRequest(String requestUrl, Map<String, String> params, Context context)
    {
        super(requestUrl, params, context);
    }

    public String getTag() { return cursor; }
    public boolean hasMore() { return hasMore; }

    public List<T> fetchAll(BaseXmlHandler<T> handler) throws CheetahException {
        // POST is the default method.
        return fetch(handler, HttpMethod.POST);
    }


    public List<T> fetch(BaseXmlHandler<T> handler, HttpMethod method) throws CheetahException{
        Exception ex = null;
        InputStream contentStream = null;

        // Both are reset first, so a failed fetch does not report the previous fetch's cursor.
        hasMore = false;
        cursor = null;

        try {
            // The first attempt passes false to openStream and the retry passes true.
            Pair<Exception, InputStream> result = openStream(false, method);
            contentStream = result.second;

            if (contentStream == null)
            {
                try
                {
                    Thread.sleep(2000);
                }
                catch(InterruptedException e)
                {
                    // Interruption restores the thread's interrupt flag, and the retry then runs
                    // at once.
                    Thread.currentThread().interrupt();
                }


                result = openStream(true, method);
                contentStream = result.second;
            }


            if (contentStream == null)
            {
                // The CheetahExceptions thrown here are caught below and rethrown from the finally
                // block after cleanup, keeping their codes.
                if (!AppUtils.isNetworkAvailable())
                {
                    throw new CheetahException(-116, "Application is not online");
                }
                else
                if (result.first == null)
                {
                    throw new CheetahException(-115, "Cannot open http input stream");
                }
                throwMappedException(result.first);
                return null;
            }
            else
            {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // The handlers match localName, which a parser fills only when namespace-aware
                // (Android's is by default; a JVM's is not).
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();

                InputSource source = new InputSource(contentStream);
                source.setEncoding("UTF-8");

                sp.parse(source, handler);

                List<T> contactInfoList1 = handler.getResults();
                hasMore = handler.getFlag();
                cursor = handler.getMessage();

                // The stream is also closed again in finally, where any IOException is likewise
                // ignored.
                try
                {
                    contentStream.close();
                }
                catch(IOException e)
                {}
                // cleanup runs here on success and in the finally block on failure.
                cleanup();

                return contactInfoList1;
            }
        }
        catch (Exception e)
        {
            ex = e;
        }
        finally
        {
            if (contentStream != null)
            {
                try
                {
                    contentStream.close();
                }
                catch(IOException e)
                {}
            }

            if (ex != null)
            {
                cleanup();

                // The offline check wins over the caught exception, so even a parse error becomes
                // -116 when the device is offline.
                if (!AppUtils.isNetworkAvailable())
                {
                    throw new CheetahException(-116, "Application is not online");
                }
                throwMappedException(ex);
            }

        }

        return null;
    }



    /**
     * Maps exception types to codes. A CheetahException passes through unchanged;
     * UnknownHostException becomes -118, SSLProtocolException -119, SocketTimeoutException -120
     * and SSLHandshakeException -121. Anything else is wrapped with its own message.
     */
    private void throwMappedException(Exception ex) throws CheetahException
    {
        String msg = ex.getMessage();
        // The coded exceptions get an empty string instead of a null message, while the fallback
        // uses getMessage directly.
        msg = msg != null ? msg : "";

        if (ex instanceof CheetahException)
            throw (CheetahException)ex;
        else if (ex instanceof UnknownHostException)
        {
            throw new CheetahException(-118, msg);
        }
        else if (ex instanceof SSLProtocolException)
        {
            throw new CheetahException(-119, msg);
        }
        else if (ex instanceof SocketTimeoutException)
        {
        throw new CheetahException(-120, msg);
        }
        else if (ex instanceof SSLHandshakeException)
        {
            throw new CheetahException(-121, msg);
        }
        else
            throw new CheetahException(ex.getMessage(), ex);
    }

}
