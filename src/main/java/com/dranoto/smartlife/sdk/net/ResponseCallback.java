package com.dranoto.smartlife.sdk.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Callback for the result of an HTTP request.
 */
public abstract class ResponseCallback {
    /**
     * Buffer size in bytes
     */
    protected static int bufferSize = 8192;

    /**
     * Receives the full 2xx response body, which may be empty.
     */
    public abstract void onSuccess(byte[] body);

    public abstract void onFailure();

    public abstract void onError();

    /**
     * Reads an input stream fully. A null stream gives an empty array.
     *
     * @param is input stream to read
     * @return byte array of input stream
     * @throws IOException
     */
    static byte[] readAll(InputStream is) throws IOException {
        // getErrorStream may return null when there is no error body, so null yields an empty
        // array rather than an exception.
        if (is == null)
            return new byte[0];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        int read;
        // Copies bufferSize bytes at a time until end of stream. The stream itself is left open.
        while ((read = is.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, read);
        }
        baos.flush();
        baos.close();
        return baos.toByteArray();
    }
}
