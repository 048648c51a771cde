/*
 * Sends the bytes of one file as an HTTP request body on a background thread and reports start,
 * per-chunk progress and one final ResultCode to a Listener. Callers set fields such as
 * uploadFile, boundary and listener before run executes. run opens the connection, streams the
 * file, then stores the status, headers and body in public fields. The executor's shutdown state
 * is the cancel signal: both copy loops check it between chunks, and run shuts it down itself at
 * the end.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds both the request settings and, once run returns, the response results read by the listener
 * in onUploadFinished.
 */
class HttpUploader implements Runnable {
	public final URL url;
	public final Map requestHeaders;
	public final HttpMethod method;
	public final ExecutorService executor;
	public final ArrayList<UploadFile> parts;
	/**
	 * One 4096-byte scratch buffer shared by the upload copy loop and the response read loop.
	 */
	public final byte[] buffer;
	/**
	 * Its bytes form the whole request body; run deletes an existing file after sending it and
	 * clears this field, and null means no body is sent before reading the response.
	 */
	public File uploadFile;
	public Listener listener;
	/**
	 * Used only in the Content-Type header; run never writes it into the body.
	 */
	public String boundary;
	/**
	 * Left at 0 when getResponseCode throws, so the auth check below then never matches.
	 */
	public int responseCode;
	public HashMap responseHeaders;
	public String responseBody;
	public enum HttpMethod {
		POST("POST"),
		PUT("PUT"),
		PATCH("PATCH");
		public final String value;
		HttpMethod(final String value) {
			this.value = value;
		}
	}
	public enum TransferEncoding {
		BINARY("binary"), BASE64("base64");
		public final String value;
		TransferEncoding(final String value) {
			this.value = value;
		}
	}
	public enum ResultCode {
		SUCCESS, CANCELLED, AUTH_ERROR, IO_ERROR, TIMEOUT;
	}
	public static class UploadFile {
		public String name;
		public File file;
		public byte[] data;
		public String fileName;
		public String contentType;
		public TransferEncoding encoding;
	}

	public interface Listener {
		void onUploadStart(final HttpUploader uploader);
		void onUploadFinished(final HttpUploader uploader, final ResultCode resultCode);
		void onUploadProgress(final HttpUploader uploader, final long progress, final long length);
	}

	public HttpUploader(final URL url, final HashMap requestHeaders,
	                    final ArrayList<UploadFile> parts) {
		this.buffer = new byte[4096];
		// Single-thread executor whose isShutdown flag doubles as the cancel flag read by run.
		this.executor = Executors.newSingleThreadExecutor();
		this.uploadFile = null;
		this.url = url;
		this.requestHeaders = requestHeaders;
		this.method = HttpMethod.POST;
		this.parts = parts;
	}
	/**
	 * Upload payload.
	 */
	@Override
	public final void run() {
		HttpURLConnection connection = null;
		// Check if the connection object is created.
		try {
			// A failed open, a non-HTTP URL or a rejected method leaves connection null, which
			// skips straight to reporting IO_ERROR.
			final URLConnection conn = this.url.openConnection();
			if (conn instanceof HttpURLConnection) {
				connection = (HttpURLConnection) conn;
				// Set the HTTP method.
				connection.setRequestMethod(this.method.value);
			}
		} catch (IOException ignore) {}
		// Default result, reused below as the fallback for any failure that is neither a timeout
		// nor a cancel.
		ResultCode resultCode = ResultCode.IO_ERROR;
		final ExecutorService executor = this.executor;
		if (connection != null) {
			connection.setUseCaches(false);
			connection.setDoInput(true);
			// A server that stops answering for 10 seconds ends the upload as TIMEOUT.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Specify boundary.
			final String contentType = String.format("multipart/form-data; boundary=%s", this.boundary);
			// Set before the caller's headers; setRequestProperty replaces earlier values, so a
			// Content-Type in requestHeaders wins.
			connection.setRequestProperty("Content-Type", contentType);
			// Set header fields.
			final Map headers = this.requestHeaders;
			if (headers != null) {
				// Every key and value is cast to String, so any other type throws
				// ClassCastException out of run.
				for (final Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
					connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
				}
			}
			Listener listener = this.listener;
			if (listener != null) {
				listener.onUploadStart(this);
			}
			ResultCode uploadResult = resultCode;
			// A set file that does not exist leaves uploadResult at IO_ERROR, so no response is
			// read.
			File file = this.uploadFile;
			if (file != null) {
				if (file.exists()) {
					// Specify the size of the payload and use fixed-length streaming mode.
					final long fileSize = file.length();
					connection.setDoOutput(true);
					// Fixed-length mode sends a Content-Length and streams the body instead of
					// buffering it all in memory.
					connection.setFixedLengthStreamingMode(fileSize);
					try (
							final InputStream inputStream = new FileInputStream(file);
							final OutputStream outputStream = connection.getOutputStream();
					) {
						long progress = 0;
						int count;
						// Preset so that leaving the loop because the executor was shut down
						// reports a cancel; only reaching end of file turns it into SUCCESS. A
						// 10000-byte file reads 4096, 4096 and 1808 bytes, giving progress 4096,
						// 8192, 10000, then -1.
						uploadResult = ResultCode.CANCELLED;
						while (!executor.isShutdown()) {
							if (-1 == (count = inputStream.read(this.buffer))) {
								uploadResult = ResultCode.SUCCESS;
								break;
							}
							outputStream.write(this.buffer, 0, count);
							progress += count;
							// Re-read each chunk so a listener swapped or cleared mid-upload takes
							// effect at once.
							listener = this.listener;
							if (listener != null) {
								listener.onUploadProgress(this, progress, fileSize);
							}
						}
						outputStream.flush();
					} catch (SocketTimeoutException ignore) {
						uploadResult = ResultCode.TIMEOUT;
					} catch (SecurityException | IOException ignore) {
						// A cancelled upload ends its body early, which closing the stream reports
						// as an error.
						uploadResult = executor.isShutdown() ? ResultCode.CANCELLED : resultCode;
					}
					// Runs on every outcome once the file existed, so the file never outlives the
					// attempt.
					file.delete();
					this.uploadFile = null;
				}
			} else {
				uploadResult = ResultCode.SUCCESS;
			}
			// The response is read only after the whole body was sent, or when there was no body.
			if (ResultCode.SUCCESS == uploadResult) {
				try {
					this.responseCode = connection.getResponseCode();
					connection.getContentLength();
					connection.getContentType();
					boolean success = false;
					InputStream responseStream = null;
					InputStream errorStream = null;
					try {
						// Non-null for an error status that has a body, so 4xx and 5xx text is
						// captured as responseBody too.
						errorStream = connection.getErrorStream();
						if (errorStream == null) {
							responseStream = connection.getInputStream();
						}
						try (
								final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						) {
							final Map<String, List<String>> headerFields = connection.getHeaderFields();
							if (headerFields != null) {
								this.responseHeaders = new HashMap();
								for (final Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
									// Exclude "Status" field
									final String key = entry.getKey();
									// The null key is the status line; a header with several
									// values keeps only its last one, because put overwrites.
									if (key != null) {
										for (final String value : entry.getValue()) {
											this.responseHeaders.put(key, value);
										}
									}
								}
							}
							int count;
							// Shutting down mid-read leaves success false and responseBody unset,
							// which reports CANCELLED.
							while (!executor.isShutdown()) {
								if (errorStream != null) {
									count = errorStream.read(this.buffer);
								} else {
									count = responseStream.read(this.buffer);
								}
								if (count < 0) {
									success = true;
									break;
								} else {
									outputStream.write(this.buffer, 0, count);
								}
							}
							if (success) {
								outputStream.flush();
								// Assume that the response is UTF8 encoded string.
								this.responseBody = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
							}
						}
					} finally {
						if (responseStream != null) {
							responseStream.close();
						}
						if (errorStream != null) {
							errorStream.close();
						}
					}
					if (success) {
						uploadResult = ResultCode.SUCCESS;
					} else {
						uploadResult = ResultCode.CANCELLED;
					}
				} catch (SocketTimeoutException ignore) {
					uploadResult = ResultCode.TIMEOUT;
				} catch (IOException ignore) {
					uploadResult = resultCode;
				}
				// A 401, 403 or 407 overrides SUCCESS, TIMEOUT or IO_ERROR, but never a cancel;
				// responseCode is set before the body is read, so a timeout on a 401 body still
				// becomes AUTH_ERROR.
				if (ResultCode.CANCELLED != uploadResult
						&& (this.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
						|| this.responseCode == HttpURLConnection.HTTP_FORBIDDEN
						|| this.responseCode == HttpURLConnection.HTTP_PROXY_AUTH)) {
					// Authentication is requested when a credential is not provided or is invalid.
					uploadResult = ResultCode.AUTH_ERROR;
				}
			}
			resultCode = uploadResult;
			// Releases the socket also when a cancelled or failed send skipped the response.
			connection.disconnect();
		}
		// Reached on every path, including when no connection could be made, so the listener hears
		// exactly one finish per run.
		listener = this.listener;
		if (listener != null) {
			listener.onUploadFinished(this, resultCode);
		}
		// Shutdown the executor service.
		if (!executor.isShutdown()) {
			// Marks the uploader as stopped for any code that checks isShutdown.
			executor.shutdown();
		}
	}
}
