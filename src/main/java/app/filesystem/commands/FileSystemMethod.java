/*
 * Runs one of seven file operations on request, picked by the operation field: list, make
 * directory, copy or move, remove, read, write, and storage totals for a named root. Each branch
 * reads its options from the JSON args and turns path fields into a File through
 * fileSystem.resolveFile. Each checked path then ends by calling fileSystem.dispatchEvent with a
 * result, or fileSystem.sendError with a numeric code, keyed by callbackId. Results are maps built
 * by fileSystem.describeFile, or lists of them when several files are involved. No state is kept
 * between calls beyond the two final fields.
 */
package app.filesystem.commands;

import android.os.StatFs;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.FileUtilities;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.filesystem.FileSystem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the file system calls that take an object argument; {@code operation} selects the call.
 * <p/>
 * Error codes sent: 1 invalid arguments, 1000 not found, 1002 operation failed,
 * 1003 not writable, 1004 read or write error.
 */
public final class FileSystemMethod implements ApiExecutor.ObjectArgsMethod {
    /**
     * Selects the branch in invoke: 0 list, 1 make directory, 2 copy or move, 3 remove, 4 read, 5
     * write; any other value, negatives included, gives the storage-totals branch.
     */
    public final int operation;
    /**
     * Supplies path resolution, file description and the delivery of results and error codes for
     * every branch.
     */
    public final FileSystem fileSystem;

    public FileSystemMethod(FileSystem fileSystem, int operation) {
        this.operation = operation;
        this.fileSystem = fileSystem;
    }

    @Override
    public final void invoke(String callbackId, JSONObject args) {
        FileSystem fileSystem = this.fileSystem;

        switch (operation) {
            case 0: { // list
                boolean recursive;
                try {
                    // The flag is false when absent; if reading it throws JSONException, error 1
                    // is sent before any path is resolved.
                    recursive = (boolean) JSONUtilities.getBooleanOrDefault(args, "recursive",
                            false).get();
                } catch (JSONException e) {
                    fileSystem.sendError(1, callbackId);
                    return;
                }

                // A null from resolveFile means the arguments could not name a path, so it is code
                // 1; a resolved path that does not exist gets the separate code 1000.
                File file = fileSystem.resolveFile(args);
                if (file == null) {
                    fileSystem.sendError(1, callbackId);
                    return;
                }
                if (!file.exists()) {
                    fileSystem.sendError(1000, callbackId);
                    return;
                }

                ArrayList<Object> list = new ArrayList<>();

                // A directory yields one map per child gathered by collectChildren, with the
                // recursive flag passed through; a plain file yields a one-element list, so
                // callers always receive a list.
                if (file.isDirectory()) {
                    ArrayList<File> files = new ArrayList<>();
                    FileUtilities.collectChildren(files, file, recursive);
                    int size = files.size();
                    File[] entries = new File[size];
                    files.toArray(entries);

                    for (int i = 0; i < size; i++) {
                        list.add(fileSystem.describeFile(entries[i]));
                    }
                } else {
                    list.add(fileSystem.describeFile(file));
                }

                fileSystem.dispatchEvent(callbackId, list);
                break;
            }

            case 1: { // mkdir
                boolean recursive;
                try {
                    recursive = (boolean) JSONUtilities.getBooleanOrDefault(args, "recursive",
                            false).get();
                } catch (JSONException e) {
                    fileSystem.sendError(1, callbackId);
                    return;
                }

                File dst = fileSystem.resolveFile(args);
                if (dst == null) {
                    fileSystem.sendError(1, callbackId);
                    return;
                }

                // A path that already exists, even as a regular file, counts as success and is
                // simply described.
                if (!dst.exists()) {
                    boolean result;
                    // mkdirs also creates missing parents, while mkdir returns false when the
                    // parent is missing, which ends in 1002.
                    if (recursive) {
                        result = dst.mkdirs();
                    } else {
                        result = dst.mkdir();
                    }

                    if (!result) {
                        fileSystem.sendError(1002, callbackId);
                        return;
                    }
                }

                fileSystem.dispatchEvent(callbackId, fileSystem.describeFile(dst));
                break;
            }

            case 2: { // copy or move
                JSONObject src, dst;
                boolean recursive, overwrite, removeSource;
                try {
                    // A NoSuchElementException from these lookups is handled like a JSONException,
                    // so a missing or malformed source or destination gives code 1.
                    src = (JSONObject) JSONUtilities.getObjectOption("source", args).get();
                    dst = (JSONObject) JSONUtilities.getObjectOption("destination", args).get();

                    recursive = (boolean) JSONUtilities.getBooleanOrDefault(args, "recursive",
                            false).get();
                    overwrite = (boolean) JSONUtilities.getBooleanOrDefault(args, "overwrite",
                            false).get();
                    removeSource = (boolean) JSONUtilities.getBooleanOrDefault(args, "removeSource",
                            false).get();
                } catch (JSONException | NoSuchElementException e) {
                    fileSystem.sendError(1, callbackId);
                    return;
                }

                File srcFile = fileSystem.resolveFile(src);
                File dstFile = fileSystem.resolveFile(dst);

                if (srcFile == null || dstFile == null) {
                    fileSystem.sendError(1, callbackId);
                    return;
                }

                // A directory cannot be copied onto an existing regular file; this is checked
                // before any copying starts.
                if (srcFile.isDirectory() && dstFile.isFile()) {
                    fileSystem.sendError(1, callbackId);
                    return;
                }

                // source is a single file
                if (srcFile.isFile()) {
                    // On success copyFile returns the file that was written, and that file is what
                    // gets described; a null return gives 1002. For a move the source is deleted
                    // only after the copy succeeds, and the result of delete is not checked.
                    File file = FileUtilities.copyFile(srcFile, dstFile, recursive, overwrite);
                    if (file != null) {
                        if (removeSource) {
                            srcFile.delete();
                        }
                        fileSystem.dispatchEvent(callbackId, fileSystem.describeFile(file));
                    } else {
                        fileSystem.sendError(1002, callbackId);
                    }
                    return;
                }

                // Any source that is not a regular file reaches this point, including a path that
                // does not exist, and the result of copyDirectory alone decides between success
                // and 1002.
                ArrayList<File> paths = new ArrayList<>();
                boolean success = FileUtilities.copyDirectory(paths, srcFile, dstFile, recursive, overwrite);
                // files is null exactly when copyDirectory reports failure; otherwise it is filled
                // from paths in the order copyDirectory added them.
                File[] files = success ? new File[paths.size()] : null;
                if (files != null) {
                    paths.toArray(files);
                } else {
                    fileSystem.sendError(1002, callbackId);
                    return;
                }

                ArrayList<Object> list = new ArrayList<>();
                for (File file : files) {
                    list.add(fileSystem.describeFile(file));
                }

                // The result list is already built by this point; the return value of deleteTree
                // is ignored, so a move still reports success if the source is not fully removed.
                if (removeSource) {
                    // delete source for move
                    FileUtilities.deleteTree(srcFile, false);
                }

                fileSystem.dispatchEvent(callbackId, list);
                break;
            }

            case 3: { // remove
                boolean recursive;

                try {
                    recursive = (boolean) JSONUtilities.getBooleanOrDefault(args, "recursive",
                            false).get();
                } catch (JSONException e) {
                    fileSystem.sendError(1, callbackId);
                    return;
                }

                File file = fileSystem.resolveFile(args);
                if (file == null) {
                    fileSystem.sendError(1, callbackId);
                    return;
                }

                // Checks run in this order: missing gives 1000; a regular file or a directory is
                // deleted; anything that exists but is neither gives 1002.
                if (!file.exists()) {
                    fileSystem.sendError(1000, callbackId);
                } else if (file.isFile()) {
                    if (file.delete()) {
                        // describeFile runs after the deletion, so it describes a path that no
                        // longer exists on disk.
                        fileSystem.dispatchEvent(callbackId, fileSystem.describeFile(file));
                    } else {
                        fileSystem.sendError(1002, callbackId);
                    }
                } else if (file.isDirectory()) {
                    // Without recursive, File.delete returns false on a non-empty directory, which
                    // gives 1002.
                    if (recursive) {
                        ArrayList<Object> list = new ArrayList<>();
                        // A null result from deleteTree gives an empty list rather than an
                        // error.
                        File[] files = FileUtilities.deleteTree(file, true);
                        if (files != null) {
                            for (File f : files) {
                                list.add(fileSystem.describeFile(f));
                            }
                        }
                        fileSystem.dispatchEvent(callbackId, list);
                    } else {
                        if (file.delete()) {
                            fileSystem.dispatchEvent(callbackId, fileSystem.describeFile(file));
                        } else {
                            fileSystem.sendError(1002, callbackId);
                        }
                    }
                } else {
                    fileSystem.sendError(1002, callbackId);
                }
                break;
            }

            case 4: { // read text file
                boolean base64;
                try {
                    base64 = (boolean) JSONUtilities.getBooleanOrDefault(args, "base64", false).get();
                } catch (JSONException e) {
                    fileSystem.sendError(1, callbackId);
                    return;
                }

                File file = fileSystem.resolveFile(args);
                if (file == null) {
                    fileSystem.sendError(1, callbackId);
                } else if (!file.exists() || !file.isFile()) {
                    fileSystem.sendError(1000, callbackId);
                } else {
                    String text;
                    try {
                        FileInputStream is = new FileInputStream(file);
                        // The buffer is sized by available() and filled by one read call.
                        int size = is.available();
                        byte[] buffer = new byte[size];
                        is.read(buffer);
                        is.close();

                        // Base64.DEFAULT inserts line breaks in long output; without base64 the
                        // bytes are decoded with the platform default charset.
                        text = base64 ? Base64.encodeToString(buffer, Base64.DEFAULT)
                                : new String(buffer);

                        // The reply is the usual file description with an added "text" entry.
                        HashMap<String, Object> map = fileSystem.describeFile(file);
                        map.put("text", text);
                        fileSystem.dispatchEvent(callbackId, map);
                    } catch (IOException e) {
                        fileSystem.sendError(1004, callbackId);
                    }
                }
                break;
            }

            case 5: { // write text file
                String text;
                boolean base64, append;
                try {
                    // Any of the three lookups failing gives code 1 before the file is touched.
                    text = (String) JSONUtilities.getOptionalStringOption("text", args).get();
                    base64 = (boolean) JSONUtilities.getBooleanOrDefault(args, "base64",
                            false).get();
                    append = (boolean) JSONUtilities.getBooleanOrDefault(args, "append",
                            false).get();
                } catch (JSONException | NoSuchElementException e) {
                    fileSystem.sendError(1, callbackId);
                    return;
                }

                File file = fileSystem.resolveFile(args);
                if (file == null) {
                    fileSystem.sendError(1, callbackId);
                    return;
                }

                // An existing target must be a regular file (else 1002) and writable (else 1003);
                // a missing one is created first, and an IOException there, such as a missing
                // parent directory, gives 1004.
                if (file.exists()) {
                    if (!file.isFile()) {
                        fileSystem.sendError(1002, callbackId);
                        return;
                    }

                    if (!file.canWrite()) {
                        fileSystem.sendError(1003, callbackId);
                        return;
                    }
                } else {
                    try {
                        file.createNewFile();
                    } catch (SecurityException e) {
                        fileSystem.sendError(1003, callbackId);
                        return;
                    } catch (IOException e) {
                        fileSystem.sendError(1004, callbackId);
                        return;
                    }
                }

                byte[] buffer;
                // Android Base64.decode throws IllegalArgumentException on malformed input, which
                // gives code 1; a file created just above stays on disk, empty.
                if (base64) {
                    try {
                        buffer = Base64.decode(text, Base64.DEFAULT);
                    } catch (IllegalArgumentException e) {
                        fileSystem.sendError(1, callbackId);
                        return;
                    }
                } else {
                    // The platform default charset is used here, as in the read branch, so text
                    // written and read back with base64 off goes through the same charset.
                    buffer = text.getBytes();
                }

                // With append true the bytes go after the existing content, otherwise the file is
                // truncated first; try-with-resources closes the stream on both paths.
                try (FileOutputStream os = new FileOutputStream(file, append)) {
                    os.write(buffer);
                    os.flush();
                } catch (IOException e) {
                    fileSystem.sendError(1004, callbackId);
                    return;
                }

                fileSystem.dispatchEvent(callbackId, fileSystem.describeFile(file));
                break;
            }

            default: { // storage metadata of a root directory
                String rootName;
                try {
                    // Only "contents", "cache", "files" and "external-cache" are accepted; any
                    // other value, or null, leaves root null and gives code 1.
                    rootName = (String) JSONUtilities.getOptionalStringOption("root", args).get();
                } catch (JSONException | NoSuchElementException e) {
                    fileSystem.sendError(1, callbackId);
                    break;
                }

                ContentsManager.LocalDirectoryRoot root = null;
                if (rootName != null) {
                    switch (rootName) {
                        case "contents":
                            root = ContentsManager.LocalDirectoryRoot.CONTENTS;
                            break;

                        case "cache":
                            root = ContentsManager.LocalDirectoryRoot.CACHE;
                            break;

                        case "files":
                            root = ContentsManager.LocalDirectoryRoot.FILES;
                            break;

                        case "external-cache":
                            root = ContentsManager.LocalDirectoryRoot.EXTERNAL_CACHE;
                            break;
                    }
                }

                if (root == null) {
                    fileSystem.sendError(1, callbackId);
                    return;
                }

                // The root directory itself ("/" under the chosen root) is resolved through the
                // ContentsManager singleton, using the context held by fileSystem.
                File file = ContentsManager.getInstance().resolveFile(fileSystem.context, "/", root);
                if (file == null) {
                    fileSystem.sendError(1002, callbackId);
                    return;
                }

                try {
                    // StatFs throws IllegalArgumentException for a path it cannot stat, which is
                    // reported as code 1.
                    StatFs fs = new StatFs(file.getAbsolutePath());
                    // Both totals are block size times a block count, e.g. 4096-byte blocks ×
                    // 1,000,000 blocks = 4,096,000,000 bytes; free uses available blocks, which
                    // counts only blocks usable by the app, not all free ones.
                    long totalBytes = fs.getBlockSizeLong() * fs.getBlockCountLong();
                    long freeBytes = fs.getBlockSizeLong() * fs.getAvailableBlocksLong();

                    HashMap<String, Object> map = new HashMap<>();
                    // The reply echoes the root name the caller sent, beside the two byte counts.
                    map.put("root", rootName);
                    map.put("totalBytes", totalBytes);
                    map.put("freeBytes", freeBytes);
                    fileSystem.dispatchEvent(callbackId, map);
                } catch (IllegalArgumentException e) {
                    fileSystem.sendError(1, callbackId);
                }
                break;
            }
        }
    }
}
