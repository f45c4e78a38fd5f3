package com.dranoto.smartlife.sdk.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * MultipartWriter is used to write multipart request body.
 */
public final class MultipartWriter {
    private OutputStream out;
    private PrintWriter writer;
    private String boundary;
    private RequestParams params;
    private String charsetName;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * write a multipart request.
     *
     * @param urlConnection HTTP connection
     * @param params        request parameters
     * @throws IOException
     */
    public static void writeMultipart(HttpURLConnection urlConnection, RequestParams params) throws IOException {
        // Part order is fixed: all string fields, then all files, then the closing delimiter.
        MultipartWriter writer = new MultipartWriter(urlConnection, params);

        for (Map.Entry<String, String> entry : writer.params.stringParams.entrySet()) {
            writer.addFormField(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, File> entry : writer.params.fileParams.entrySet()) {
            writer.addFilePart(entry.getKey(), entry.getValue());
        }

        writer.finish();
    }

    /**
     * Construct a MultipartWriter with an HTTP connection and parameters.
     *
     * @param urlConnection HTTP connection
     * @param params        request parameters
     * @throws IOException
     */
    private MultipartWriter(HttpURLConnection urlConnection, RequestParams params) throws IOException {
        this.params = params;
        out = urlConnection.getOutputStream();
        // The boundary has the form "===<millis>===". It must not occur inside any field value or
        // file.
        boundary = "===" + System.currentTimeMillis() + "===";
        charsetName = params.charset.name();

        // A charset name this JVM doesn't list falls back to UTF-8. The field headers then name
        // UTF-8.
        if (!Charset.availableCharsets().keySet().contains(charsetName)) {
            charsetName = UTF8.name();
        }

        // set Header Content-Type
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        try {
            // Auto-flush only acts on println, printf and format, not append. That is why every
            // section flushes explicitly.
            writer = new PrintWriter(new OutputStreamWriter(out, charsetName), true);
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Adds a form field to the request.
     *
     * @param name  field name
     * @param value field value
     */
    private void addFormField(String name, String value) {
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append("\r\n");
        writer.append("Content-Type: text/plain; charset=").append(charsetName).append("\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    /**
     * Adds a upload file section to the request.
     *
     * @param fieldName  name attribute in file input tag
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    private void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"").append("\r\n");
        writer.append("Content-Type: ").append(contentType != null ? contentType : "application/octet-stream").append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // The writer buffers text, so it must be flushed before raw file bytes go to out.
        // Otherwise the part headers would land after the file content.
        writer.flush();

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(uploadFile);
            byte[] buffer = new byte[8192];
            int bytesRead;
            // A missing file or a read error fails the whole request rather than send a short part.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
        }
        // Raw bytes are flushed before the trailing CRLF is written, so the delimiter follows the
        // file data.
        out.flush();
        writer.append("\r\n");
        writer.flush();
    }

    private void finish() {
        // The closing delimiter is "--boundary--"; each part already ends with its CRLF. close()
        // also closes the connection's output stream, so nothing can be written afterwards.
        writer.flush();
        writer.append("--").append(boundary).append("--").append("\r\n");
        writer.close();
    }
}
