/*
 * Exposes download, upload and unzip as commands registered with the base executor, and turns the
 * workers' listener callbacks into progress callbacks, a final event or a numbered error for the
 * stored callback id. Each operation keeps one worker reference and one callback id in fields,
 * which the finish handlers clear. Progress reuses one map per operation, while finish events
 * build a fresh map. Error numbers are 1001 for I/O or unzip failure, 1002 timeout, 1003
 * cancelled, 1004 auth and 1005 any other result.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;

import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.ZipExtractorListener;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides download, upload and unzip APIs.
 * @see ApiExecutor
 */
public final class Utilities extends ApiExecutor implements HttpUploader.Listener,
        HttpDownloader.Listener, ZipExtractorListener {
	public String uploadCallbackId;
	public String downloadCallbackId;
	public String unzipCallbackId;
	
	/**
	 * Reused across callbacks: the start handlers clear it so keys from an earlier run don't
	 * linger, and progress calls only overwrite keys.
	 */
	public final HashMap uploadProgressArgs = new HashMap();
	public final HashMap downloadProgressArgs = new HashMap();
	public final HashMap unzipProgressArgs = new HashMap();
	
	public HttpUploader uploader;
	public HttpDownloader downloader;
	public ZipExtractor extractor;
	
	public File zipSource;
	public File zipDestination;
	
	public Utilities(final Context context) {
		super(context);
		// The index selects the operation performed by each command.
		registerObjectArgs("download", new UtilitiesAction(this, 0));
		registerNoArg("cancelDownload", new UtilitiesAction(this, 2));
		registerObjectArgs("upload", new UtilitiesAction(this, 1));
		registerNoArg("cancelUpload", new UtilitiesAction(this, 3));
		registerObjectArgs("unzip", new UtilitiesAction(this, 4));
		registerNoArg("cancelUnzip", new UtilitiesAction(this, 5));
	}
	
	/**
	 * Clears the field at once, so a new download can be stored before the old worker reports its
	 * finish.
	 */
	public final void stopDownload() {
		final HttpDownloader downloader = this.downloader;
		if (downloader != null) {
			final ExecutorService executor = downloader.executor;
			if (!executor.isShutdown())
				executor.shutdown();
			this.downloader = null;
		}
	}
	/**
	 * Shutting the executor down makes HttpUploader.run leave its copy loop and report CANCELLED;
	 * the pending file is deleted here as well, since run may not get to do it.
	 */
	public final void stopUpload() {
		if (uploader != null) {
			if (!uploader.executor.isShutdown())
				uploader.executor.shutdown();
			// Delete the file
			final File file = uploader.uploadFile;
			if (file != null) {
				file.delete();
				uploader.uploadFile = null;
			}
			uploader = null;
		}
	}
	/**
	 * Returns null when an option can't be read, when neither path nor data is given, or when path
	 * does not resolve to a regular file; path wins over data. The base64 flag only selects the
	 * encoding label, and data is never decoded here. For example {"data":"abc"} gives a 3-byte
	 * payload, no file and BINARY.
	 */
	public final HttpUploader.UploadFile parseUploadFile(JSONObject part) {
		String path = null;
		String data = null;
		String name = null;
		String filename = null;
		String contentType = null;
		boolean base64encoding = false;
		try {
			path = (String) JSONUtilities.getOptionalStringOption("path", part).getOrNull();
			data = (String) JSONUtilities.getOptionalStringOption("data", part).getOrNull();
			name = (String) JSONUtilities.getOptionalStringOption("name", part).getOrNull();
			filename = (String) JSONUtilities.getOptionalStringOption("filename", part).getOrNull();
			contentType = (String) JSONUtilities.getOptionalStringOption("contentType", part).getOrNull();
			base64encoding = (Boolean) JSONUtilities.getBooleanOrDefault(part, "base64", Boolean.FALSE).get();
		} catch (JSONException | NoSuchElementException ignore) {
			return null;
		}
		final HttpUploader.TransferEncoding enc;
		File file = null;
		byte[] payload = null;
		if (path != null) {
			final ContentsManager manager = ContentsManager.getInstance();
			file = manager.resolveFile(context, path, null);
			if (file == null || !file.isFile())
				return null;
		} else if (data != null) {
			// Encodes with the platform default charset.
			payload = data.getBytes();
		} else {
			return null;
		}
		if (base64encoding) {
			enc = HttpUploader.TransferEncoding.BASE64;
		} else {
			enc = HttpUploader.TransferEncoding.BINARY;
		}
		final HttpUploader.UploadFile uploadFile = new HttpUploader.UploadFile();
		uploadFile.file = file;
		uploadFile.data = payload;
		uploadFile.name = name;
		uploadFile.fileName = filename;
		uploadFile.contentType = contentType;
		uploadFile.encoding = enc;
		return uploadFile;
	}

	@Override
	public final void onUploadStart(final HttpUploader uploader) {
		final HashMap params = uploadProgressArgs;
		params.clear();
		params.put("destination", uploader.url.toString());
		params.put("current", 0);
		evaluateCallback("onUploadProgress", params);
	}
	
	@Override
	public final void onStart(final HttpDownloader downloader) {
		final HashMap params = downloadProgressArgs;
		params.clear();
		params.put("source", downloader.url.toString());
		params.put("current", 0);
		evaluateCallback("onDownloadProgress", params);
	}

	@Override
	public final void onUploadFinished(final HttpUploader uploader, final HttpUploader.ResultCode resultCode) {
		// A SUCCESS event carries destination and status, plus headers and body only when the
		// uploader filled them.
		switch (resultCode) {
			case SUCCESS:
				final HashMap params = new HashMap();
				params.put("destination", uploader.url.toString());
				params.put("httpStatus", uploader.responseCode);
				final HashMap headers = uploader.responseHeaders;
				if (headers != null)
					params.put("headers", headers);
				final String body = uploader.responseBody;
				if (body != null)
					params.put("response", body);
				dispatchEvent(uploadCallbackId, params);
				break;
			case CANCELLED:
				sendError(1003, uploadCallbackId);
				break;
			case AUTH_ERROR:
				sendError(1004, uploadCallbackId);
				break;
			case IO_ERROR:
				sendError(1001, uploadCallbackId);
				break;
			case TIMEOUT:
				sendError(1002, uploadCallbackId);
				break;
			default:
				sendError(1005, uploadCallbackId);
				break;
		}
		// Cleared after reporting, so a later finish can't reuse this callback id.
		this.uploader = null;
		uploadCallbackId = null;
	}
	@Override
	public final void onUploadProgress(final HttpUploader uploader, final long progress, final long length) {
		final String key = uploader.url.toString();
		final HashMap params = uploadProgressArgs;
		params.put("destination", key);
		params.put("current", progress);
		params.put("length", length);
		evaluateCallback("onUploadProgress", params);
	}
	
	@Override
	public final void onComplete(final HttpDownloader downloader, final HttpDownloader.ResultCode resultCode) {
		switch (resultCode) {
			case SUCCESS:
				final HashMap params = new HashMap();
				params.put("source", downloader.url.toString());
				params.put("httpStatus", downloader.responseCode);
				final File downloadedFile = downloader.file;
				// Assumes the downloader's file is set whenever the result is SUCCESS.
				params.put("length", downloadedFile.length());
				// resolveFile may return null, and then the event simply omits destination.
				File file = ContentsManager.getInstance().resolveFile(context, downloadedFile);
				if (file != null)
					params.put("destination", Uri.fromFile(file).toString());
				final HashMap headers = downloader.responseHeaders;
				if (headers != null)
					params.put("headers", headers);
				dispatchEvent(downloadCallbackId, params);
				break;
			case CANCELLED:
				sendError(1003, downloadCallbackId);
				break;
			case AUTH_ERROR:
				sendError(1004, downloadCallbackId);
				break;
			case IO_ERROR:
				sendError(1001, downloadCallbackId);
				break;
			case TIMEOUT:
				sendError(1002, downloadCallbackId);
				break;
			default:
				sendError(1005, downloadCallbackId);
				break;
		}
		this.downloader = null;
		downloadCallbackId = null;
	}
	
	@Override
	public final void onProgress(final HttpDownloader downloader, final long progress, final long length) {
		final String key = downloader.url.toString();
		final HashMap params = downloadProgressArgs;
		params.put("source", key);
		params.put("current", progress);
		params.put("length", length);
		evaluateCallback("onDownloadProgress", params);
	}
	
	@Override
	public final void onEntry() {
		unzipProgressArgs.clear();
	}
	@Override
	public final void onProgress(final File srcFile, final File destFile, final int bytes, final int total) {
		final ContentsManager manager = ContentsManager.getInstance();
		final HashMap params = unzipProgressArgs;
		File file = manager.resolveFile(context, srcFile);
		if (file != null)
			params.put("source", Uri.fromFile(file).toString());
		file = manager.resolveFile(context, destFile);
		if (file != null)
			params.put("destination", Uri.fromFile(file).toString());
		params.put("current", bytes);
		params.put("total", total);
		evaluateCallback("onUnzipProgress", params);
	}

	@Override
	public final void onFinish(final int status) {
		// Status 0 means success; any other status is reported as error 1001.
		if (status == 0) {
			final HashMap params = new HashMap();
			ContentsManager manager = ContentsManager.getInstance();
			File file = manager.resolveFile(context, zipSource);
			if (file != null)
				params.put("source", Uri.fromFile(file).toString());
			file = manager.resolveFile(context, zipDestination);
			if (file != null)
				params.put("destination", Uri.fromFile(file).toString());
			dispatchEvent(unzipCallbackId, params);
		} else {
			sendError(1001, unzipCallbackId);
		}
		extractor = null;
		unzipCallbackId = null;
		zipSource = null;
		zipDestination = null;
	}

	/**
	 * Returns null as soon as any value is not a String, for example the number 5, or cannot be
	 * read; an empty object gives an empty map.
	 */
	public static HashMap toStringMap(final JSONObject headers) {
		final HashMap map = new HashMap();
		for (Iterator i = headers.keys(); i.hasNext(); ) {
			final String key = (String) i.next();
			try {
				final Object value = headers.get(key);
				if (!(value instanceof String)) {
					return null;
				} else {
					map.put(key, value);
				}
			} catch (JSONException ignore) {
				return null;
			}
		}
		return map;
	}
	public static URL toHttpUrl(final String url) {
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				return uri.toURL();
			}
		} catch (MalformedURLException | URISyntaxException ignore) {}
		return null;
	}

	@Override
	public final void onCreate() {
		stopDownload();
		stopUpload();
		final ZipExtractor extractor = this.extractor;
		if (extractor != null)
			extractor.cancel();
	}
	
	@Override
	public final void onDestroy() {
		stopDownload();
		stopUpload();
		final ZipExtractor extractor = this.extractor;
		if (extractor != null)
			extractor.cancel();
	}
}
