/*
 * Tests the filesystem, image, utilities and contents APIs through the page's Bridge interface.
 * Each test registers under its own key and sends calls with ids r1, r2 and so on. pump gathers
 * every evaluated script into a shared list, from which answer picks the reply to one id and
 * progress parses the callback values. A loopback HTTP server echoes uploads or sends 10000 bytes,
 * and its /slow path sends part of a response and then holds until the release latch opens. That
 * lets the transfer tests provoke timeouts and cancels, while tearDown opens the latch and stops
 * the server.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.util.Base64;
import android.webkit.WebView;

import androidx.exifinterface.media.ExifInterface;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.gallarix.hybridapp.RunApp;
import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The filesystem, image, utilities and contents APIs, called through "Bridge" as the page calls
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesApisTest {
    /**
     * Static so that it keeps counting across the fresh instance JUnit makes for each test, giving
     * each test a key of its own.
     */
    static int pages = 0;
    BaseActivity activity;
    WebView webView;
    ApiBridge bridge;
    /**
     * Gives each test instance a key such as "files1", "files2" and so on, so that scripts
     * answering one test's page carry a key no other test registered.
     */
    String key = "files" + ++pages;
    /**
     * Counts the requests sent, so the first call is r1, the next r2, and so on.
     */
    int requests = 0;
    File files;
    /**
     * Every script seen so far, kept across calls, so that answers and progress callbacks that
     * arrive while waiting for something else are not lost.
     */
    final List<String> scripts = new ArrayList<>();
    /**
     * Opened only once, so after the first release every later /slow request answers without
     * waiting.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    String url;

    @Before
    public void setUp() throws Exception {
        activity = RunApp.start();
        webView = activity.contentsFragment.webView;
        bridge = RunApp.register(webView, key);
        files = activity.getFilesDir();
        // Port 0 lets the system pick a free port; binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                // Sends a part, then waits without reading what is sent to it.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(new byte[5000]);
                exchange.getResponseBody().flush();
                // Holds this handler thread, and with it the open response, until the test or
                // tearDown releases the latch.
                await(release);
                exchange.getResponseBody().write(new byte[5000]);
            } else {
                // Echoes an uploaded body, else sends 10000 bytes.
                byte[] body = exchange.getRequestBody().readAllBytes();
                // An uploaded body of n bytes is echoed with length n; an empty body gets 10000
                // zero bytes.
                exchange.sendResponseHeaders(200, body.length > 0 ? body.length : 10000);
                exchange.getResponseBody().write(body.length > 0 ? body : new byte[10000]);
            }
            exchange.close();
        });
        // A handler left waiting on /slow doesn't hold up the next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releasing first lets a handler still waiting on /slow finish, before stop(0) closes the
        // server without delay.
        release.countDown();
        server.stop(0);
    }

    /**
     * Turns the checked InterruptedException into an unchecked one, because the handler lambda may
     * not throw it.
     */
    static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The API name also serves as the instance id, so answers read e.g. ('files1', 'utilities',
     * 'r3', ...).
     */
    String start(String api, String method, String params) {
        String id = "r" + ++requests;
        bridge.call(key, api, api, "[]", method, id, params);
        return id;
    }

    Object call(String api, String method, String params) throws Exception {
        return answer(start(api, method, params));
    }

    /**
     * Keeps every script the page gets, until done holds.
     */
    void pump(BooleanSupplier done) throws Exception {
        // Gives up after 20 seconds with "timed out". Each pass waits at most 20 ms for one more
        // script, so done is checked again often.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            scripts.addAll(RunApp.scripts(webView, 1, 20));
        }
    }

    /**
     * The answer to request id: its value (JSON), or "error N".
     */
    Object answer(String id) throws Exception {
        // The quotes keep 'r1' from matching inside 'r10'.
        String tag = "'" + id + "'";
        pump(() -> scripts.stream().anyMatch(script -> script.contains(tag)));
        String script = scripts.stream().filter(each -> each.contains(tag)).findFirst().get();
        // What follows the id, without the closing ");": empty for a bare event, ", value" for an
        // event with a value, and ", code, null" for a reject.
        String rest = script.substring(script.indexOf(tag) + tag.length(), script.length() - 2);
        if (script.startsWith("window['reject']")) {
            // For a reject, rest is ", 4, null", which splits into "", " 4" and " null", so this
            // gives "error 4".
            return "error " + rest.split(",")[1].trim();
        }
        // substring(2) drops the leading ", " before parsing the JSON value.
        return rest.isEmpty() ? null : new JSONTokener(rest.substring(2)).nextValue();
    }

    /**
     * The values of the page callback name received so far.
     */
    List<JSONObject> progress(String name) throws Exception {
        List<JSONObject> values = new ArrayList<>();
        // Iterates over a copy of the list of scripts.
        for (String script : new ArrayList<>(scripts)) {
            if (script.contains("'" + name + "', ")) {
                // The JSON value starts after the quoted name, a comma and a space, which is
                // name.length() + 4 characters after the match.
                values.add(new JSONObject(script.substring(script.indexOf("'" + name + "', ") + name.length() + 4, script.length() - 2)));
            }
        }
        return values;
    }

    long count(String name) {
        return scripts.stream().filter(script -> script.contains("'" + name + "', ")).count();
    }

    String at(String name) {
        return new File(files, name).getAbsolutePath();
    }

    @Test
    public void fileSystemWritesAppendsCopiesListsAndRemoves() throws Exception {
        // A path that is not a string is rejected with code 1.
        assertEquals("error 1", call("filesystem", "readFile", "{\"root\":\"files\",\"path\":5}"));
        call("filesystem", "createDirectory", "{\"root\":\"files\",\"path\":\"d\"}");
        // writeFile without text is rejected with code 1 and creates nothing for the read below.
        assertEquals("error 1", call("filesystem", "writeFile", "{\"root\":\"files\",\"path\":\"d/a.txt\"}"));
        call("filesystem", "writeFile", "{\"root\":\"files\",\"path\":\"d/a.txt\",\"text\":\"ab\"}");
        // With append the text is added to the end, so the file holds "abcd"; without it, the file
        // would be replaced.
        call("filesystem", "writeFile", "{\"root\":\"files\",\"path\":\"d/a.txt\",\"text\":\"cd\",\"append\":true}");
        assertEquals("abcd", ((JSONObject) call("filesystem", "readFile", "{\"root\":\"files\",\"path\":\"d/a.txt\"}")).getString("text"));
        JSONObject copy = (JSONObject) call("filesystem", "copyFile",
                "{\"source\":{\"root\":\"files\",\"path\":\"d/a.txt\"},\"destination\":{\"root\":\"files\",\"path\":\"d/b.txt\"}}");
        assertEquals("b.txt", copy.getString("name"));
        // The copy reports its own name and its size in bytes: four, for "abcd".
        assertEquals(4, copy.getInt("size"));
        JSONArray list = (JSONArray) call("filesystem", "getFiles", "{\"root\":\"files\",\"path\":\"d\"}");
        assertEquals(2, list.length());
        call("filesystem", "removeFile", "{\"root\":\"files\",\"path\":\"d\",\"recursive\":true}");
        // A recursive remove deletes the directory together with a.txt and b.txt.
        assertFalse(new File(files, "d").exists());
    }

    @Test
    public void imageResizesAndTurnsByExifOrientation() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String data = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // With only a width given, the aspect ratio is kept: 40×20 scaled to width 20 gives height
        // 20 × 20 / 40 = 10.
        JSONObject resized = (JSONObject) call("image", "resize", "{\"data\":\"" + data + "\",\"width\":20,\"format\":1}");
        assertEquals(10, resized.getInt("height"));
        assertTrue(resized.getString("data").length() > 0);
        try (OutputStream out = new FileOutputStream(at("a.jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(at("a.jpg"));
        // Orientation 6 in the EXIF tag means the stored image is shown turned a quarter turn, so
        // the 40×20 bitmap should read as 20 wide and 40 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        JSONObject turned = (JSONObject) call("image", "resize", "{\"inputPath\":\"" + at("a.jpg") + "\",\"outputPath\":\"" + at("b.jpg") + "\",\"format\":0}");
        assertEquals(20, turned.getInt("width"));
        assertEquals(40, turned.getInt("height"));
        assertTrue(new File(at("b.jpg")).length() > 0);
        // A quality of 0 is rejected with code 1.
        assertEquals("error 1", call("image", "resize", "{\"data\":\"" + data + "\",\"quality\":0}"));
    }

    @Test
    public void downloadsTwiceWithProgressAndCancels() throws Exception {
        // A server that stops sending ends the download as a timeout.
        assertEquals("error 1002", call("utilities", "download", "{\"source\":\"" + url + "/slow\"}"));
        for (int i = 0; i < 2; i++) {
            // The second download overwrites the first at the same destination, so the length is
            // 10000 both times rather than 20000.
            JSONObject result = (JSONObject) call("utilities", "download", "{\"source\":\"" + url + "/data\",\"destination\":\"" + at("dl") + "\"}");
            assertEquals(200, result.getInt("httpStatus"));
            assertEquals(10000, new File(at("dl")).length());
        }
        List<JSONObject> downloaded = progress("onDownloadProgress");
        // The last progress callback reports the whole 10000 bytes.
        assertEquals(10000, downloaded.get(downloaded.size() - 1).getInt("current"));
        // A non-HTTP source is rejected with code 1 before any transfer.
        assertEquals("error 1", call("utilities", "download", "{\"source\":\"ftp://localhost/\"}"));
        String id = start("utilities", "download", "{\"source\":\"" + url + "/slow\"}");
        // Waits for at least two progress callbacks beyond those counted so far, so the /slow
        // transfer is known to be under way before it is cancelled.
        pump(() -> count("onDownloadProgress") > downloaded.size() + 1);
        assertEquals(null, call("utilities", "cancelDownload", null));
        // Lets the held handler end, so the server thread does not stay blocked.
        release.countDown();
        // The cancelled download is rejected with 1003, unlike the timeout's 1002.
        assertEquals("error 1003", answer(id));
    }

    @Test
    public void uploadsPartsWithProgressAndCancels() throws Exception {
        // A server that stops answering ends the upload as a timeout.
        assertEquals("error 1002", call("utilities", "upload", "{\"destination\":\"" + url + "/slow\",\"source\":{\"data\":\"x\"}}"));
        Files.write(new File(at("part")).toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        JSONObject result = (JSONObject) call("utilities", "upload", "{\"destination\":\"" + url + "/up\",\"source\":["
                + "{\"path\":\"" + at("part") + "\",\"name\":\"a\",\"filename\":\"a.txt\",\"contentType\":\"text/plain\"},"
                + "{\"data\":\"xy\",\"name\":\"b\",\"base64\":true}]}");
        String body = result.getString("response");
        // A part from a file is sent as binary, with its name, file name and content type in its
        // headers.
        assertTrue(body, body.contains("name=\"a\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\nContent-Transfer-Encoding: binary\r\n\r\nhello\r\n--"));
        // A part flagged base64 is sent encoded, so "xy" appears in the body as "eHk=".
        assertTrue(body, body.contains("Content-Transfer-Encoding: base64\r\n\r\neHk=\r\n\r\n--"));
        // The server echoes the whole body, so the last progress value equals the body's length,
        // which holds while every part is ASCII.
        assertEquals(body.length(), progress("onUploadProgress").get(progress("onUploadProgress").size() - 1).getInt("current"));
        // An empty source list is rejected with code 1.
        assertEquals("error 1", call("utilities", "upload", "{\"destination\":\"" + url + "/up\",\"source\":[]}"));
        // A body larger than the socket buffers, sent while the server waits.
        Files.write(new File(at("big")).toPath(), new byte[32 << 20]);
        String id = start("utilities", "upload", "{\"destination\":\"" + url + "/slow\",\"source\":{\"path\":\"" + at("big") + "\"}}");
        long before = count("onUploadProgress");
        pump(() -> count("onUploadProgress") > before + 1);
        assertEquals(null, call("utilities", "cancelUpload", null));
        release.countDown();
        assertEquals("error 1003", answer(id));
    }

    /**
     * entries alternate name and content, so an odd count would fail on the missing content.
     */
    static void zip(File file, String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Level 0 keeps the entries' bytes as they are.
            out.setLevel(0);
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void unzipsWithProgressAndCancels() throws Exception {
        // a.txt is 70000 bytes, larger than one 65536-byte chunk, so extracting it reports
        // progress more than once.
        zip(new File(at("a.zip")), "a.txt", "x".repeat(70000), "b/c.txt", "second");
        JSONObject result = (JSONObject) call("utilities", "unzip", "{\"source\":\"" + at("a.zip") + "\",\"destination\":\"" + at("out") + "\"}");
        assertEquals("file://" + at("out"), result.getString("destination"));
        assertEquals("second", new String(Files.readAllBytes(new File(at("out/b/c.txt")).toPath()), StandardCharsets.UTF_8));
        JSONObject first = progress("onUnzipProgress").get(0);
        // The first callback comes after one 65536-byte chunk, and total is the entry's 70000
        // bytes.
        assertEquals(65536, first.getInt("current"));
        assertEquals(70000, first.getInt("total"));
        assertEquals(3, progress("onUnzipProgress").size());
        // Without a destination, unzip is rejected with code 1.
        assertEquals("error 1", call("utilities", "unzip", "{\"source\":\"" + at("a.zip") + "\"}"));
        // Progress waits for the page's function names while the test holds them, so the cancel
        // lands after the first chunk.
        String id;
        // While this thread holds bridge.functionNames, any script the bridge tries to send
        // blocks, so the unzip stalls before its next chunk.
        synchronized (bridge.functionNames) {
            id = start("utilities", "unzip", "{\"source\":\"" + at("a.zip") + "\",\"destination\":\"" + at("again") + "\"}");
            // Waits until the first chunk of a.txt is on disk.
            pump(() -> new File(at("again/a.txt")).length() > 0);
            start("utilities", "cancelUnzip", null);
            // Both the unzip and, after cancelling, the cancel wait to answer.
            pump(() -> Thread.getAllStackTraces().entrySet().stream().filter(thread -> Thread.State.BLOCKED == thread.getKey().getState()
                    && Arrays.toString(thread.getValue()).contains("UtilitiesAction.invoke")).count() == 2);
        }
        // Once the lock is released, the cancelled unzip is rejected with 1001.
        assertEquals("error 1001", answer(id));
        // The cancel stopped the unzip before the second entry.
        assertFalse(new File(at("again/b/c.txt")).exists());
    }

    @Test
    public void contentsUpdateChangesWhatTheServerServes() throws Exception {
        // Pages left by earlier tests, each in an app of its own, would unpack theirs again.
        ContentsManager.getInstance().listeners.removeIf(page -> page.get() != activity.contentsFragment);
        // One above the current version, so the load counts as newer.
        int version = ContentsManager.getInstance().contentsVersion + 1;
        zip(new File(at("update.zip")), "index.html", "updated", "new/page.html", "moved",
                "contents.json", "{\"urlRedirect\": {\"pattern\": \"^/moved/(.*)$\", \"target\": \"/new/$1\"}}");
        // A load without a version is rejected with code 1.
        assertEquals("error 1", call("contents", "load", "{\"source\":\"" + at("update.zip") + "\"}"));
        // An archive that can't be unpacked whole is not installed: its second entry is damaged.
        File bad = new File(at("bad.zip"));
        // Level 0 keeps "DAMAGED" as plain bytes in the file, where it can be found and changed.
        zip(bad, "index.html", "first", "b.txt", "DAMAGED");
        byte[] bytes = Files.readAllBytes(bad.toPath());
        // ISO-8859-1 maps each byte to one char, so an index in the text is the same as an index
        // in the bytes.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // The entry's bytes no longer match the checksum stored for it, so reading the entry
        // fails.
        bytes[text.indexOf("DAMAGED")] = 'X';
        Files.write(bad.toPath(), bytes);
        // The damaged archive is rejected with 1001, and the test goes on to expect the contents
        // of the update archive, not those of this one.
        assertEquals("error 1001", call("contents", "load", "{\"version\":" + version + ",\"source\":\"" + at("bad.zip") + "\"}"));
        // A successful load answers with no value; loadUrl names the page to show afterwards.
        assertEquals(null, call("contents", "load", "{\"version\":" + version + ",\"source\":\"" + at("update.zip") + "\",\"loadUrl\":\"/index.html?v=2\"}"));
        // The page may be loaded after the answer arrives, so the test waits for it.
        pump(() -> shadowOf(webView).getLastLoadedUrl().endsWith("/index.html?v=2"));
        // The server now serves the unpacked index.html of the update.
        assertEquals("updated", RunApp.fetch(ContentsManager.getInstance().getBaseUrl() + "/index.html")[1]);
        // The new contents' redirect rule is served (the connection follows it).
        assertEquals("moved", RunApp.fetch(ContentsManager.getInstance().getBaseUrl() + "/moved/page.html")[1]);
        // The manager records the version of the installed update.
        assertEquals(version, ContentsManager.getInstance().contentsVersion);
    }
}
