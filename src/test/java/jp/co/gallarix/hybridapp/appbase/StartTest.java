/*
 * Starts the launcher activity and checks that its WebView was told to load index.html from a
 * localhost server. It then checks that the server answers 200 with exactly the bundled
 * src/main/contents/index.html, read as UTF-8.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import jp.co.gallarix.hybridapp.RunApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherActivityLoadsTheBundledPageFromTheLocalServer() throws Exception {
        BaseActivity activity = RunApp.start();
        String url = shadowOf(activity.contentsFragment.webView).getLastLoadedUrl();
        assertTrue(url, url.matches("http://localhost:\\d+/(.*/)?index\\.html"));
        String[] response = RunApp.fetch(url);
        assertEquals("200", response[0]);
        // The path is relative to the working directory, so the test runs from the project root.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/contents/index.html")), StandardCharsets.UTF_8), response[1]);
    }
}
