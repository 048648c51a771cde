/*
 * Drives a native zip extractor through a handle created when the object is built. open passes the
 * archive's absolute path and reports success, extract writes into a destination directory, and
 * cancel stops a run. The private nativeOn methods have no Java callers; they forward events to
 * the listener when one is set and still reachable.
 */
package jp.co.gallarix.hybridapp;

import java.io.File;
import java.lang.ref.WeakReference;

public class ZipExtractor {
    /**
     * Held weakly, so the extractor does not keep the listener alive. Once the listener is
     * collected, callbacks are dropped without notice.
     */
    public WeakReference listener = null;
    public final long handle = nativeCreateInstance();

    private native void nativeCancel(long handle);

    private native void nativeClose(long handle);

    private native long nativeCreateInstance();

    private native void nativeDestroyInstance(long handle);

    private native void nativeExtract(long handle, String path);

    private native boolean nativeOpen(long handle, String path);

    public final boolean open(File file) {
        return nativeOpen(this.handle, file.getAbsolutePath());
    }

    public final void extract(File dstDir) {
        nativeExtract(this.handle, dstDir.getAbsolutePath());
    }

    public final void cancel() {
        nativeCancel(this.handle);
    }

    private void nativeOnFinish(int code) {
        ZipExtractorListener callback;
        WeakReference weakReference = this.listener;
        // The field and get() are each read once into locals, so the null checks and the call use
        // the same listener.
        if (weakReference != null && (callback = (ZipExtractorListener) weakReference.get()) != null) {
            callback.onFinish(code);
        }
    }

    private void nativeOnEntry(String src, String dst, int size, int extractCount) {
        ZipExtractorListener callback;
        WeakReference weakReference = this.listener;
        if (weakReference != null && (callback = (ZipExtractorListener) weakReference.get()) != null) {
            new File(src);
            new File(dst);
            callback.onEntry();
        }
    }

    private void nativeOnProgress(String src, String dst, int bytesFile, int totalFile, int entryOfs, int entryCount, int bytesI, int totalI, int bytesT, int totalT) {
        ZipExtractorListener callback;
        WeakReference weakReference = this.listener;
        if (weakReference != null && (callback = (ZipExtractorListener) weakReference.get()) != null) {
            // Only the per-file byte count and total reach the listener. The entry and overall
            // counters are not passed on.
            callback.onProgress(new File(src), new File(dst), bytesFile, totalFile);
        }
    }

    @Override
    public final void finalize() {
        nativeDestroyInstance(this.handle);
    }
}
