/*
 * Opens HTTP input streams for outside parser endpoints using OkHttp. buildUrl appends group,
 * user, timestamp and hash parameters to the endpoint, plus optional file-bucket and block
 * parameters. openStream builds a client with the config timeouts, sends a GET or an empty-body
 * POST, rejects unsuccessful statuses and maps errors to connection or parsing exceptions.
 * openSimpleStream uses a default client and only sends a GET. The caller receives the response
 * body stream and must close it to release the response.
 */
package app.network

import android.annotation.SuppressLint
import app.core.HttpMethod
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.sync.parsers.managers.BaseOutsideParserManager.OutsideConnectionException
import com.seltetor.cheetahdirectoryandroidlib.sync.parsers.managers.BaseOutsideParserManager.OutsideParsingException
import com.orhanobut.logger.Logger
import app.parser.ParserConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.TimeUnit

class OkHttpParserManager : OutsideConnector {

    /**
     * A new client is built per call. Both timeouts are read from the config as milliseconds.
     */
    private fun buildHttpClient(parserConfig: ParserConfig): OkHttpClient {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.connectTimeout(parserConfig.connectTimeout, TimeUnit.MILLISECONDS)
        clientBuilder.readTimeout(parserConfig.readTimeout, TimeUnit.MILLISECONDS)
        return clientBuilder.build()
    }

    @Throws(Exception::class)
    override fun close() {

    }

    @Throws(OutsideConnectionException::class, OutsideParsingException::class)
    override fun openStream(endpoint: String, config: ParserConfig, hash: String,
                            timestamp: String, method: HttpMethod): InputStream {
        try {
            val url = buildUrl(endpoint, config, hash, timestamp)

            val build: Request
            if (method == HttpMethod.POST) {
                // The POST body is empty because every parameter is already in the URL.
                build = Request.Builder().url(url).post("".toRequestBody()).build()
            } else {
                build = Request.Builder().url(url).build()
            }

            val okHttpClient = buildHttpClient(config)

            val response = okHttpClient.newCall(build).execute()
            if (!response.isSuccessful) {
                // The response is closed before throwing, because its body will not be handed to
                // any caller.
                response.close()
                throw OutsideConnectionException("HTTP " + response.code)
            }

            val body = response.body
            // The response stays open, and closing the returned stream is left to the caller.
            return body!!.byteStream()
        } catch (ex: OutsideConnectionException) {
            // MalformedURLException is a subclass of IOException, so its catch must come before
            // the IOException catch to be mapped to a parsing error.
            throw OutsideConnectionException(ex.message)
        } catch (ex: MalformedURLException) {
            throw OutsideParsingException(ex)
        } catch (ex: IOException) {
            throw OutsideConnectionException(ex.message)
        } catch (ex: Exception) {
            // Any other exception, such as a null body, becomes a parsing exception.
            throw OutsideParsingException(ex)
        }

    }

    @SuppressLint("DefaultLocale")
    @Throws(OutsideConnectionException::class, OutsideParsingException::class)
    override fun openSimpleStream(endpoint: String, config: ParserConfig, hash: String,
                                  timestamp: String): InputStream {
        try {
            val url = buildUrl(endpoint, config, hash, timestamp)
            Logger.d("Making request to URL: %s", url.toString())
            // blockUserId is only logged here; buildUrl has already added it to the URL.
            val parserConfigBlockId = config.extras
            if (parserConfigBlockId != null && parserConfigBlockId.containsKey(
                            "blockUserId")) {
                Logger.i("Blocking Member: %s", config.extras?.get("blockUserId"))
            }

            // A default client is used, so the config timeouts do not apply on this path.
            val client = OkHttpClient()

            val build = Request.Builder().url(url).build()

            val response = client.newCall(build).execute()

            val body = response.body
            return body!!.byteStream()
        } catch (ex: OutsideConnectionException) {
            // Only OutsideConnectionException passes through unchanged. Everything else, including
            // I/O errors, becomes a parsing exception here.
            throw ex
        } catch (ex: Exception) {
            throw OutsideParsingException(ex)
        }

    }

    @Throws(MalformedURLException::class)
    fun buildUrl(endpoint: String, config: ParserConfig, hash: String,
                 timestamp: String): URL {
        var endpoint = endpoint
        if (!endpoint.lowercase(DCApplication.locale).startsWith("http")) {
            endpoint = "http://$endpoint"
        }
        // Each parameter starts with "&" and is concatenated directly onto the endpoint. For
        // example, groupId 7, userId 3, timestamp "t" and hash "h" give
        // "&gid=7&uid=3&timestamp=t&hash=h".
        var parms = "&gid=" +
                config.groupId +
                "&uid=" +
                config.userId +
                "&timestamp=" +
                timestamp +
                "&hash=" +
                hash
        // The file-bucket parameter is added only when the config has a file-bucket item id.
        if (config.fileBucketItemId != null) {
            parms += "&filebucket_item_id=" + config.fileBucketItemId!!
        }
        val parserConfigMap = config.extras

        val blockId = parserConfigMap?.get("blockUserId")
        // The extras key blockUserId is sent as block_account_id, using the value's string form.
        // When the key is absent, nothing is appended.
        parms += if (blockId == null) {
            ""
        } else {
            "&block_account_id=" + blockId
        }
        return URL(endpoint + parms)
    }
}
