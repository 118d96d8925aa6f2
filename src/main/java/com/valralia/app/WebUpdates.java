/*
 * Fetches, verifies and stages signed web bundles, and chooses which staged bundle the app boots.
 * A single worker thread fetches the signed manifest, checks it against a certificate in the app
 * assets, downloads the named archive, compares its hash, unpacks it to staging, renames it to
 * v<version> and records "ready" in shared preferences. Preference keys follow each boot:
 * selectRelease sets "booting", committed() moves it to "active", and a launch that still finds
 * "booting" copies it to "failed". A release is offered only if it is newer than both BUNDLED and
 * the running version and is not the failed one.
 */
package com.valralia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class WebUpdates {
    /**
     * Version of the web bundle shipped inside the app; any downloaded release must be greater
     * than this.
     */
    static final long BUNDLED = 2026120501L;

    private static final String UPDATE_URL = "https://webapp.example/android-updates/";
    private static final int NATIVE_VERSION = 8;

    private final Context context;
    private final File root;
    private final SharedPreferences prefs;
    private final ScheduledExecutorService worker =
        Executors.newSingleThreadScheduledExecutor();
    /**
     * Written on the UI thread when a release is selected and read by hasPending on the worker
     * thread.
     */
    private volatile long runningVersion = BUNDLED;
    private volatile long lastAttempt;
    /**
     * Run on the worker thread, never on the UI thread.
     */
    private Runnable readyListener;

    WebUpdates(Context source) {
        context = source.getApplicationContext();
        root = new File(source.getFilesDir(), "signed-web-updates");
        root.mkdirs();
        prefs = source.getSharedPreferences("signed-web-updates", Context.MODE_PRIVATE);
    }

    File selectAtLaunch() {
        return selectRelease(true);
    }

    File selectPending() {
        return selectRelease(false);
    }

    boolean hasPending() {
        long version = prefs.getLong("ready", 0);
        // For example, with ready set to 7 and runningVersion already 7, nothing is pending. The
        // same holds when failed is also 7.
        return version > Math.max(BUNDLED, runningVersion)
            && version != prefs.getLong("failed", 0);
    }

    void onReady(Runnable listener) {
        readyListener = listener;
    }

    private File selectRelease(boolean atLaunch) {
        long version = prefs.getLong("ready", 0);
        long previousBoot = prefs.getLong("booting", 0);
        // A release still marked as booting at launch never committed a page, so it is treated as failed.
        if (atLaunch && previousBoot > 0) {
            // commit() writes synchronously, so the failed mark is on disk before a new release is
            // chosen below.
            prefs.edit().putLong("failed", previousBoot).remove("booting")
                .commit();
        }
        // Runs after the failure mark, so a release that failed on the previous launch is rejected
        // right away.
        if (version <= Math.max(BUNDLED, runningVersion)
            || version == prefs.getLong("failed", 0)) return null;
        File release = new File(root, "v" + version);
        // .complete is written only after unpacking succeeds, so a half-built directory is never
        // booted.
        if (!new File(release, ".complete").isFile()
            || !new File(release, "index.html").isFile()) return null;
        // The booting mark is stored before the bundle loads, so if the app dies before a page
        // commits, the next launch treats this version as failed.
        prefs.edit().putLong("booting", version).commit();
        // Raising runningVersion makes hasPending false for this version, so it is not offered
        // twice.
        runningVersion = version;
        return release;
    }

    void committed() {
        long loaded = prefs.getLong("booting", 0);
        if (loaded > 0) {
            prefs.edit().putLong("active", loaded).remove("booting").apply();
        }
    }

    private void tryCheck() {
        // Example: onResume runs the check at once, so the scheduled first check one second later
        // is skipped because it falls within the 30-second window.
        if (System.currentTimeMillis() - lastAttempt < 30_000) return;
        lastAttempt = System.currentTimeMillis();
        try {
            synchronized (WebUpdates.class) {
                check();
            }
        } catch (Exception unavailable) {
            // Only the exception class is logged, so message contents do not reach the log.
            Log.w("OjudeUpdates", "Update check unavailable: "
                + unavailable.getClass().getSimpleName());
        }
    }

    private void notifyReady() {
        if (hasPending() && readyListener != null) readyListener.run();
    }

    void foreground() {
        // Checking isShutdown avoids the RejectedExecutionException that execute throws after
        // stop().
        if (!worker.isShutdown()) worker.execute(() -> {
            notifyReady();
            tryCheck();
        });
    }

    void start() {
        // Checks begin after 1 second and repeat 15 minutes after each one ends. Ready notices
        // every 10 seconds keep offering a staged release the page has declined.
        worker.scheduleWithFixedDelay(this::tryCheck, 1, 15 * 60, TimeUnit.SECONDS);
        worker.scheduleWithFixedDelay(this::notifyReady, 3, 10, TimeUnit.SECONDS);
    }

    void stop() {
        // Interrupting the worker lets transfer abort a download between reads.
        worker.shutdownNow();
    }

    private void check() throws Exception {
        byte[] envelope = fetch("update.json", 64 * 1024);
        JSONObject wrapper = new JSONObject(new String(
            envelope, StandardCharsets.UTF_8));
        byte[] payload = Base64.decode(wrapper.getString("payload"), Base64.DEFAULT);
        byte[] signature = Base64.decode(wrapper.getString("signature"), Base64.DEFAULT);
        try (InputStream certificate =
            context.getAssets().open("web-update-cert.der")) {
            WebUpdateVerifier.verify(payload, signature, certificate);
        }

        JSONObject manifest = new JSONObject(new String(
            payload, StandardCharsets.UTF_8));
        long version = manifest.getLong("version");
        String expectedHash = manifest.getString("sha256");
        // A release that is not newer than the bundled or already-ready version, or whose native
        // range excludes 8, is ignored without error. For example, maxNative 7 skips it.
        if (version <= Math.max(BUNDLED, prefs.getLong("ready", 0))
            || NATIVE_VERSION < manifest.getInt("minNative")
            || NATIVE_VERSION > manifest.getInt("maxNative")) return;
        // The archive name must contain the signed hash, which also makes it match the only bundle
        // name transfer accepts.
        if (!expectedHash.matches("[0-9a-f]{64}")
            || !manifest.getString("file").equals("bundle-" + expectedHash + ".zip")) {
            throw new SecurityException("Invalid release");
        }

        // These fixed scratch names are shared by every check, also by the worker of a destroyed
        // activity that is still unpacking; the lock in tryCheck keeps two from running at once.
        File archive = new File(root, "download.tmp");
        File staging = new File(root, "staging");
        File directory = new File(root, "v" + version);
        try {
            download(manifest.getString("file"), archive, 40L * 1024 * 1024);
            if (!WebUpdateVerifier.sha256(archive).equals(expectedHash)) {
                throw new SecurityException("Corrupt update");
            }
            erase(staging);
            WebUpdateVerifier.unpack(archive, staging);
            try (OutputStream marker = new FileOutputStream(
                    new File(staging, ".complete"))) {
                marker.write(expectedHash.getBytes(
                    StandardCharsets.US_ASCII));
            }
            // An old copy of the same version is cleared first so the rename has a free target.
            if (directory.exists()) erase(directory);
            if (!staging.renameTo(directory)) throw new IOException("Cannot finish update");
            // The ready version is committed before notifying, so hasPending sees it.
            prefs.edit().putLong("ready", version).commit();
            notifyReady();
            // Keep only the new release and the one currently active.
            long active = prefs.getLong("active", 0);
            File[] items = root.listFiles();
            if (items != null) for (File item : items) {
                if (item.isDirectory() && item.getName().matches("v[0-9]+")
                    && !item.equals(directory) && !item.getName().equals("v" + active)) {
                    erase(item);
                }
            }
        } finally {
            // This runs on success too. Staging was renamed by then, so erase finds nothing and
            // returns.
            archive.delete();
            erase(staging);
        }
    }

    private byte[] fetch(String file, long limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        transfer(file, output, limit);
        return output.toByteArray();
    }

    private void download(String file, File destination, long limit) throws Exception {
        try (OutputStream output = new FileOutputStream(destination)) {
            transfer(file, output, limit);
        }
    }

    private void transfer(String file, OutputStream destination, long limit)
            throws Exception {
        // Only the manifest and hash-named bundles can be requested, so the manifest cannot point
        // the download at another path.
        if (!file.matches("update\\.json|bundle-[0-9a-f]{64}\\.zip")) {
            throw new SecurityException("Invalid update URL");
        }
        HttpURLConnection connection = (HttpURLConnection)
            new URL(UPDATE_URL + file).openConnection();
        // A redirect is not followed, so any 3xx reply fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Update unavailable");
            }
            // An unknown length is reported as -1 and passes this check; the read loop still
            // enforces the limit.
            if (connection.getContentLengthLong() > limit) {
                throw new IOException("Update too large");
            }
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[32768];
                long total = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException();
                    }
                    total += read;
                    if (total > limit) throw new IOException("Update too large");
                    destination.write(buffer, 0, read);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private void erase(File file) throws IOException {
        // Anything outside root, including root itself because of the trailing separator, is
        // refused before deletion.
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new SecurityException("Unsafe update path");
        }
        if (file.isDirectory()) {
            File[] items = file.listFiles();
            if (items != null) for (File item : items) erase(item);
        }
        if (file.exists() && !file.delete()) throw new IOException("Cannot clear incomplete update");
    }
}
