/*
 * Streams a multipart/form-data body over one HttpURLConnection. The constructor opens the
 * connection, copies in the app's headers and opens the body stream. Each addFilePart call then
 * appends one part, and finish writes the closing boundary, reads the status and body, and
 * disconnects. All of them share the connection, the output stream and the boundary, so calls must
 * go: constructor, any number of addFilePart calls, then one finish.
 */
package de.calrorix.customer.backend.requests;

import android.content.Context;

import de.calrorix.customer.backend.Backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;

/**
 * A multipart/form-data POST of files to an upload URL of a merchant, sent with the app's
 * headers. Build it, add the files, then finish() sends it and returns the answer.
 */
public class FileUploadRequest {
    private static final String LINE_END = "\r\n";
    private static final String CHARSET = "UTF-8";

    /**
     * The part separator: the fixed prefix followed by the current time in milliseconds. The same
     * value goes into the Content-Type header and into every part delimiter.
     */
    private final String boundary = "----upload" + System.currentTimeMillis();
    private HttpURLConnection connection;
    private OutputStream out;

    public FileUploadRequest(Context ctx, String url, String merchantUUID) throws IOException {
        connection = (HttpURLConnection) new URL(Backend.buildImageUploadURL(url, merchantUUID)).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");

        HttpHeaders headers = Backend.buildHttpHeadersWithToken(ctx);
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) {
                connection.addRequestProperty(header.getKey(), value);
            }
        }
        // Set after the copied headers because setRequestProperty replaces any Content-Type that
        // came with them, so the announced boundary is always the one the body uses.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // Opening the body stream comes last: once the connection has started, request properties
        // can no longer be changed.
        out = connection.getOutputStream();
    }

    public void addFilePart(String name, File file) throws IOException {
        // Guessed from the file name alone; a name the guess does not recognise falls back to the
        // generic binary type.
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        write("--" + boundary + LINE_END);
        write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
        write("Content-Type: " + contentType + LINE_END);
        write(LINE_END);

        // Copies the file bytes unchanged in 8 KB chunks, and closes the file even when reading or
        // writing fails.
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        // Ends the part's data, so the next delimiter starts on its own line.
        write(LINE_END);
    }

    /**
     * Ends the body, sends the request and reads the answer, the error body included.
     */
    public ResponseFileUpload finish() throws IOException {
        write("--" + boundary + "--" + LINE_END);
        out.flush();
        out.close();

        try {
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // An error status makes getInputStream throw, so the error stream is read instead.
            // That stream can be null, which gives an empty response.
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            return new ResponseFileUpload(ok, in == null ? "" : readAll(in));
        } finally {
            connection.disconnect();
        }
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(CHARSET));
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            // Decodes the body as UTF-8 only once all bytes are in, so a multi-byte character
            // split across two reads stays intact.
            return body.toString(CHARSET);
        } finally {
            in.close();
        }
    }

    public static class ResponseFileUpload {
        private final boolean ok;
        private final String response;

        public ResponseFileUpload(boolean ok, String response) {
            this.ok = ok;
            this.response = response;
        }

        /**
         * True for a 2xx answer.
         */
        public boolean isOk() {
            return ok;
        }

        public String getResponse() {
            return response;
        }
    }
}
