/*
 * Runs MainActivity under Robolectric against a local HTTPS update server that is started once and
 * shared by every test, with a temp site folder that is emptied before each test. Each test seeds
 * the "signed-web-updates" preferences and version folders, or publishes a signed release, then
 * launches the activity. It then checks what the WebView client serves and which of the "ready",
 * "booting", "active" and "failed" keys hold which version. Background work is observed by polling
 * with waitFor, and by offered, which waits for a message posted to the main looper and runs it.
 */
package com.valralia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import webapp.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One past WebUpdates.BUNDLED, so a release at this version counts as newer than the bundled
     * web app.
     */
    private static final long NEXT = WebUpdates.BUNDLED + 1;
    /**
     * Static, like the server, so both outlive a single test; stopServer shuts the server down
     * once after the last test.
     */
    private static File site;
    private static HttpsServer server;
    private ActivityController<MainActivity> app;

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Starts the server inside a test, where its TLS comes from the same provider as the app's. */
    @Before
    public void clearSite() throws Exception {
        if (server == null) {
            site = Files.createTempDirectory("android-updates").toFile();
            server = UpdateServer.serve(site);
        }
        // Only top-level files are removed, which is all publish creates, so each test starts with
        // no update.json or bundle on the site.
        for (File file : site.listFiles()) file.delete();
    }

    @After
    public void close() {
        // closingAbortsADownloadBetweenReads destroys the activity itself, and destroying it a
        // second time is skipped here.
        if (!app.get().isDestroyed()) app.pause().stop().destroy();
    }

    private WebView launch() {
        // JUnit makes a new instance per test, so app is null at a test's first launch; a later
        // launch in the same test first tears down the previous activity.
        if (app != null) close();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // The content view is the bridge's WebView, whose client decides what each app URL
        // returns.
        return (WebView) shadowOf(app.get()).getContentView();
    }

    /**
     * Asks the WebView client for the app root as the renderer would, so the result shows which
     * folder the bridge currently serves: bundled assets or a version folder.
     */
    private static String served(WebView view) throws Exception {
        return new String(shadowOf(view).getWebViewClient()
            .shouldInterceptRequest(view, "https://webapp.example/").getData().readAllBytes(),
            StandardCharsets.UTF_8);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("signed-web-updates", 0);
    }

    /**
     * root("") is the updates folder itself, whose listing assertNothingStaged compares against an
     * empty list.
     */
    private static File root(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "signed-web-updates/" + name);
    }

    private static String bundled() throws Exception {
        return new String(RuntimeEnvironment.getApplication().getAssets().open("public/index.html")
            .readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Fakes a finished download: a version folder with its .complete marker and an index.html
     * reading "staged", plus "ready" pointing at it; commit writes synchronously, so the value is
     * in place before launch.
     */
    private static void stage(long version) throws Exception {
        root("v" + version).mkdirs();
        Files.writeString(root("v" + version + "/.complete").toPath(), "");
        Files.writeString(root("v" + version + "/index.html").toPath(), "staged");
        prefs().edit().putLong("ready", version).commit();
    }

    /** Publishes a web bundle whose index.html reads "release", leaving out the named files. */
    private static void publish(long version, int minNative, int maxNative, String... without) throws Exception {
        File bundle = Files.createTempDirectory("bundle").toFile();
        // A name in without is left out of the bundle; passing "" leaves out nothing, because no
        // required name is empty.
        for (String name : WebUpdateVerifierTest.REQUIRED) {
            if (!List.of(without).contains(name)) Files.writeString(new File(bundle, name).toPath(), "release");
        }
        UpdateServer.publish(bundle, site, version, minNative, maxNative);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms and fails with "Timed out" once 20 seconds have passed without the
        // condition holding.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
        }
    }

    /** Waits for the worker's ready notice to reach the UI thread and runs it there. */
    private static void offered() throws Exception {
        // A main looper that is no longer idle means the worker has posted something to it; idle()
        // then runs it on the test thread.
        waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertNothingStaged(long ready) {
        assertEquals(ready, prefs().getLong("ready", 0));
        assertEquals(List.of(), List.of(root("").list()));
    }

    @Test
    public void launchesOnBundledApp() throws Exception {
        WebView view = launch();
        assertEquals("https://webapp.example/", shadowOf(view).getLastLoadedUrl());
        assertEquals(bundled(), served(view));
    }

    @Test
    public void launchesOnStagedRelease() throws Exception {
        stage(NEXT);
        assertEquals("staged", served(launch()));
        assertEquals(NEXT, prefs().getLong("booting", 0));
    }

    @Test
    public void onlyAPageOfTheAppConfirmsTheBoot() throws Exception {
        stage(NEXT);
        WebView view = launch();
        // A page from another origin leaves the boot unconfirmed, so "booting" still holds NEXT.
        shadowOf(view).getWebViewClient().onPageCommitVisible(view, "https://other.example/");
        assertEquals(NEXT, prefs().getLong("booting", 0));
        // A page of the app's origin confirms the boot, moving NEXT from "booting" to "active".
        shadowOf(view).getWebViewClient().onPageCommitVisible(view, "https://webapp.example/index.html");
        assertEquals(NEXT, prefs().getLong("active", 0));
        assertFalse(prefs().contains("booting"));
    }

    @Test
    public void aBootThatNeverShowedAPageFallsBackForGood() throws Exception {
        stage(NEXT);
        // Launching with "booting" already set simulates a previous start of NEXT that crashed
        // before any page was shown.
        prefs().edit().putLong("booting", NEXT).commit();
        assertEquals(bundled(), served(launch()));
        assertEquals(NEXT, prefs().getLong("failed", 0));
        // The second launch must still serve the bundled app, although "ready" still names NEXT,
        // because NEXT is now recorded as failed.
        assertEquals(bundled(), served(launch()));
        assertFalse(prefs().contains("booting"));
    }

    @Test
    public void closingAbortsADownloadBetweenReads() throws Exception {
        publish(NEXT, 8, 8);
        File bundle = site.listFiles((folder, name) -> name.startsWith("bundle-"))[0];
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        // This more specific context takes the bundle's path from the server's general
        // /android-updates/ handler, which HttpServer chooses by longest matching path. It sends
        // one byte, then stalls until the test has destroyed the activity.
        server.createContext("/android-updates/" + bundle.getName(), exchange -> {
            byte[] body = Files.readAllBytes(bundle.toPath());
            exchange.sendResponseHeaders(200, body.length);
            OutputStream output = exchange.getResponseBody();
            output.write(body, 0, 1);
            output.flush();
            started.countDown();
            try {
                closed.await(20, TimeUnit.SECONDS);
                output.write(body, 1, body.length - 1);
            } catch (Exception gone) {
            }
            exchange.close();
        });
        try {
            launch();
            assertTrue(started.await(20, TimeUnit.SECONDS));
            app.pause().stop().destroy();
            closed.countDown();
            waitFor(() -> !ShadowLog.getLogsForTag("OjudeUpdates").isEmpty());
        } finally {
            // Removed in finally so that later tests get the normal handler for this path again,
            // even when an assertion above fails.
            server.removeContext("/android-updates/" + bundle.getName());
        }
        assertEquals("Update check unavailable: InterruptedIOException",
            ShadowLog.getLogsForTag("OjudeUpdates").get(0).msg);
        assertNothingStaged(0);
    }

    @Test
    public void checkStagesAPublishedReleaseAndKeepsOnlyTheActiveOne() throws Exception {
        // v5 is an older folder that is neither active nor ready, so the check must delete it
        // while keeping v6, which is active.
        root("v5").mkdirs();
        root("v6").mkdirs();
        prefs().edit().putLong("active", 6).commit();
        publish(NEXT, 8, 8);
        launch();
        // The removal of v5 marks the end of the check's cleanup, after which the staged state can
        // be asserted.
        waitFor(() -> !root("v5").exists());
        assertEquals(NEXT, prefs().getLong("ready", 0));
        assertTrue(root("v" + NEXT + "/.complete").isFile());
        assertEquals(List.of("v" + NEXT, "v6"), List.of(root("").list()).stream().sorted().toList());
    }

    @Test
    public void aStagedReleaseIsSwappedInOnlyWhenThePageAgrees() throws Exception {
        // A native range of 1–99 admits the app's native version, so the release is both staged
        // and offered.
        publish(NEXT, 1, 99);
        WebView view = launch();
        offered();
        assertEquals("Boolean(window.ojudeCanApplyAndroidUpdate && window.ojudeCanApplyAndroidUpdate())",
            shadowOf(view).getLastEvaluatedJavascript());
        ValueCallback<String> page = shadowOf(view).getLastEvaluatedJavascriptCallback();
        // A page that declines leaves the bundled app in place and shows no toast.
        page.onReceiveValue("false");
        assertEquals(bundled(), served(view));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Agreement swaps the base path to the release at once, shows the toast, and marks NEXT as
        // "booting" until a page confirms it.
        page.onReceiveValue("true");
        assertEquals("release", served(view));
        assertEquals("Ojúde has been updated", ShadowToast.getTextOfLatestToast());
        assertEquals(NEXT, prefs().getLong("booting", 0));
    }

    @Test
    public void resumeOffersAgainButChecksAtMostEvery30Seconds() throws Exception {
        publish(NEXT, 8, 8);
        launch();
        offered();
        // Replaces update.json on the same site, so a fresh check would now find NEXT + 1.
        publish(NEXT + 1, 8, 8);
        app.pause().resume();
        offered();
        // The second resume's notice runs on the worker after the first resume's check is done.
        app.pause().resume();
        offered();
        assertEquals(NEXT, prefs().getLong("ready", 0));
        // The resumes came within 30 seconds of the launch's check, so they only offered NEXT
        // again and never fetched NEXT + 1.
        assertFalse(root("v" + (NEXT + 1)).exists());
    }

    @Test
    public void refusedReleasesStageNothingAndLogTheExceptionClassAlone() throws Exception {
        // Round 0 alters the signed payload's first character, so the signature no longer matches.
        // Round 1 replaces the archive with other bytes, so its hash no longer matches. Round 2
        // re-signs a manifest whose file name disagrees with its sha256. Round 3 omits a required
        // file.
        for (int i = 0; i < 4; i++) {
            clearSite();
            publish(NEXT, 8, 8, i == 3 ? "native-bridge.js" : "");
            Path envelope = new File(site, "update.json").toPath();
            File bundle = site.listFiles((folder, name) -> name.startsWith("bundle-"))[0];
            if (i == 0) {
                Files.writeString(envelope, Files.readString(envelope).replace("payload\": \"e", "payload\": \"f"));
            } else if (i == 1) {
                Files.writeString(bundle.toPath(), "not the signed archive");
            } else if (i == 2) {
                UpdateServer.sign(site, String.format("{\"version\": %d, \"sha256\": \"%s\", \"file\": \"bundle-%s.zip\", "
                    + "\"minNative\": 8, \"maxNative\": 8}", NEXT, bundle.getName().substring(7, 71), "0".repeat(64)));
            }
            launch();
            // Logs build up across the rounds of this one test, so round i is finished once there
            // are i + 1 entries.
            int logged = i + 1;
            waitFor(() -> ShadowLog.getLogsForTag("OjudeUpdates").size() == logged);
            assertEquals("Update check unavailable: " + (i == 3 ? "IOException" : "SecurityException"),
                ShadowLog.getLogsForTag("OjudeUpdates").get(i).msg);
            assertNothingStaged(0);
        }
    }

    @Test
    public void releasesNotNewerOrOutsideNativeVersion8AreSkippedSilently() throws Exception {
        // A ready version without its folder keeps a notice pending, which marks each check's end.
        prefs().edit().putLong("ready", NEXT).commit();
        // Each row holds a version, minNative and maxNative: the first is no newer than the
        // "ready" version, and the other two have native ranges that leave out 8.
        long[][] releases = {{NEXT, 8, 8}, {NEXT + 1, 9, 99}, {NEXT + 1, 1, 7}};
        for (long[] release : releases) {
            clearSite();
            publish(release[0], (int) release[1], (int) release[2]);
            launch();
            offered();
            app.pause().resume();
            offered();
            assertEquals(List.of(), ShadowLog.getLogsForTag("OjudeUpdates"));
            assertNothingStaged(NEXT);
        }
    }
}
