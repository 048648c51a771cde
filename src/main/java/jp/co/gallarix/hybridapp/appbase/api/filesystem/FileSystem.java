/*
 * Binds seven file-system API names to FileSystemMethod instances, each holding this executor and
 * an index from 0 to 6, and offers two helpers those methods can call. resolveFile turns a JSON
 * request's root name and path into a File through the ContentsManager singleton. describeFile
 * turns a File back into a map of its URI, name and state. Both helpers read the context held by
 * ApiExecutor.
 */
package jp.co.gallarix.hybridapp.appbase.api.filesystem;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.NoSuchElementException;

import app.filesystem.commands.FileSystemMethod;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileSystem extends ApiExecutor {
    public FileSystem(Context context) {
        super(context);
        // The index selects the behaviour inside FileSystemMethod, and the name is the key it is
        // registered under.
        registerObjectArgs("getFiles", new FileSystemMethod(this, 0));
        registerObjectArgs("createDirectory", new FileSystemMethod(this, 1));
        registerObjectArgs("copyFile", new FileSystemMethod(this, 2));
        registerObjectArgs("removeFile", new FileSystemMethod(this, 3));
        registerObjectArgs("readFile", new FileSystemMethod(this, 4));
        registerObjectArgs("writeFile", new FileSystemMethod(this, 5));
        registerObjectArgs("getStatistics", new FileSystemMethod(this, 6));
    }

    /**
     * 引数のJSONObjectのルートとパスからファイルを取得します。
     *
     * @param parameters ルートとパスを含むパラメータ
     * @return File オブジェクト。パラメータが不正な場合にはnullを返します。
     */
    public final File resolveFile(JSONObject parameters) {
        final String name;
        final String path;

        try {
            // root is optional and yields null when absent, while path is read with get(). If
            // either lookup throws JSONException or NoSuchElementException, the method returns
            // null.
            name = (String) JSONUtilities.getOptionalStringOption("root", parameters).getOrNull();
            path = (String) JSONUtilities.getOptionalStringOption("path", parameters).get();
        } catch (final JSONException | NoSuchElementException exception) {
            return null;
        }

        ContentsManager.LocalDirectoryRoot root = null;

        // Any other root string, like an absent one, leaves root null, and that null is passed to
        // ContentsManager unchanged.
        if (null != name) {
            switch (name) {
                case "files" -> root = ContentsManager.LocalDirectoryRoot.FILES;
                case "contents" -> root = ContentsManager.LocalDirectoryRoot.CONTENTS;
                case "cache" -> root = ContentsManager.LocalDirectoryRoot.CACHE;
                case "external-cache" -> root = ContentsManager.LocalDirectoryRoot.EXTERNAL_CACHE;
            }
        }

        return ContentsManager.getInstance().resolveFile(context, path, root);
    }

    /**
     * 引数のFileオブジェクトの詳細情報をまとめたHashMapを返します。
     *
     * @param file Fileオブジェクト
     * @return HashMap
     */
    public final HashMap describeFile(File file) {
        final HashMap<String, Object> description = new HashMap<>();

        // When ContentsManager cannot resolve the file, the map is returned empty. Otherwise path
        // holds the resolved file's file: URI, while name, exists, isFile and size are read from
        // the File passed in.
        final File absoluteFile = ContentsManager.getInstance().resolveFile(context, file);

        if (null != absoluteFile) {
            description.put("path", Uri.fromFile(absoluteFile).toString());
            description.put("name", file.getName());
            description.put("exists", file.exists());

            // isFile and isDirectory are set only for an existing file, and size only for a
            // regular file. A missing path therefore yields just path, name and exists=false.
            if (file.exists()) {
                description.put("isFile", file.isFile());

                if (file.isFile()) {
                    description.put("size", file.length());
                }

                description.put("isDirectory", file.isDirectory());
            }
        }

        return description;
    }
}
