/*
 * Carries out the contents load call for a Contents executor. It validates the requested version
 * and source, resolves the source to a file through ContentsManager, and hands that file to the
 * hosting BaseActivity, which reports back through ContentsUpdateCallback. Bad arguments or a
 * version that is not newer return error 1. A source that cannot be resolved to a regular file
 * returns error 1000.
 */
package jp.co.gallarix.hybridapp.appbase.api.contents;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContentsLoadMethod implements ApiExecutor.ObjectArgsMethod {
    public final Contents contents;

    public ContentsLoadMethod(Contents contents) {
        this.contents = contents;
    }

    // コンテンツ更新：version/source/loadUrl引数を検証→ソースファイルをBaseActivityへ渡す
    @Override
    public final void invoke(String callbackId, JSONObject params) {
        Contents contents = this.contents;
        Context context = contents.context;
        int version;
        String bundlePath;
        String loadUrl;
        try {
            // version and source are required, and get throws when either is absent; loadUrl is
            // optional and becomes null when missing.
            version = (Integer) JSONUtilities.getOptionalIntOption("version", params).get();
            bundlePath = (String) JSONUtilities.getOptionalStringOption("source", params).get();
            loadUrl = (String) JSONUtilities.getOptionalStringOption("loadUrl", params).getOrNull();
        } catch (JSONException | NoSuchElementException e) {
            contents.sendError(1, callbackId);
            return;
        }
        ContentsManager contentsManager = ContentsManager.getInstance();
        // Only a strictly newer version proceeds: with contentsVersion 3, a request for 3 or 2
        // gets error 1, while 4 continues.
        if (contentsManager.contentsVersion >= version) {
            contents.sendError(1, callbackId);
            return;
        }
        File sourceFile = contentsManager.resolveFile(context, bundlePath, null);
        if (sourceFile == null) {
            contents.sendError(1000, callbackId);
            return;
        }
        // A missing path and a directory are both rejected and fall through to error 1000; context
        // must be a BaseActivity, or the cast below throws.
        if (sourceFile.exists() && !sourceFile.isDirectory()) {
            if (loadUrl != null && Uri.parse(loadUrl) == null) {
                contents.sendError(1, callbackId);
                return;
            }
            ((BaseActivity) context).updateContents(sourceFile, version, loadUrl, new ContentsUpdateCallback(contents, callbackId));
            return;
        }
        contents.sendError(1000, callbackId);
    }
}
