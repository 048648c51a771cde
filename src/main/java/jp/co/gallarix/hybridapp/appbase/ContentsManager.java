package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.co.gallarix.hybridapp.LocalContentsServer;
import jp.co.gallarix.hybridapp.SHA;
import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.ZipExtractorListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the web contents: unpacks the bundled archive, reads its config and serves it from the
 * local server.
 */
public class ContentsManager implements ZipExtractorListener {
    public static final String ARCHIVE_NAME = "contents.zip";
    public static final String CONFIG_NAME = "contents.json";

    public static final class InstanceHolder {
        /**
         * The holder class creates the instance lazily, on first getInstance, with class loading
         * making that thread-safe.
         */
        public static final ContentsManager INSTANCE = new ContentsManager();
    }

    public static ContentsManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public enum LocalDirectoryRoot {
        CONTENTS, CACHE, FILES, EXTERNAL_CACHE
    }

    /**
     * Weak references let pages be collected without unregistering; iteration holds this list's
     * lock.
     */
    public final List<WeakReference<ContentsManagerListener>> listeners = new ArrayList<>();
    public ContentsConfig currentConfig = null;
    public int localServerPort = 0;
    public int defaultBarColor = Color.BLACK;
    public String currentDirectoryName = null;
    public int contentsVersion = 0;
    public String currentUrl = null;
    public LocalContentsServer server = null;
    /** The finish code of the last unpacking: 0 when every entry was written. */
    public int extractCode = 0;

    /**
     * Copies the bundled archive out and unpacks it when it differs from the one unpacked last;
     * each archive gets a directory named after its digest, and older ones are deleted.
     */
    public synchronized void prepare(Context context) {
        File current = getContentsDirectory(context);
        // Only the in-memory name counts, so a new process copies the archive again; install then
        // skips unpacking when its digest directory exists.
        if (null != current && current.isDirectory()) {
            return;
        }
        File archive = new File(context.getCacheDir(), ARCHIVE_NAME);
        try {
            FileUtilities.copyContentsArchive(context, archive);
        } catch (IOException e) {
            return;
        }
        if (install(context, archive)) {
            // The copy is deleted only after a successful install.
            archive.delete();
        }
    }

    /**
     * Makes an archive the current contents, unpacked into a directory named after its digest
     * unless it was before; false when it cannot be unpacked.
     */
    public synchronized boolean install(Context context, File archive) {
        File root = context.getDir("contents", Context.MODE_PRIVATE);
        StringBuilder name = new StringBuilder();
        // Two lowercase hex digits per digest byte, e.g. bytes 0x0a 0xff give "0aff"; equal
        // archives always map to one directory.
        for (byte b : new SHA().digestFile(archive)) {
            name.append(String.format("%02x", b));
        }
        File directory = new File(root, name.toString());
        if (!directory.isDirectory()) {
            // Unpacking into a .tmp directory and renaming it means a partly written tree never
            // has the final name; a leftover one is cleared first.
            File work = new File(root, name + ".tmp");
            FileUtilities.deleteRecursive(work, true);
            ZipExtractor extractor = new ZipExtractor();
            if (!extractor.open(archive)) {
                return false;
            }
            extractor.listener = new WeakReference<>(this);
            extractor.extract(work);
            // extractCode is written by onFinish; any nonzero code, or a failed rename, abandons
            // the install.
            if (0 != extractCode || !work.renameTo(directory)) {
                return false;
            }
        }
        currentDirectoryName = directory.getName();
        // Cleared so the next getConfig reads the new directory's config file.
        currentConfig = null;
        // A server over other contents is stopped; the next start serves these.
        if (null != server) {
            server.stopListening();
            server = null;
        }
        // Everything the filter selects under the root is deleted recursively.
        File[] older = root.listFiles(new DirectoryNameFilter(1, this));
        if (null != older) {
            for (File file : older) {
                FileUtilities.deleteRecursive(file, true);
            }
        }
        return true;
    }

    @Override
    public void onEntry() {
    }

    @Override
    public void onFinish(int code) {
        extractCode = code;
    }

    @Override
    public void onProgress(File src, File dst, int bytes, int total) {
    }

    public File getContentsDirectory(Context context) {
        return null != currentDirectoryName ? new File(context.getDir("contents", Context.MODE_PRIVATE), currentDirectoryName) : null;
    }

    /**
     * Parses the contents' config file; no file (or a broken one) means no config.
     */
    public synchronized ContentsConfig loadConfig(Context context) {
        // prepare runs first so a directory exists to read from.
        prepare(context);
        File directory = getContentsDirectory(context);
        File file = null != directory ? new File(directory, CONFIG_NAME) : null;
        currentConfig = null;
        if (null != file && file.isFile()) {
            try {
                currentConfig = new ContentsConfig(context, new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                // No config.
            }
        }
        return currentConfig;
    }

    public synchronized ContentsConfig getConfig(Context context) {
        return null != currentConfig ? currentConfig : loadConfig(context);
    }

    public synchronized int startServer(Context context) {
        return restoreServer(context, 0);
    }

    /**
     * Runs the server on the given port, or on any free one when that fails or is 0; returns the
     * port in use, or 0 or less on failure.
     */
    public synchronized int restoreServer(Context context, int port) {
        // A running server keeps its port; the config is not reapplied until it is stopped.
        if (null != server && server.isListening()) {
            return localServerPort;
        }
        File directory;
        prepare(context);
        if (null == (directory = getContentsDirectory(context))) {
            return 0;
        }
        ContentsConfig config = getConfig(context);
        LocalContentsServer.Builder builder = new LocalContentsServer.Builder();
        builder.host = "localhost";
        // Everything is served from the contents directory, with index.html answering directory
        // requests.
        builder.routes.add(new String[]{"/", directory.getAbsolutePath()});
        builder.names.add("index.html");
        if (null != config) {
            for (String path : config.noCachePaths) {
                builder.extraHeaders.put(path, "no-cache");
            }
            for (ContentsConfig.UrlRedirectRule rule : config.urlRedirectRules) {
                builder.redirects.add(new String[]{rule.pattern, rule.target});
            }
        }
        server = builder.build();
        int listening = server.startListening(port);
        // Falls back to any free port only when a specific port was asked for and failed.
        if (0 >= listening && 0 != port) {
            listening = server.startListening(0);
        }
        // A failure stores 0 or less, which makes getBaseUrl return null.
        localServerPort = listening;
        return listening;
    }

    public synchronized boolean canRestoreState(Context context) {
        prepare(context);
        return null != currentDirectoryName;
    }

    /**
     * The local server's URL prefix, such as http://localhost:8080, or null while no server runs.
     */
    public String getBaseUrl() {
        return 0 < localServerPort ? "http://localhost:" + localServerPort : null;
    }

    /**
     * Null gives the entry page; a path starting with "/" is taken from the server root, any other
     * from the config's root directory.
     */
    public String toAbsoluteUrl(String path) {
        String base = getBaseUrl();
        if (null == base) {
            return null;
        }
        ContentsConfig config = currentConfig;
        URI root = URI.create(base + "/").resolve(null != config ? config.rootDir : "./");
        return root.resolve(null != path ? path : (null != config ? config.entryPath : "index.html")).toString();
    }

    /**
     * The page path that rules and buttons match: a local URL without its scheme and authority;
     * any other URL is kept as it is.
     */
    public String resolveUrl(String url) {
        String base = getBaseUrl();
        if (null != url && null != base && url.startsWith(base)) {
            return Uri.parse(url).buildUpon().scheme(null).authority(null).toString();
        }
        return url;
    }

    public void setCurrentUrl(String url) {
        currentUrl = url;
    }

    /**
     * Republishes the page URL to the URL observers of every live contents page.
     */
    public void notifyUrlChanged(String url) {
        synchronized (listeners) {
            for (WeakReference<ContentsManagerListener> reference : listeners) {
                ContentsManagerListener listener = reference.get();
                // postValue allows this to be called off the main thread; other listeners are
                // skipped.
                if (listener instanceof ContentsFragment && null != ((ContentsFragment) listener).apiBridge) {
                    ((ContentsFragment) listener).apiBridge.urlData.postValue(url);
                }
            }
        }
    }

    /**
     * Tells every live listener that the contents changed.
     */
    public void notifyContentsChanged() {
        synchronized (listeners) {
            for (WeakReference<ContentsManagerListener> reference : listeners) {
                ContentsManagerListener listener = reference.get();
                if (null != listener) {
                    listener.onContentsChanged();
                }
            }
        }
    }

    public File getRootDirectory(Context context, LocalDirectoryRoot root) {
        switch (root) {
            case CONTENTS:
                prepare(context);
                return getContentsDirectory(context);
            case CACHE:
                return context.getCacheDir();
            case FILES:
                return context.getFilesDir();
            default:
                // getExternalCacheDir returns null when external storage is unavailable, so
                // callers must check for null.
                return context.getExternalCacheDir();
        }
    }

    /**
     * Maps a path under the given root ("/" is the root itself), or with no root a file path, a
     * file: URI or a local server URL, to a file in one of the roots; null when it lies outside.
     */
    public File resolveFile(Context context, String path, LocalDirectoryRoot root) {
        if (null == path) {
            return null;
        }
        if (null != root) {
            File directory = getRootDirectory(context, root);
            if (null == directory) {
                return null;
            }
            // A path such as "../x" builds a file outside the root, which the canonical check
            // rejects.
            File file = new File(directory, path);
            return isInside(file, directory) ? file : null;
        }
        String base = getBaseUrl();
        if (null != base && path.startsWith(base)) {
            // Only the URL path is kept, so a query or fragment is ignored.
            return resolveFile(context, Uri.parse(path).getPath(), LocalDirectoryRoot.CONTENTS);
        }
        Uri uri = Uri.parse(path);
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else if (null != uri.getScheme()) {
            return null;
        }
        return resolveFile(context, new File(path));
    }

    /**
     * The file itself when it lies in one of the roots, else null.
     */
    public File resolveFile(Context context, File file) {
        if (null == file) {
            return null;
        }
        for (LocalDirectoryRoot root : LocalDirectoryRoot.values()) {
            File directory = getRootDirectory(context, root);
            if (null != directory && isInside(file, directory)) {
                // The absolute path is returned, not the canonical one that was checked.
                return file.getAbsoluteFile();
            }
        }
        return null;
    }

    public static boolean isInside(File file, File directory) {
        try {
            // Canonical paths resolve "..", "." and symbolic links before comparing.
            String path = file.getCanonicalPath();
            String root = directory.getCanonicalPath();
            // The separator keeps a root of /data/app from also covering /data/apps.
            return path.equals(root) || path.startsWith(root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
