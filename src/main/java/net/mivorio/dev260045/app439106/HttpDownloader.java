/*
 * Opens an HTTP connection with the given timeouts and headers, rejecting error statuses up front,
 * and streams the body into a file while a listener sees the running byte count and may stop it.
 * Callers open with openConnection, may check hasUnacceptableContentType, then pass the same
 * connection to downloadToFile, which always disconnects it.
 */
package net.mivorio.dev260045.app439106;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Opens HTTP connections and copies their body to a file.
 */
final class HttpDownloader {
    private HttpDownloader() {
    }

    /**
     * Follows a download: told the total size, then the bytes copied after each buffer, and asked
     * for the buffer size.
     */
    interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        int getBufferSize();
    }

    /**
     * Connects to uri and reads the response status; a status of 400 or more throws
     * FileNotFoundException with the status as its message, e.g. "404 Not Found".
     */
    static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
                                            int connectTimeout, int readTimeout) throws IOException {
        final URLConnection urlConnection = new URL(uri).openConnection();
        // A non-HTTP scheme such as file: opens a different connection type and is refused here.
        if(!(urlConnection instanceof HttpURLConnection)) {
            throw new MalformedURLException("Not an HTTP URL: " + uri);
        }
        final HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if(acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if(userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request; connecting and reading the status can throw on a
        // timeout.
        final int status = connection.getResponseCode();
        if(status >= 400) {
            final String message = status + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new FileNotFoundException(message);
        }
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of types.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        final String contentType = connection.getContentType();
        if(contentType == null) {
            return false;
        }
        // Keeps only the part before the first semicolon, e.g. "text/html; charset=UTF-8" becomes
        // "text/html", then compares it ignoring case.
        final String mimeType = contentType.split(";")[0].trim();
        for(String type : types) {
            if(type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to file, one full buffer at a time, reporting the bytes copied
     * after each. A download stopped by the listener or failed leaves no file behind.
     */
    static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // getContentLength gives -1 when the server sends no length, so the listener must accept
        // -1 as unknown.
        listener.setTotalBytes(connection.getContentLength());
        final byte[] buffer = new byte[listener.getBufferSize()];
        // Stays false on any exception or stop, so the finally block deletes the partial file; a
        // stop after the last buffer still counts as incomplete.
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            long progress = 0;
            boolean stopped = false;
            int count;
            while(!stopped && (count = fill(in, buffer)) > 0) {
                out.write(buffer, 0, count);
                progress += count;
                stopped = listener.onProgress(progress);
            }
            complete = !stopped;
        } finally {
            connection.disconnect();
            if(!complete) {
                file.delete();
            }
        }
    }

    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        int read;
        // Reads until the buffer is full or the stream ends, so every buffer passed to write is
        // full except the last. With a 4096-byte buffer and 10000 bytes, the counts are 4096,
        // 4096, 1808 and then 0, which ends the loop in downloadToFile.
        while(count < buffer.length && (read = in.read(buffer, count, buffer.length - count)) >= 0) {
            count += read;
        }
        return count;
    }
}
