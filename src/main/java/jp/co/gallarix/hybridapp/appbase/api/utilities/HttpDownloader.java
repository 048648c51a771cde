/*
 * Downloads one URL into a file over HttpURLConnection and reports onStart, onProgress after each
 * chunk and onComplete with a ResultCode to an optional listener. The status code, content length
 * and response headers are saved in fields the listener can read. The instance's single-thread
 * executor also acts as the cancel flag: the read loop stops once it is shut down, and run shuts
 * it down at the end. Any result other than SUCCESS deletes the file.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class HttpDownloader implements Runnable {

    /**
     * Every callback runs on the thread that runs run(). onComplete is called at the end of each
     * run that reaches that point.
     */
    public interface Listener {

        void onStart(final HttpDownloader downloader);

        /**
         * contentLength is the value from getContentLength, which is -1 when the server sends no
         * length.
         */
        void onProgress(final HttpDownloader downloader, final long downloadedSize, final long contentLength);

        void onComplete(final HttpDownloader downloader, final ResultCode result);
    }

    /**
     * AUTH_ERROR comes from status 401, 403 or 407 and replaces whatever result the transfer
     * itself produced.
     */
    public enum ResultCode {
        SUCCESS, CANCELLED, AUTH_ERROR, IO_ERROR, TIMEOUT
    }

    public enum HttpMethod {
        GET, POST, PUT
    }

    public final URL url;
    public final Map requestHeaders;
    public final File file;
    /**
     * The 4096 bytes serve both as the read chunk and as the buffer size of both buffered streams.
     */
    public final byte[] buffer = new byte[4096];
    /**
     * Created per instance. Its shutdown state is polled between reads as the cancel signal.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public long contentLength;
    public int responseCode;
    /**
     * Stays null when the server returns no header map. Otherwise it maps each header name to one
     * value.
     */
    public HashMap responseHeaders;
    public Listener listener;

    /**
     * headers may be null. Its keys and values must be Strings, or the casts in run throw
     * ClassCastException.
     */
    public HttpDownloader(final URL url, final HashMap headers, final File file) {
        super();
        this.url = url;
        this.requestHeaders = headers;
        this.file = file;
    }

    @Override
    public final void run() {
        ResultCode result = ResultCode.SUCCESS;
        HttpURLConnection connection = null;
        InputStream httpInputStream = null;
        OutputStream fileOutputStream = null;
        try {
            final URLConnection httpConnection = this.url.openConnection();
            // A URL whose connection is not HTTP, such as a file URL, leaves connection null. The
            // run then ends as IO_ERROR without calling onStart.
            if(httpConnection instanceof HttpURLConnection) {

                connection = (HttpURLConnection) httpConnection;
            }
        } catch(final IOException e) {
            connection = null;
        }
        final ExecutorService executor = this.executor;
        if(connection != null) {
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // A server that stops answering for 10 seconds ends the download as TIMEOUT.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if(this.requestHeaders != null) {
                for(final Object header : this.requestHeaders.entrySet()) {
                    final Entry entry = (Entry) header;
                    connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }
            final byte[] buffer = this.buffer;
            final File file = this.file;
            long total = 0L;
            if(this.listener != null) {
                this.listener.onStart(this);
            }
            try {
                // getResponseCode sends the request, so connection failures from here on are
                // caught below.
                this.responseCode = connection.getResponseCode();
                this.contentLength = connection.getContentLength();
                connection.getContentType();
                final Map<String, List<String>> headerFields = connection.getHeaderFields();
                if(headerFields != null) {
                    this.responseHeaders = new HashMap<>();
                    final Iterator<Entry<String, List<String>>> iterator = headerFields.entrySet().iterator();
                    while(iterator.hasNext()) {
                        final Entry<String, List<String>> entry = iterator.next();
                        final String headerName = entry.getKey();
                        final List<String> headerValues = entry.getValue();
                        // HttpURLConnection stores the status line under a null key, and this
                        // check skips it.
                        if(headerName != null) {

                            // Only the last value of a repeated header is kept.
                            final Iterator<String> valuesIterator = headerValues.iterator();
                            while(valuesIterator.hasNext()) {
                                final String headerValue = valuesIterator.next();
                                this.responseHeaders.put(headerName, headerValue);
                            }
                        }
                    }
                }
                // On an error response the error body is written to the file instead.
                final InputStream errorInputStream = connection.getErrorStream();
                httpInputStream = errorInputStream == null ? new BufferedInputStream(connection.getInputStream(), buffer.length) : new BufferedInputStream(errorInputStream, buffer.length);
                fileOutputStream = new BufferedOutputStream(new FileOutputStream(file), buffer.length);
                while(true) {

                    // Shutting down the executor cancels the download.
                    if(executor.isShutdown()) {
                        result = ResultCode.CANCELLED;
                        break;
                    }

                    // read returns -1 at the end of the body, which ends the loop with the result
                    // still SUCCESS.
                    final int actual = httpInputStream.read(buffer);
                    if(actual < 0) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, actual);
                    total += actual;
                    if(this.listener != null) {
                        // totals grow by each chunk's size. For example, chunks of 4096, 4096 and
                        // 1808 bytes report 4096, 8192 and 10000.
                        this.listener.onProgress(this, total, this.contentLength);
                    }
                }
                fileOutputStream.flush();
            } catch(final SocketTimeoutException e) {
                result = ResultCode.TIMEOUT;
            } catch(final IOException e) {
                result = ResultCode.IO_ERROR;
            } finally {
                if(fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch(final IOException e) {
                        //Do nothing.
                    }
                }
                if(httpInputStream != null) {
                    try {
                        httpInputStream.close();
                    } catch(final IOException e) {
                        //Do nothing.
                    }
                }
            }
            // This is checked after the streams are closed, so the error body already written for
            // a 401 is then deleted as an auth failure.
            if(this.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                    || this.responseCode == HttpURLConnection.HTTP_FORBIDDEN
                    || this.responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
                result = ResultCode.AUTH_ERROR;
            }
            if(ResultCode.SUCCESS != result) {
                // A cancelled or failed download also deletes its partial file.
                file.delete();
            }
        } else {
            result = ResultCode.IO_ERROR;
        }
        if(this.listener != null) {
            this.listener.onComplete(this, result);
        }
        // After this the executor reads as shut down, so a second run on the same instance stops
        // at the first loop check as CANCELLED.
        if(!executor.isShutdown()) {
            executor.shutdown();
        }
    }
}
