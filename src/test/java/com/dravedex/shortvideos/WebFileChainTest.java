/*
 * Tests the file chain behind the preload WebView's request hook against a local HTTP server.
 * Bundled files must come from the package, and other files are fetched once and then served from
 * the cache. Paths without an extension, or answered with 404, return null so the WebView loads
 * them itself. The asked list records each path the server saw.
 */
package com.dravedex.shortvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebFileChainTest {
    final List<String> asked = new ArrayList<>();
    HttpServer server;
    String base;
    MainActivity activity;

    /** Plays the remote server: /files/* is served, /old/* redirects there, anything else is 404. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            if (path.startsWith("/old/")) {
                exchange.getResponseHeaders().set("Location", base + path.replace("/old/", "/files/"));
                // Length -1 sends no body, as with the 404 below.
                exchange.sendResponseHeaders(302, -1);
            } else if (path.startsWith("/files/")) {
                byte[] body = ("served " + path).getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // Launched after the server starts and with startApp run, so mPreloadWebView exists for
        // load().
        activity = MainActivityTest.started();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Restores the default locale that the language test changes, so later tests see lang=0.
        Locale.setDefault(Locale.US);
    }

    String load(String url) throws Exception {
        WebViewClient client = shadowOf(activity.mPreloadWebView).getWebViewClient();
        WebResourceResponse response = client.shouldInterceptRequest(activity.mPreloadWebView, url);
        // Renders a response as its MIME type, a space and its body, or null when the hook
        // declines the URL.
        return response == null ? null : response.getMimeType() + " " + new String(response.getData().readAllBytes());
    }

    @Test
    public void bundledFilesAreServedWithoutTheNetwork() throws Exception {
        assertTrue(load(base + "/apps/all.json").startsWith("application/json {"));
        assertTrue(load(base + "/apps/video1.png").startsWith("image/png "));
        assertEquals(0, asked.size());
    }

    @Test
    public void otherFilesAreDownloadedOnceIntoTheCache() throws Exception {
        assertEquals("text/css served /files/page.css", load(base + "/files/page.css"));
        // anim.gif is fetched from the server as /files/anim yet cached under anim.gif. The moved
        // script follows the 302, so the server sees both paths.
        assertEquals("image/gif served /files/anim", load(base + "/files/anim.gif"));
        assertEquals("application/x-javascript served /files/moved.js", load(base + "/old/moved.js"));
        assertTrue(new File(Utils.getCacheName(activity, "anim.gif")).exists());
        // With the server down, page.css still loads and asked gains no second entry, so it came
        // from the cache.
        server.stop(0);
        assertEquals("text/css served /files/page.css", load(base + "/files/page.css"));
        assertEquals(Arrays.asList("/files/page.css", "/files/anim", "/old/moved.js", "/files/moved.js"), asked);
    }

    @Test
    public void nonFilesAndServerMissesAreLeftToTheWebView() throws Exception {
        // /files/list has no extension and is declined without any request. lost.css is requested
        // once, and its 404 gives null.
        assertNull(load(base + "/files/list"));
        assertNull(load(base + "/nothing/lost.css"));
        assertEquals(Arrays.asList("/nothing/lost.css"), asked);
    }

    @Test
    public void appsPageUrlCarriesPackageAndLanguage() throws Exception {
        // A Taiwan locale gives lang=1 in the preload URL, and a China locale gives 2 from
        // getLang().
        Locale.setDefault(Locale.TAIWAN);
        MainActivity chinese = MainActivityTest.started();
        assertTrue(shadowOf(chinese.mPreloadWebView).getLastLoadedUrl().endsWith("/apps.html?pn=com.dravedex.shortvideos&lang=1"));
        Locale.setDefault(Locale.CHINA);
        assertEquals(2, Utils.getLang());
    }
}
