/*
 * Sends one blocking HTTP request per call with HttpURLConnection and reports the result to a
 * ResponseCallback. execute sets up the connection from the timeouts, the redirect flag and the
 * stored headers, writes a body chosen from the parameters and the raw bytes, then reads the
 * status. A 2xx status hands the response body to onSuccess, any other status gives onFailure, and
 * an I/O error while connecting or reading gives onError. The connection is disconnected in the
 * finally block.
 */
package com.dranoto.smartlife.sdk.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * base HTTP client.
 */
abstract class BaseHttpClient {
    private final Map<String, String> headers;
    private int connectTimeout = 20000;
    private int readTimeout = 20000;
    private boolean followRedirects = true;

    BaseHttpClient() {
        // thread safe map
        headers = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    }

    public void execute(String url, byte[] body, ResponseCallback callback) {
        // The method is fixed to POST, so the body section below always runs.
        HttpMethod requestMethod = HttpMethod.POST;
        String requestUrl = url;

        // Http Connection
        HttpURLConnection connection = null;

        // Http request parameters
        RequestParams params = new RequestParams();

        // methods without a request body: append parameters to url
        if (requestMethod != HttpMethod.POST && requestMethod != HttpMethod.PUT
                && params.stringParams.size() + params.fileParams.size() > 0) {
            requestUrl += "?" + params.encode();
        }

        // build connection
        try {
            URL requestURL = new URL(requestUrl);
            // openConnection does not connect yet; every setting below must be made before the
            // body is written or the response code read, since either starts the request.
            connection = (HttpURLConnection) requestURL.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(followRedirects);

            // set http method
            connection.setRequestMethod(requestMethod.toString());

            // set inputstream
            connection.setDoInput(true);

            // set extra headers
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Stored headers go first, so the Content-Type and Content-Length set below
                // replace any of the same name.
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // set request body
            if (requestMethod == HttpMethod.POST || requestMethod == HttpMethod.PUT) {
                connection.setDoOutput(true);
                // Any file parameter switches to multipart; otherwise a non-null body is sent as
                // raw octets. With neither, a URL-encoded form of the string parameters is sent,
                // which is empty when there are none.
                boolean isMultipart = params.fileParams.size() > 0;
                if (isMultipart) {
                    // Chunked mode because the multipart length is not known in advance; the
                    // writer sets its own multipart Content-Type.
                    connection.setChunkedStreamingMode(32768);
                    MultipartWriter.writeMultipart(connection, params);
                } else if (body != null) {
                    // octet stream with post body
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    connection.setRequestProperty("Content-Length", Long.toString(body.length));
                    // Fixed-length mode streams the body without buffering it; the count must
                    // equal the bytes written, here body.length.
                    connection.setFixedLengthStreamingMode(body.length);
                    try {
                        OutputStream out = connection.getOutputStream();
                        out.write(body);
                    } catch (Exception e) {
                        // A failed write is only logged, and the code still goes on to read the
                        // response code.
                        e.printStackTrace();
                    }
                } else {
                    // url-encoded form body
                    final byte[] contentBytes = params.encode().getBytes();
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + params.charset.name());
                    connection.setRequestProperty("Content-Length", Long.toString(contentBytes.length));
                    connection.setFixedLengthStreamingMode(contentBytes.length);
                    try {
                        OutputStream out = connection.getOutputStream();
                        out.write(contentBytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // execute url connection
            try {
                int code = connection.getResponseCode();
                connection.getContentLength();
                connection.getHeaderFields();

                if (code >= 200 && code < 300) {
                    callback.onSuccess(ResponseCallback.readAll(connection.getInputStream()));
                } else {
                    // The error body is read and thrown away, and onFailure gets neither status
                    // nor body; readAll returns an empty array when there is no error stream.
                    ResponseCallback.readAll(connection.getErrorStream());
                    callback.onFailure();
                }
            } catch (IOException e) {
                // Covers failures while reading the status or the body, apart from the outer catch
                // for URL and connection setup errors such as a malformed URL.
                callback.onError();
            }

        } catch (IOException e) {
            callback.onError();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
