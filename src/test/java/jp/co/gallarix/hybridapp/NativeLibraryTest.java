/*
 * Exercises the native-backed classes LevelDB, ZipExtractor, LocalContentsServer and SHA through
 * their Java API, under Robolectric, with real files in a per-test temporary folder. Each test
 * builds its input on disk, runs the class, and checks the observable result: stored keys,
 * listener events and extracted files, HTTP status and headers, or a digest compared against the
 * JDK's SHA-256. The helpers at the end make one-entry zips, open connections that do not follow
 * redirects, and read and write UTF-8 files.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's JNI library (libhybridapp) through the Java classes, as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
    static {
        // The static block loads the library when the class loads, before any test, and it must be
        // findable on java.library.path.
        System.loadLibrary("hybridapp");
    }

    /**
     * TemporaryFolder gives each test fresh directories and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void levelDbKeepsEntriesAcrossCloseAndReopen() throws Exception {
        String path = tmp.newFolder("db").getPath();
        // The store is first opened on an empty folder with Options(true). The reopen below uses
        // Options(false) on the same path and must still find the data.
        LevelDB db = LevelDB.open(path, new LevelDB.Options(true));
        db.put("a", "1");
        db.put("b", "2");
        db.put("c", "3");
        db.delete("b");
        // After the delete, only "a" and "c" remain in the key list.
        assertEquals(Arrays.asList("a", "c"), db.keyStrings());
        db.close();
        // A get on a closed store answers null and does not throw.
        assertNull(db.get("a"));
        // Collection and finalization run before the same path is opened a second time.
        System.gc();
        System.runFinalization();

        db = LevelDB.open(path, new LevelDB.Options(false));
        assertEquals("1", db.get("a"));
        assertNull(db.get("b"));
        assertEquals(Arrays.asList("a", "c"), db.keyStrings());
        db.close();
    }

    @Test
    public void zipExtractorUnpacksWithCallbacksAndRefusesEscapingEntries() throws Exception {
        File out = tmp.newFolder("out");
        List<String> events = new ArrayList<>();
        // The listener records each callback as a string in order, so the whole sequence can be
        // compared in one assertion.
        ZipExtractorListener listener = new ZipExtractorListener() {
            public void onEntry() {
                events.add("entry");
            }

            public void onProgress(File src, File dst, int bytes, int total) {
                events.add(dst.getName() + " " + bytes + "/" + total);
            }

            public void onFinish(int code) {
                events.add("finish " + code);
            }
        };
        ZipExtractor extractor = new ZipExtractor();
        // The extractor takes its listener through a WeakReference.
        extractor.listener = new WeakReference<>(listener);
        assertTrue(extractor.open(zip("d/a.txt", "hello")));
        extractor.extract(out);
        // The single entry gives one "entry", one progress step of 5 of 5 bytes (the length of
        // "hello") reported under the file's own name "a.txt", and finish code 0.
        assertEquals(Arrays.asList("entry", "a.txt 5/5", "finish 0"), events);
        // The entry's directory "d" is created under the output folder.
        assertEquals("hello", read(new File(out, "d/a.txt")));

        events.clear();
        // Opening succeeds even for an entry named "../x". The refusal shows in extract, which
        // reports exactly one event that is not "finish 0" and writes nothing beside out.
        assertTrue(extractor.open(zip("../x", "escape")));
        extractor.extract(out);
        assertEquals(1, events.size());
        assertNotEquals("finish 0", events.get(0));
        assertFalse(new File(out.getParentFile(), "x").exists());
    }

    @Test
    public void localContentsServerServesRoutedFiles() throws Exception {
        File root = tmp.newFolder("www");
        write(new File(root, "index.html"), "<p>hi</p>");
        write(new File(root, "js/app.js"), "run()");
        LocalContentsServer.Builder builder = new LocalContentsServer.Builder();
        // The route maps the URL prefix "/" to the folder, and "index.html" is the name served for
        // a directory request such as "/".
        builder.routes.add(new String[] {"/", root.getPath()});
        builder.names.add("index.html");
        // headers go on every response, while extraHeaders apply only under their prefix: "/js/"
        // gets Cache-Control and "/" does not.
        builder.headers.put("X-App", "hybrid");
        builder.extraHeaders.put("/js/", "no-cache");
        // A redirect pairs a regex with a replacement, so "/old/app.js" becomes "/js/app.js"
        // through group $1.
        builder.redirects.add(new String[] {"^/old/(.*)$", "/js/$1"});
        LocalContentsServer server = builder.build();
        // Port 0 lets the server pick a free port, and the port actually bound is returned.
        int port = server.startListening(0);
        assertTrue(port > 0);
        assertEquals(port, server.getListenPortNumber());

        HttpURLConnection c = get(port, "/");
        assertEquals(200, c.getResponseCode());
        assertEquals("text/html; charset=utf-8", c.getContentType());
        assertEquals("hybrid", c.getHeaderField("X-App"));
        assertNull(c.getHeaderField("Cache-Control"));
        assertEquals("<p>hi</p>", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        c = get(port, "/js/app.js");
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("text/javascript"));
        // The content length is 5, the byte length of "run()".
        assertEquals(5, c.getContentLength());
        assertEquals("no-cache", c.getHeaderField("Cache-Control"));
        assertEquals(404, get(port, "/missing.css").getResponseCode());
        // A path with ".." gives 404, even though it would resolve back inside the served folder.
        assertEquals(404, get(port, "/../www/index.html").getResponseCode());
        c = get(port, "/old/app.js");
        // The 302 is visible only because get turns off redirect following.
        assertEquals(302, c.getResponseCode());
        assertEquals("/js/app.js", c.getHeaderField("Location"));

        server.suspendListening();
        assertTrue(server.isSuspended());
        assertFalse(server.isListening());
        // resumeListening returns the port now bound, which may differ, so later requests use the
        // returned value.
        port = server.resumeListening();
        assertEquals(200, get(port, "/").getResponseCode());
        server.stopListening();
        assertFalse(server.isListening());
    }

    @Test
    public void shaDigestOfFileEqualsMessageDigest() throws Exception {
        // A fixed seed of 7 makes the 100000 bytes the same on every run, large enough to span
        // many read buffers.
        byte[] data = new byte[100000];
        new Random(7).nextBytes(data);
        File file = tmp.newFile("data.bin");
        Files.write(file.toPath(), data);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), new SHA().digestFile(file));
    }

    /**
     * Writes a zip holding one entry with the given name and UTF-8 text.
     */
    private File zip(String name, String text) throws IOException {
        File file = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Redirects are not followed, so tests see 3xx responses and their Location header directly.
     */
    private static HttpURLConnection get(int port, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        c.setInstanceFollowRedirects(false);
        return c;
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are created first so nested paths like "js/app.js" can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
