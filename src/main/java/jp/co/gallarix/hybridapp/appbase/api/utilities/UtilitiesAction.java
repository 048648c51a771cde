/*
 * Routes script API calls to a shared Utilities object so they can start or cancel an HTTP
 * download, a multipart HTTP upload or a zip extraction. The mode picks the operation. The
 * argument-taking invoke starts work: 0 downloads, 1 uploads, and any other value unzips. The
 * no-argument invoke cancels: 2 stops the download, 3 stops the upload, and any other value
 * cancels the extractor. Utilities holds all running state (downloader, uploader, extractor,
 * callback ids, zip paths), and each started task reports back through Utilities as its listener.
 * Failures are reported synchronously through sendError with codes 1, 1000 or 1001.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.UUID;

import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.Option;
import jp.co.gallarix.hybridapp.appbase.OptionFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both executor interfaces, so one instance, fixed to one mode, can serve either the
 * argument-taking call or the no-argument call.
 */
public final class UtilitiesAction implements ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod {

    /**
     * Both switches share this numbering. Values 0 and 1 only act in the argument-taking invoke,
     * and 2 and 3 only in the no-argument one. Any other value reaches the zip branch in both.
     */
    public final int mode;

    public final Utilities utilities;

    public UtilitiesAction(Utilities utilities, int mode) {
        this.mode = mode;
        this.utilities = utilities;
    }

    @Override
    public void invoke(String callbackId) {
        // Each cancel branch stops the task, then dispatches an event for this callback id; the id
        // of the task being stopped is not used here.
        switch (mode) {
            case 2 -> {
                utilities.stopDownload();
                utilities.dispatchEvent(callbackId);
            }
            case 3 -> {
                utilities.stopUpload();
                utilities.dispatchEvent(callbackId);
            }
            default -> {
                // Reads the field once, so the null check and cancel() act on the same extractor.
                // The field itself is left set here.
                ZipExtractor extractor = utilities.extractor;
                if (extractor != null) {
                    extractor.cancel();
                }
                utilities.dispatchEvent(callbackId);
            }
        }
    }

    @Override
    public void invoke(String callbackId, JSONObject args) {
        switch (mode) {
            case 0 -> {
                Context context = utilities.context;
                // Only one download may run at a time; a downloader still held by Utilities makes
                // the new request fail with 1000.
                if (utilities.downloader != null) {
                    utilities.sendError(1000, callbackId);
                } else {
                    String source;
                    String dest;
                    JSONObject headers;
                    try {
                        // Source is required: get() throws NoSuchElementException when it is
                        // absent, and the catch turns that into error 1. Destination and headers
                        // may be missing and then come back as null.
                        source = (String) JSONUtilities.getOptionalStringOption("source", args).get();
                        dest = (String) JSONUtilities.getOptionalStringOption("destination", args).getOrNull();
                        headers = (JSONObject) JSONUtilities.getObjectOption("headers", args).getOrNull();
                    } catch (JSONException | NoSuchElementException e) {
                        utilities.sendError(1, callbackId);
                        return;
                    }
                    // A null result from toHttpUrl means the source could not be used as a URL and
                    // is reported as error 1.
                    URL url = Utilities.toHttpUrl(source);
                    if (url == null) {
                        utilities.sendError(1, callbackId);
                    } else {
                        File file;
                        // A given destination is resolved through ContentsManager. Without one,
                        // createTempFile makes a unique name in the cache directory, such as
                        // api_download_ followed by random digits and .tmp.
                        if (dest != null) {
                            ContentsManager mgr = ContentsManager.getInstance();
                            file = mgr.resolveFile(context, dest, null);
                        } else {
                            File dir = context.getCacheDir();
                            try {
                                file = File.createTempFile("api_download_", ".tmp", dir);
                            } catch (IOException e) {
                                utilities.sendError(1001, callbackId);
                                return;
                            }
                        }
                        if (file == null) {
                            utilities.sendError(1, callbackId);
                        } else {
                            File dir = file.getParentFile();
                            if (dir == null) {
                                utilities.sendError(1, callbackId);
                            } else {
                                // The parent directory is created when missing. If mkdirs fails,
                                // no download starts and error 1001 is sent.
                                if (dir.exists() || dir.mkdirs()) {
                                    HashMap<String, String> map;
                                    if (headers != null) {
                                        // A null map means the headers object could not be turned
                                        // into string pairs, so the request is rejected before
                                        // anything starts.
                                        map = Utilities.toStringMap(headers);
                                        if (map == null) {
                                            utilities.sendError(1, callbackId);
                                            return;
                                        }
                                    } else {
                                        map = null;
                                    }
                                    HttpDownloader downloader = new HttpDownloader(url, map, file);
                                    // The downloader, callback id and listener are all stored
                                    // before execute(), so they are in place whenever the task
                                    // notifies Utilities.
                                    utilities.downloader = downloader;
                                    utilities.downloadCallbackId = callbackId;
                                    downloader.listener = utilities;
                                    downloader.executor.execute(downloader);
                                } else {
                                    utilities.sendError(1001, callbackId);
                                }
                            }
                        }
                    }
                }
            }
            case 1 -> {
                Object source;
                JSONArray sources;
                ArrayList<HttpUploader.UploadFile> files = new ArrayList<>();
                String destination;
                JSONObject headers;
                try {
                    // Source may be one object or an array of objects. Any array element that is
                    // not an object, or that parseUploadFile rejects, aborts the whole call before
                    // any upload starts.
                    source = args.opt("source");
                    if (source instanceof JSONObject) {
                        HttpUploader.UploadFile uploadFile = utilities.parseUploadFile((JSONObject) source);
                        if (uploadFile == null) {
                            utilities.sendError(1, callbackId);
                            return;
                        } else {
                            files.add(uploadFile);
                        }
                    } else if (source instanceof JSONArray) {
                        sources = (JSONArray) source;
                        int numberOfSources = sources.length();
                        for (int i = 0; i < numberOfSources; ++i) {
                            HttpUploader.UploadFile uploadFile = null;
                            source = sources.opt(i);
                            if (source instanceof JSONObject) {
                                uploadFile = utilities.parseUploadFile((JSONObject) source);
                            }
                            if (uploadFile == null) {
                                utilities.sendError(1, callbackId);
                                return;
                            }
                            files.add(uploadFile);
                        }
                    } else {
                        utilities.sendError(1, callbackId);
                        return;
                    }
                    // Destination is required, as with the download source. If headers is present
                    // but not an object, getJSONObject throws JSONException, which becomes error
                    // 1.
                    destination = (String) JSONUtilities.getOptionalStringOption("destination", args).get();
                    Option option = args.has("headers") ?
                            OptionFactory.ofNullable(args.getJSONObject("headers")) :
                            OptionFactory.ofNullable(null);
                    headers = (JSONObject) option.getOrNull();
                } catch (JSONException | NoSuchElementException e) {
                    utilities.sendError(1, callbackId);
                    return;
                }
                // An empty source array passes the loop without adding files, so it is caught
                // here.
                if (files.isEmpty()) {
                    utilities.sendError(1, callbackId);
                } else {
                    URL url = Utilities.toHttpUrl(destination);
                    if (url == null) {
                        utilities.sendError(1, callbackId);
                    } else {
                        HashMap<String, String> map;
                        if (headers != null) {
                            map = Utilities.toStringMap(headers);
                            if (map == null) {
                                utilities.sendError(1, callbackId);
                                return;
                            }
                        } else {
                            map = null;
                        }
                        HttpUploader uploader = new HttpUploader(url, map, files);
                        // The uploader is stored on Utilities before the body is built; the
                        // callback id and listener are only set after the body file is complete.
                        utilities.uploader = uploader;
                        Context context = utilities.context;
                        // A single copy buffer owned by the uploader is reused for every part.
                        byte[] buf = uploader.buffer;

                        String uuid = UUID.randomUUID().toString();
                        // The boundary is the random UUID with dashes removed, for example
                        // 123e4567-e89b-12d3-a456-426614174000 becomes
                        // 123e4567e89b12d3a456426614174000.
                        uploader.boundary = uuid.replace("-", "").toLowerCase();
                        // The multipart body is written to a temp file before the upload starts.
                        try {
                            uploader.uploadFile = File.createTempFile("api_upload_", ".tmp",
                                    context.getCacheDir());
                            try (FileOutputStream fileOut = new FileOutputStream(uploader.uploadFile)) {
                                for (HttpUploader.UploadFile part : uploader.parts) {
                                    HttpUploader.TransferEncoding enc = part.encoding;
                                    // Exactly one of fileIn and byteIn is non-null, and in points
                                    // at that one; null resources are skipped when closing. The
                                    // Base64 stream uses CRLF line breaks and NO_CLOSE, so closing
                                    // it at the end of each part flushes the final encoded bytes
                                    // and padding without closing fileOut.
                                    try (FileInputStream fileIn = part.file != null
                                                 ? new FileInputStream(part.file) : null;
                                         ByteArrayInputStream byteIn = fileIn == null
                                                 ? new ByteArrayInputStream(part.data) : null;
                                         InputStream in = fileIn != null ? fileIn : byteIn;
                                         Base64OutputStream out = HttpUploader.TransferEncoding.BASE64 == enc
                                                 ? new Base64OutputStream(fileOut, Base64.CRLF | Base64.NO_CLOSE)
                                                 : null) {
                                        // For a part named a with file b.png, the header is
                                        // --boundary CRLF, Content-Disposition: form-data;
                                        // name="a"; filename="b.png" CRLF, then an optional
                                        // Content-Type line, the Content-Transfer-Encoding line
                                        // and a blank line.
                                        StringBuilder header = new StringBuilder();
                                        header.append("--").append(uploader.boundary)
                                                .append("\r\n");
                                        header.append("Content-Disposition: form-data");
                                        if (part.name != null) {
                                            String s = "; name=\"" + part.name + "\"";
                                            header.append(s);
                                        }
                                        if (part.fileName != null) {
                                            String s = "; filename=\"" + part.fileName + "\"";
                                            header.append(s);
                                        }
                                        header.append("\r\n");
                                        if (part.contentType != null) {
                                            String s = "Content-Type: " + part.contentType + "\r\n";
                                            header.append(s);
                                        }
                                        String s = "Content-Transfer-Encoding: " + enc.value + "\r\n";
                                        header.append(s).append("\r\n");
                                        // getBytes() uses the platform default charset, which is
                                        // UTF-8 on Android.
                                        fileOut.write(header.toString().getBytes());
                                        int count;
                                        // read() returns -1 only at the end of input, so a
                                        // zero-length read just loops again. Base64 parts go
                                        // through the encoder, and all other parts are copied raw.
                                        while ((count = in.read(buf)) >= 0) {
                                            if (out != null) {
                                                out.write(buf, 0, count);
                                            } else {
                                                fileOut.write(buf, 0, count);
                                            }
                                        }
                                    }
                                    // Written after the resources are closed, so the Base64 tail
                                    // already sits before the CRLF that ends the part.
                                    fileOut.write("\r\n".getBytes());
                                }
                                // The closing delimiter ends with an extra two dashes after the
                                // boundary, which marks the end of the multipart body.
                                String foot = "--" + uploader.boundary + "--\r\n";
                                fileOut.write(foot.getBytes());
                                fileOut.flush();
                            }
                        } catch (IOException e) {
                            // On any write failure the partial body file is deleted and the field
                            // cleared, so no upload is started with a truncated body.
                            File uploadFile = uploader.uploadFile;
                            if (uploadFile != null) {
                                uploadFile.delete();
                                uploader.uploadFile = null;
                            }
                            utilities.sendError(1, callbackId);
                            return;
                        }

                        utilities.uploadCallbackId = callbackId;
                        uploader.listener = utilities;
                        // The upload runs on the uploader's executor and reads the body from the
                        // prepared temp file.
                        uploader.executor.execute(uploader);
                    }
                }
            }
            default -> {
                Context context = utilities.context;
                // Only one extraction may run at a time; an existing extractor makes the request
                // fail with 1000.
                if (utilities.extractor != null) {
                    utilities.sendError(1000, callbackId);
                } else {
                    String source;
                    String destination;
                    try {
                        // Both source and destination are required; a missing one throws
                        // NoSuchElementException, which becomes error 1.
                        source = (String) JSONUtilities.getOptionalStringOption("source", args).get();
                        destination = (String) JSONUtilities.getOptionalStringOption("destination", args).get();
                    } catch (JSONException | NoSuchElementException e) {
                        utilities.sendError(1, callbackId);
                        return;
                    }
                    // Both paths must resolve to files through ContentsManager, or error 1 is sent
                    // before any extractor is created.
                    File srcFile = ContentsManager.getInstance().resolveFile(context, source, null);
                    if (srcFile == null) {
                        utilities.sendError(1, callbackId);
                    } else {
                        File destFile = ContentsManager.getInstance().resolveFile(context, destination, null);
                        if (destFile == null) {
                            utilities.sendError(1, callbackId);
                        } else {
                            utilities.extractor = new ZipExtractor();
                            // The extractor refers to Utilities only weakly, so holding the
                            // listener does not keep Utilities reachable.
                            utilities.extractor.listener = new WeakReference<>(utilities);
                            if (!utilities.extractor.open(srcFile)) {
                                utilities.sendError(1001, callbackId);
                                // The field is cleared after a failed open, so the busy check
                                // above does not reject later unzip calls.
                                utilities.extractor = null;
                            } else {
                                // Callback id and paths are stored before extract() begins, so
                                // they are available whenever the extractor reports back.
                                utilities.unzipCallbackId = callbackId;
                                utilities.zipSource = srcFile;
                                utilities.zipDestination = destFile;
                                utilities.extractor.extract(destFile);
                            }
                        }
                    }
                }
            }
        }
    }
}
