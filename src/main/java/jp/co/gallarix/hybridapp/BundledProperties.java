/*
 * Wraps a native object that is created when the class builds its single instance and held by a
 * handle that every method passes down. initialize gives it the application's AssetManager, and
 * getLocalStorageInitialItems returns key, value and persistent triples from it. finalize passes
 * the handle back for release.
 */
package jp.co.gallarix.hybridapp;

import android.content.res.AssetManager;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public class BundledProperties {
    public final long handle;

    public static class LocalStorageInitialItem {
        public final String key;
        public final String value;
        public final boolean persistent;

        public LocalStorageInitialItem(String key, String value, boolean persistent) {
            this.key = key;
            this.value = value;
            this.persistent = persistent;
        }
    }

    /**
     * Holder idiom: instance is built the first time getInstance touches this class, and JVM class
     * initialization runs that only once, even across threads.
     */
    public static final class InstanceHolder {
        public static final BundledProperties instance = new BundledProperties();
    }

    public static BundledProperties getInstance() {
        return InstanceHolder.instance;
    }

    public final LocalStorageInitialItem[] getLocalStorageInitialItems() {
        return nativeGetLocalStorageInitialItems(this.handle);
    }

    public final void initialize(BaseApplication application) {
        nativeInitialize(this.handle, application.getAssets());
    }

    public BundledProperties() {
        this.handle = nativeCreateInstance();
    }

    @Override
    public final void finalize() throws Throwable {
        nativeDestroyInstance(this.handle);
        super.finalize();
    }

    private native long nativeCreateInstance();

    private native void nativeDestroyInstance(long handle);

    private native LocalStorageInitialItem[] nativeGetLocalStorageInitialItems(long handle);

    private native void nativeInitialize(long handle, AssetManager assetManager);
}
