/*
 * Callbacks that ZipExtractor forwards for each entry, each progress step and the finish.
 */
package jp.co.gallarix.hybridapp;

import java.io.File;

public interface ZipExtractorListener {
    void onEntry();

    void onFinish(int code);

    void onProgress(File src, File dst, int bytes, int total);
}
