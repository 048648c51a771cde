package jp.co.gallarix.hybridapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocalContentsServer {
    public final long handle;

    /**
     * What the server is given. routes: {@code String[]{urlPathPrefix, directory}}; a request
     * path is served from the directory of the longest prefix that starts it, with the rest of the
     * path appended. headers: name to value, added to every response. extraHeaders: URL path
     * prefix to Cache-Control value, for the longest prefix that starts the path (a no-cache path p
     * of the config: {@code extraHeaders.put(p, "no-cache")}). redirects:
     * {@code String[]{pattern, target}} of the config's urlRedirect; the first POSIX extended
     * regular expression found in the path answers 302 with Location target, $1..$9 filled in.
     * names: index file names tried in turn for a directory path ending in '/'. host: IPv4
     * address to bind, "" or "localhost" for 127.0.0.1. mode: not used. threads: threads that serve
     * requests; 0 or less takes the processor count given to startListening.
     */
    public static class Builder {
        public final ArrayList redirects = new ArrayList();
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
            String[][] routeArray = (String[][]) this.routes.toArray(new String[0][]);
            String[] nameArray = this.names.size() > 0 ? (String[]) this.names.toArray(new String[0]) : null;
            return new LocalContentsServer(this.host, this.headers, this.extraHeaders, routeArray, nameArray, this.mode, this.threads, (String[][]) this.redirects.toArray(new String[0][]));
        }
    }

    private native long nativeCreateInstance(String prefix, String host, Map<String, String> headers, Map<String, String> extraHeaders, String extra, boolean enabled, boolean required, String[][] routes, String[] names, int mode, int threads, String[][] redirects);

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
    public LocalContentsServer(String host, HashMap headers, HashMap extraHeaders, String[][] routes, String[] names, int mode, int threads, String[][] redirects) {
        this.handle = nativeCreateInstance("", host, headers, extraHeaders, null, false, false, routes, names, mode, threads, redirects);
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
