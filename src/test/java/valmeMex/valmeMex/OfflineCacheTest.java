/*
 * Exercises the offline cache end to end against a local MockWebServer. The page asks through
 * cacheFiles for a template's URLs, the files are stored in the "offline" folder under the files
 * dir, recorded in the CachedFilesForTemplate table, and later served by the WebView client once
 * that template is current. The dispatcher gives each path prefix its own outcome, so one request
 * list can cover every download result. Helpers read the table directly and run the dump plugins
 * with an in-memory context, so their output can be compared as text.
 */
package valmeMex.valmeMex;

import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.stetho.dumpapp.DumperContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.apache.commons.cli.GnuParser;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.debug.LogDumpAppPlugin;
import valmeMex.valmeMex.debug.OfflineCacheDumpAppPlugin;
import valmeMex.valmeMex.storage.AppSheetDatabaseOpenHelper;
import valmeMex.valmeMex.storage.OfflineCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    private File offline;

    @Before
    public void setUp() throws Exception {
        // Prefixes are checked in order: /fail drops the connection, /bare has a body but no
        // content type, /missing is a 404, and anything else is a 200. Every non-fail response is
        // text/css with a body naming its path, e.g. /a.css gives "body of /a.css", which later
        // assertions compare against.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/fail")) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                if (request.getPath().startsWith("/bare")) {
                    return new MockResponse().setBody("no type");
                }
                return new MockResponse().setResponseCode(request.getPath().startsWith("/missing") ? 404 : 200)
                        .setHeader("Content-Type", "text/css").setBody("body of " + request.getPath());
            }
        });
        server.start();
        // the cache path is kept for the process; each test's application has its own files dir
        ReflectionHelpers.setStaticField(OfflineCache.class, "offlineCachePath", null);
        activity = App.launch();
        // Resolved after the launch, because the files dir comes from the application that the
        // launch sets up.
        offline = new File(AppSheetApplication.getFilesDirPath(), "offline");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Absolute URL on the server's port, so the exact strings stored in the table can be rebuilt
     * in assertions.
     */
    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Builds the JSON array by plain joining, e.g. ("x", "y") gives ["x","y"]; nothing is escaped,
     * so the URLs must not contain quotes or backslashes.
     */
    private void cache(String template, String callback, String... urls) throws Exception {
        App.js(activity, "cacheFiles", "[\"" + String.join("\",\"", urls) + "\"]", template, callback);
    }

    /**
     * Ordered by Url so comparisons are stable. A null FileName is shown as " (no file)": the URL
     * is listed for the template, but no file is stored for it.
     */
    private List<String> rows(String template) {
        List<String> urls = new ArrayList<>();
        SQLiteDatabase db = new AppSheetDatabaseOpenHelper(activity).getReadableDatabase();
        android.database.Cursor cursor = db.rawQuery("SELECT Url, FileName FROM CachedFilesForTemplate WHERE TemplateId = ? ORDER BY Url", new String[] {template});
        while (cursor.moveToNext()) {
            urls.add(cursor.getString(0) + (cursor.isNull(1) ? " (no file)" : ""));
        }
        cursor.close();
        return urls;
    }

    /**
     * Stdin is empty, and stdout and stderr share one buffer, so usage messages end up in the same
     * returned string.
     */
    private String dump(Object plugin, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DumperContext context = new DumperContext(new ByteArrayInputStream(new byte[0]), new PrintStream(out), new PrintStream(out), new GnuParser(), Arrays.asList(args));
        ((com.facebook.stetho.dumpapp.DumperPlugin) plugin).dump(context);
        return out.toString("UTF-8");
    }

    @Test
    public void cachesFilesAndServesThemForTheCurrentTemplate() throws Exception {
        cache("tmpl", "cached()", url("/a.css"), url("/b.css"));
        // Collects the evaluated scripts up to the callback; the completion call with
        // 'CacheChanged' is then awaited as the last script.
        List<String> scripts = App.scriptsUntil(activity, "cached()");
        App.waitFor(() -> App.page(activity).getLastEvaluatedJavascript().equals("onCachingComplete('CacheChanged');"));
        assertTrue(scripts.containsAll(Arrays.asList("onCachingProgress(2, 0);", "onCachingProgress(2, 1);")));
        assertEquals(Arrays.asList(url("/a.css"), url("/b.css")), rows("tmpl"));
        // One stored file per cached URL.
        assertEquals(2, offline.list().length);

        WebView webView = App.webView(activity);
        WebViewClient client = App.page(activity).getWebViewClient();
        // Cached files are not served until their template is made current.
        assertNull(client.shouldInterceptRequest(webView, url("/a.css")));
        App.js(activity, "setCurrentTemplate", "tmpl");
        WebResourceResponse response = client.shouldInterceptRequest(webView, url("/a.css"));
        assertEquals("text/css", response.getMimeType());
        assertEquals("body of /a.css", IOUtils.toString(response.getData(), StandardCharsets.UTF_8));
        // An uncached URL gives null, so the WebView fetches it normally.
        assertNull(client.shouldInterceptRequest(webView, url("/other.css")));
    }

    @Test
    public void newListsReplaceOldOnesAndSkipBadUrls() throws Exception {
        cache("tmpl", "first()", url("/a.css"), url("/b.css"));
        App.scriptsUntil(activity, "first()");
        // The second list replaces the first: /a.css is dropped, the duplicate /c.css counts once,
        // and blank entries are skipped. /fail and /missing stay as rows without a file, and /bare
        // is stored even though it has no content type.
        cache("tmpl", "second()", url("/b.css"), url("/c.css"), url("/c.css"), "", "  ", url("/fail.css"), url("/missing.css"), url("/bare"));
        App.scriptsUntil(activity, "second()");
        assertEquals(Arrays.asList(url("/b.css"), url("/bare"), url("/c.css"), url("/fail.css") + " (no file)", url("/missing.css") + " (no file)"), rows("tmpl"));
        // Files for /b.css, /bare and /c.css only.
        assertEquals(3, offline.list().length);

        // Invalid JSON runs no callback to wait for, hence the fixed sleep; the five rows must
        // survive it.
        App.js(activity, "cacheFiles", "not json", "tmpl", "never()");
        Thread.sleep(200);
        assertEquals(5, rows("tmpl").size());
    }

    @Test
    public void queuedRequestsAllRunAndClearingTwiceIsSafe() throws Exception {
        // Three requests are issued back to back, and each template must still end up with its own
        // row.
        cache("one", "one()", url("/1.css"));
        cache("two", "two()", url("/2.css"));
        cache("three", "three()", url("/3.css"));
        App.waitFor(() -> (rows("one").toString() + rows("two") + rows("three")).equals(
                "[" + url("/1.css") + "][" + url("/2.css") + "][" + url("/3.css") + "]"));

        App.js(activity, "clearCache");
        // The second clear runs on an already empty cache and must not fail; both results are
        // checked without waiting.
        App.js(activity, "clearCache");
        assertTrue(rows("one").isEmpty() && rows("three").isEmpty());
        assertEquals(0, offline.list().length);
    }

    @Test
    public void restartLoadsRowsAndDeletesOrphans() throws Exception {
        cache("tmpl", "cached()", url("/a.css"));
        App.scriptsUntil(activity, "cached()");
        // A file in the cache folder that no row refers to.
        File orphan = new File(offline, "orphan");
        assertTrue(orphan.createNewFile());

        // A second launch reads the rows back from the database and deletes untracked files; the
        // deletion is awaited.
        MainActivity restarted = App.launch();
        App.waitFor(() -> !orphan.exists());
        App.js(restarted, "setCurrentTemplate", "tmpl");
        WebViewClient client = App.page(restarted).getWebViewClient();
        // The cached file is still served after the relaunch once its template is current.
        assertEquals("text/css", client.shouldInterceptRequest(App.webView(restarted), url("/a.css")).getMimeType());
    }

    @Test
    public void dumpsListPrintClearLogAndUsage() throws Exception {
        cache("tmpl", "cached()", url("/a.css"));
        App.scriptsUntil(activity, "cached()");
        OfflineCacheDumpAppPlugin plugin = OfflineCacheDumpAppPlugin.getInstance();

        String list = dump(plugin, "list");
        assertTrue(list, list.contains("tmpl:\n\ttotal file count: 1\n\tcached file count: 1\n\tspace used: 0.01 MB\n"));
        assertTrue(list, list.contains("there are 0 orphaned files"));

        String file = offline.list()[0];
        // print writes the file's contents as Base64 followed by a newline.
        assertEquals(Base64.getEncoder().encodeToString("body of /a.css".getBytes(StandardCharsets.UTF_8)) + "\n", dump(plugin, "print", file));

        // No command, or an unknown one, prints usage.
        assertTrue(dump(plugin).contains("usage"));
        assertTrue(dump(plugin, "nonsense").contains("usage"));
        // The log plugin lists interface calls, including the cacheFiles call made above.
        assertTrue(dump(new LogDumpAppPlugin()).contains("JeeneeAndroid - cacheFiles"));

        dump(plugin, "clear");
        // Clearing twice must leave the folder and the table empty without failing.
        dump(plugin, "clear");
        assertEquals(0, offline.list().length);
        assertTrue(rows("tmpl").isEmpty());
    }
}
