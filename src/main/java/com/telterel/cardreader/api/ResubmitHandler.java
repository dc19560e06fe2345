/*
 * Small HTTPS client for GET requests and gzip-capable POST requests. Each request carries an
 * access-token header, a user agent and caller-supplied extra headers. Each public call opens a
 * new connection through FullContactApiUtils, sets the method, timeouts and headers, writes the
 * body for POST only, and reads the whole reply into a string, rethrowing any exception as
 * FullContactException. The first POST body is compressed as a trial to decide whether to gzip,
 * and that choice is reused for every later POST on the same instance.
 */
package com.telterel.cardreader.api;

import com.telterel.api.libs.fullcontact4j.FullContactException;
import com.telterel.cardreader.utils.FullContactApiUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

public class ResubmitHandler {
    private String mAccessToken;
    private String mUserAgent = "";
    /**
     * Replaced wholesale by setCustomRequestProperties, which stores the caller's map itself, so
     * later changes the caller makes to that map appear in requests.
     */
    private HashMap<String, String> customRequestProperties = new HashMap<String, String>();
    /**
     * These two flags together cache the outcome of the one-time trial in shouldCompress.
     */
    private Boolean mShouldCompressTested = false;
    private Boolean mShouldCompress = true;

    public ResubmitHandler(String accessToken)
    {
        mAccessToken = accessToken;
    }

    public void setCustomRequestProperties(HashMap<String, String> requestProperties) throws NullPointerException
    {
        // Rejecting null keeps the header loop in addConnectionProperties from iterating a null
        // map.
        if(requestProperties == null)
        {
            throw new NullPointerException("requestProperties");
        }

        this.customRequestProperties = requestProperties;
    }

    public void setUserAgent(String userAgent)
    {
        this.mUserAgent = userAgent;
    }

    /**
     * 4xx and 5xx replies are returned as the body string rather than thrown, because readResponse
     * reads the error stream.
     */
    public String postWithGZip(String baseUrl, byte[] data) throws FullContactException
    {
        try
        {
            HttpsURLConnection conn = createHttpsConnectionForQuery(baseUrl);
            addConnectionProperties("application/json", conn, "POST");
            writeDataForConnection(data, conn);
            return readResponse(conn);
        }
        catch(Exception ex)
        {
            throw new FullContactException("Failed to execute Salesforce HTTP Request", ex);
        }
    }

    /**
     * Has the same error-body behavior as postWithGZip, and no request body is written.
     */
    public String getHTTPS (String baseUrl) throws Exception
    {
        try
        {
            HttpsURLConnection conn = createHttpsConnectionForQuery(baseUrl);
            addConnectionProperties("application/json", conn, "GET");
            return readResponse(conn);
        }
        catch(Exception ex)
        {
            throw new FullContactException("Failed to execute FullContact Card Reader HTTP Request", ex);
        }
    }

    private HttpsURLConnection createHttpsConnectionForQuery(String baseUrl) throws IOException, NoSuchAlgorithmException, KeyManagementException
    {
        // Create connection
        URL url = new URL(baseUrl);
        return FullContactApiUtils.getNewConnection(url);
    }

    private void addConnectionProperties(String contentType, HttpURLConnection c, String httpMethod) throws ProtocolException
    {
        c.setRequestMethod(httpMethod);
        c.setConnectTimeout(30 * 1000); // 30 seconds
        c.setReadTimeout(60 * 1000); // 60 seconds
        c.setRequestProperty("User-Agent", mUserAgent);
        c.setRequestProperty("X-FullContact-AccessToken", mAccessToken);

        // Custom headers are set after User-Agent and the access token, so a custom entry with
        // either name replaces that value. Content-Type is set last and always wins.
        for(Map.Entry<String,String> requestProperty : customRequestProperties.entrySet())
        {
            c.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
        }

        c.setRequestProperty("Content-Type", contentType);
    }

    private void writeDataForConnection(byte[] data, HttpsURLConnection c) throws IOException
    {
        // The body is built in memory first so that its exact byte length is known for
        // Content-Length.
        ByteArrayOutputStream streamData = new ByteArrayOutputStream();
        if(shouldCompress(data))
        {
            GZIPOutputStream wr = new GZIPOutputStream(streamData);
            wr.write(data);
            // finish writes the gzip trailer; without it the compressed body in streamData would
            // be incomplete.
            wr.finish();
            wr.flush();
            c.setRequestProperty("Content-Encoding", "gzip");
        }
        else
        {
            streamData.write(data, 0, data.length);
        }

        // This should be the real length of what will be streamed.
        c.setRequestProperty("Content-Length", Integer.toString(streamData.size()));
        // All headers are set before this point because HttpURLConnection rejects request property
        // changes once it is connected.
        c.setDoOutput(true);
        c.connect();

        // Send the request body
        OutputStream os = c.getOutputStream();

        streamData.writeTo(os);
        os.flush();
        os.close();
        streamData.close();
    }

    private String readResponse(HttpURLConnection c) throws IOException
    {
        // Get Response
        c.connect();
        // For a POST this runs after the body has been written. connect on a connection that is
        // already open has no effect.
        int code = c.getResponseCode();

        InputStream responseIS;

        // Error codes are read from getErrorStream because getInputStream throws for them. For
        // example, code 503 gives 503/100 = 5.
        if(code / 100 == 4 || code / 100 == 5)
        {
            responseIS = c.getErrorStream();
        }
        else
        {
            responseIS = c.getInputStream();
        }

        // available() only sizes the initial buffer; the loop below reads until the stream ends.
        ByteArrayOutputStream bufferOS = new ByteArrayOutputStream(responseIS.available());

        // read the response from the HTTP call.
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len;

        while ((len = responseIS.read(buffer, 0, buffer.length)) > 0)
        {
            bufferOS.write(buffer, 0, len);
        }
        responseIS.close();
        c.disconnect();

        byte[] respBytes = bufferOS.toByteArray();

        // Reads the response to a string.
        InputStream is = new ByteArrayInputStream(respBytes);
        // Decodes as UTF-8. Every line ending becomes "\n" and a trailing newline is always added,
        // e.g. "a\r\nb" gives "a\nb\n".
        InputStreamReader isr = new InputStreamReader(is, "UTF-8");
        BufferedReader reader = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null)
        {
            sb.append(line).append("\n");
        }

        reader.close();

        return sb.toString();
    }

    /**
     * The trial runs only on the first call. Later calls return the cached answer for any data, so
     * a failure on the first body disables gzip for the life of this handler.
     */
    private Boolean shouldCompress(byte[] data)
    {
        if(!mShouldCompressTested)
        {
            GZIPOutputStream contentTestStream = null;
            try
            {
                // The trial output is discarded; only whether compressing throws matters.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
                contentTestStream = new GZIPOutputStream(baos);

                contentTestStream.write(data);
                contentTestStream.finish();
                contentTestStream.flush();
            }
            catch (Exception ex)
            {
                // Compression is not possible; send the data uncompressed.
                mShouldCompress = false;
            }
            finally
            {
                try
                {
                    if (contentTestStream != null)
                    {
                        contentTestStream.close();
                    }
                }
                catch (Exception ignored)
                {
                }
                // Set in finally so that a failed trial is not repeated either.
                mShouldCompressTested = true;
            }
        }

        return mShouldCompress;
    }
}
