package jp.co.gallarix.hybridapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocalContentsServer {
    public final long handle;

    public static class Builder {
        public final ArrayList names = new ArrayList();
        public final HashMap extraHeaders = new HashMap();
        public final HashMap headers = new HashMap();
        public String host = "";
        public int mode = 0;
        public final ArrayList routes = new ArrayList();
        public int threads = 1;

        /**
         * An empty names list is passed as null, not as an empty array. Routes are always passed
         * as an array, possibly of length 0.
         */
        public final LocalContentsServer build() {
            String[][] routes2 = (String[][]) this.routes.toArray(new String[0][]);
            String[] names2 = this.names.size() > 0 ? (String[]) this.names.toArray(new String[0]) : null;
            return new LocalContentsServer(this.host, this.headers, this.extraHeaders, routes2, names2, this.mode, this.threads);
        }
    }

    private native long nativeCreateInstance(String prefix, String host, Map<String, String> headers, Map<String, String> extraHeaders, String extra, boolean enabled, boolean required, String[][] routes, String[] names, int mode, int threads);

    private native void nativeDestroyInstance(long handle);

    private native byte[] nativeExportClientCredential(long handle, String name);

    private native int nativeGetListenPortNumber(long handle);

    private native boolean nativeIsListening(long handle);

    private native boolean nativeIsSuspended(long handle);

    private native boolean nativeIsTlsSupported(long handle);

    private native int nativeResumeListening(long handle);

    private native int nativeStartListening(long handle, int port, int workers);

    private native void nativeStopListening(long handle);

    private native void nativeSuspendListening(long handle);

    /**
     * The prefix is always empty, extra is always null, and both flags are always false.
     */
    public LocalContentsServer(String host, HashMap headers, HashMap extraHeaders, String[][] routes, String[] names, int mode, int threads) {
        this.handle = nativeCreateInstance("", host, headers, extraHeaders, null, false, false, routes, names, mode, threads);
    }

    /**
     * The worker count is the processor count at call time, e.g. 8 on an eight-core device. It is
     * separate from the threads value given at construction.
     */
    public final int startListening(int port) {
        return nativeStartListening(this.handle, port, Runtime.getRuntime().availableProcessors());
    }

    public final void stopListening() {
        nativeStopListening(this.handle);
    }

    public final boolean isListening() {
        return nativeIsListening(this.handle);
    }

    public final int getListenPortNumber() {
        return nativeGetListenPortNumber(this.handle);
    }

    public final void suspendListening() {
        nativeSuspendListening(this.handle);
    }

    public final boolean isSuspended() {
        return nativeIsSuspended(this.handle);
    }

    public final int resumeListening() {
        return nativeResumeListening(this.handle);
    }

    @Override
    public final void finalize() {
        nativeDestroyInstance(this.handle);
    }
}
