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
     * Selects the call: 0 list, 1 mkdir, 2 copy or move, 3 remove, 4 read, 5 write; any other
     * value reports storage metadata for a root.
     */
    public final int operation;
    public final FileSystem fileSystem;

    public FileSystemMethod(FileSystem fileSystem, int operation) {
        this.operation = operation;
        this.fileSystem = fileSystem;
    }

    @Override
    public final void invoke(String callbackID, JSONObject args) {
        FileSystem fileSystem = this.fileSystem;

        switch (operation) {
            case 0: { // list
                boolean recursive;
                try {
                    // A missing "recursive" counts as false; a failure to read the flag is
                    // reported as invalid arguments (1).
                    recursive = (boolean) JSONUtilities.getBooleanOrDefault(args, "recursive",
                            false).get();
                } catch (JSONException e) {
                    fileSystem.sendError(1, callbackID);
                    return;
                }

                // resolveFile gives null when the arguments do not name a usable path, which is an
                // argument error (1), unlike a well-formed path that does not exist (1000).
                File file = fileSystem.resolveFile(args);
                if (file == null) {
                    fileSystem.sendError(1, callbackID);
                    return;
                }
                if (!file.exists()) {
                    fileSystem.sendError(1000, callbackID);
                    return;
                }

                ArrayList<Object> list = new ArrayList<>();

                // A directory yields its children, or all descendants when recursive; a plain file
                // yields only itself, so the reply is always a list.
                if (file.isDirectory()) {
                    ArrayList<File> files = new ArrayList<>();
                    FileUtilities.collectChildren(files, file, recursive);
                    int size = files.size();
                    File[] arr = new File[size];
                    files.toArray(arr);

                    for (int i = 0; i < size; i++) {
                        list.add(fileSystem.describeFile(arr[i]));
                    }
                } else {
                    list.add(fileSystem.describeFile(file));
                }

                fileSystem.dispatchEvent(callbackID, list);
                break;
            }

            case 1: { // mkdir
                boolean recursive;
                try {
                    recursive = (boolean) JSONUtilities.getBooleanOrDefault(args, "recursive",
                            false).get();
                } catch (JSONException e) {
                    fileSystem.sendError(1, callbackID);
                    return;
                }

                File dst = fileSystem.resolveFile(args);
                if (dst == null) {
                    fileSystem.sendError(1, callbackID);
                    return;
                }

                // An existing path, even a plain file, is not an error; it is described and
                // returned as if it had been created.
                if (!dst.exists()) {
                    boolean result;
                    if (recursive) {
                        // mkdirs also creates missing parents; mkdir fails when the parent does
                        // not exist, which is reported as 1002.
                        result = dst.mkdirs();
                    } else {
                        result = dst.mkdir();
                    }

                    if (!result) {
                        fileSystem.sendError(1002, callbackID);
                        return;
                    }
                }

                fileSystem.dispatchEvent(callbackID, fileSystem.describeFile(dst));
                break;
            }

            case 2: { // copy or move
                JSONObject src, dst;
                boolean r, o, m;
                try {
                    // Source and destination are required objects; a failure to read either of
                    // them or any flag is reported as invalid arguments.
                    src = (JSONObject) JSONUtilities.getObjectOption("source", args).get();
                    dst = (JSONObject) JSONUtilities.getObjectOption("destination", args).get();

                    Boolean defFalse = false;
                    r = (boolean) JSONUtilities.getBooleanOrDefault(args, "recursive",
                            defFalse).get();
                    o = (boolean) JSONUtilities.getBooleanOrDefault(args, "overwrite",
                            defFalse).get();
                    m = (boolean) JSONUtilities.getBooleanOrDefault(args, "removeSource",
                            defFalse).get();
                } catch (JSONException | NoSuchElementException e) {
                    fileSystem.sendError(1, callbackID);
                    return;
                }

                File srcFile = fileSystem.resolveFile(src);
                File dstFile = fileSystem.resolveFile(dst);

                if (srcFile == null || dstFile == null) {
                    fileSystem.sendError(1, callbackID);
                    return;
                }

                // A directory cannot be copied onto an existing plain file.
                if (srcFile.isDirectory() && dstFile.isFile()) {
                    fileSystem.sendError(1, callbackID);
                    return;
                }

                // source is a single file
                if (srcFile.isFile()) {
                    // copyFile returns the resulting file, or null on failure; the source is
                    // deleted only after a copy that succeeded.
                    File file = FileUtilities.copyFile(srcFile, dstFile, r, o);
                    if (file != null) {
                        if (m) {
                            // The result of delete is not checked; the reply describes the copy
                            // either way.
                            srcFile.delete();
                        }
                        fileSystem.dispatchEvent(callbackID, fileSystem.describeFile(file));
                    } else {
                        fileSystem.sendError(1002, callbackID);
                    }
                    return;
                }

                ArrayList<File> paths = new ArrayList<>();
                // copyDirectory fills paths with the files it produced; when it fails, nothing is
                // described and 1002 is sent.
                boolean success = FileUtilities.copyDirectory(paths, srcFile, dstFile, r, o);
                File[] files = success ? new File[paths.size()] : null;
                if (files != null) {
                    paths.toArray(files);
                } else {
                    fileSystem.sendError(1002, callbackID);
                    return;
                }

                // Descriptions are built before anything is done to the source.
                ArrayList<Object> list = new ArrayList<>();
                for (File file : files) {
                    list.add(fileSystem.describeFile(file));
                }

                if (m) {
                    // delete source for move
                    FileUtilities.listFilesRecursive(srcFile, false);
                }

                fileSystem.dispatchEvent(callbackID, list);
                break;
            }

            case 3: { // remove
                boolean recursive;

                try {
                    recursive = (boolean) JSONUtilities.getBooleanOrDefault(args, "recursive",
                            false).get();
                } catch (JSONException e) {
                    fileSystem.sendError(1, callbackID);
                    return;
                }

                File file = fileSystem.resolveFile(args);
                if (file == null) {
                    fileSystem.sendError(1, callbackID);
                    return;
                }

                // The checks run in order: existence, plain file, directory; a path that is
                // neither a file nor a directory is reported as 1002.
                if (!file.exists()) {
                    fileSystem.sendError(1000, callbackID);
                } else if (file.isFile()) {
                    if (file.delete()) {
                        // describeFile runs after the deletion, so it describes a path that is
                        // already gone.
                        fileSystem.dispatchEvent(callbackID, fileSystem.describeFile(file));
                    } else {
                        fileSystem.sendError(1002, callbackID);
                    }
                } else if (file.isDirectory()) {
                    if (recursive) {
                        ArrayList<Object> list = new ArrayList<>();
                        // A null result from listFilesRecursive gives an empty list rather than an
                        // error.
                        File[] files = FileUtilities.listFilesRecursive(file, true);
                        if (files != null) {
                            for (File f : files) {
                                list.add(fileSystem.describeFile(f));
                            }
                        }
                        fileSystem.dispatchEvent(callbackID, list);
                    } else {
                        // File.delete returns false for a non-empty directory, so without
                        // recursive such a directory ends in 1002.
                        if (file.delete()) {
                            fileSystem.dispatchEvent(callbackID, fileSystem.describeFile(file));
                        } else {
                            fileSystem.sendError(1002, callbackID);
                        }
                    }
                } else {
                    fileSystem.sendError(1002, callbackID);
                }
                break;
            }

            case 4: { // read text file
                boolean base64;
                try {
                    // With base64 the raw bytes are encoded; otherwise they are decoded with the
                    // platform default charset.
                    base64 = (boolean) JSONUtilities.getBooleanOrDefault(args, "base64", false).get();
                } catch (JSONException e) {
                    fileSystem.sendError(1, callbackID);
                    return;
                }

                File file = fileSystem.resolveFile(args);
                if (file == null) {
                    fileSystem.sendError(1, callbackID);
                } else if (!file.exists() || !file.isFile()) {
                    fileSystem.sendError(1000, callbackID);
                } else {
                    String text;
                    try {
                        FileInputStream is = new FileInputStream(file);
                        int size = is.available();
                        byte[] buffer = new byte[size];
                        is.read(buffer);
                        is.close();

                        text = base64 ? Base64.encodeToString(buffer, Base64.DEFAULT)
                                : new String(buffer);

                        HashMap<String, Object> map = fileSystem.describeFile(file);
                        // The content goes under "text", next to the usual file description.
                        map.put("text", text);
                        fileSystem.dispatchEvent(callbackID, map);
                    } catch (IOException e) {
                        fileSystem.sendError(1004, callbackID);
                    }
                }
                break;
            }

            case 5: { // write text file
                String text;
                boolean base64, append;
                try {
                    text = (String) JSONUtilities.getOptionalStringOption("text", args).get();
                    Boolean defFalse = false;
                    base64 = (boolean) JSONUtilities.getBooleanOrDefault(args, "base64",
                            defFalse).get();
                    append = (boolean) JSONUtilities.getBooleanOrDefault(args, "append",
                            defFalse).get();
                } catch (JSONException | NoSuchElementException e) {
                    fileSystem.sendError(1, callbackID);
                    return;
                }

                File file = fileSystem.resolveFile(args);
                if (file == null) {
                    fileSystem.sendError(1, callbackID);
                    return;
                }

                // An existing target must be a writable plain file; a missing one is created
                // first, so the stream opened below has a file.
                if (file.exists()) {
                    if (!file.isFile()) {
                        fileSystem.sendError(1002, callbackID);
                        return;
                    }

                    if (!file.canWrite()) {
                        fileSystem.sendError(1003, callbackID);
                        return;
                    }
                } else {
                    try {
                        // The boolean result of createNewFile is ignored; only an exception stops
                        // the write.
                        file.createNewFile();
                    } catch (SecurityException e) {
                        fileSystem.sendError(1003, callbackID);
                        return;
                    } catch (IOException e) {
                        fileSystem.sendError(1004, callbackID);
                        return;
                    }
                }

                byte[] buffer;
                if (base64) {
                    try {
                        // Malformed base64 is an argument error (1); by this point a new file may
                        // already have been created.
                        buffer = Base64.decode(text, Base64.DEFAULT);
                    } catch (IllegalArgumentException e) {
                        fileSystem.sendError(1, callbackID);
                        return;
                    }
                } else {
                    buffer = text.getBytes();
                }

                try (FileOutputStream os = new FileOutputStream(file, append)) {
                    os.write(buffer);
                    os.flush();
                } catch (IOException e) {
                    fileSystem.sendError(1004, callbackID);
                    return;
                }

                fileSystem.dispatchEvent(callbackID, fileSystem.describeFile(file));
                break;
            }

            // Any operation outside 0 to 5 reports the total and free bytes of the file system
            // that holds the chosen root.
            default: { // storage metadata of a root directory
                String propName;
                try {
                    propName = (String) JSONUtilities.getOptionalStringOption("root", args).get();
                } catch (JSONException | NoSuchElementException e) {
                    fileSystem.sendError(1, callbackID);
                    break;
                }

                ContentsManager.LocalDirectoryRoot root = null;
                if (propName != null) {
                    // Only these four names are accepted; any other value, or none at all, leaves
                    // root null and gives error 1.
                    switch (propName) {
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
                    fileSystem.sendError(1, callbackID);
                    return;
                }

                // Resolves the root directory itself, so StatFs measures the volume it lives on.
                File file = ContentsManager.getInstance().resolveFile(fileSystem.context, "/", root);
                if (file == null) {
                    fileSystem.sendError(1002, callbackID);
                    return;
                }

                try {
                    StatFs fs = new StatFs(file.getAbsolutePath());
                    // Each figure is block size times a block count; for example, 4096-byte blocks
                    // with 1000 available give 4,096,000 free bytes.
                    long totalBytes = fs.getBlockSizeLong() * fs.getBlockCountLong();
                    long freeBytes = fs.getBlockSizeLong() * fs.getAvailableBlocksLong();

                    HashMap<String, Object> map = new HashMap<>();
                    map.put("root", propName);
                    map.put("totalBytes", totalBytes);
                    map.put("freeBytes", freeBytes);
                    fileSystem.dispatchEvent(callbackID, map);
                } catch (IllegalArgumentException e) {
                    fileSystem.sendError(1, callbackID);
                }
                break;
            }
        }
    }
}
