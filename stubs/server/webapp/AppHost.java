/*
 * Stand-in for the Android device that starts the app: Robolectric hosts MainActivity, and this
 * class plays the WebView renderer's part, which Robolectric's WebView lacks. It publishes the
 * bundled web app as a newer release on the update server stand-in, launches the app, shows its
 * first page, waits for the release to be staged and offered, and lets the page agree to it.
 * Run: mvn -q test -Dtest=AppHost
 */
package webapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valralia.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        UpdateServer.main(new String[] {"src/main/assets/public", "2026121601", "8", "8"});
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        WebView page = (WebView) shadowOf(app.get()).getContentView();
        WebViewClient renderer = shadowOf(page).getWebViewClient();
        renderer.onPageCommitVisible(page, shadowOf(page).getLastLoadedUrl());
        System.out.println("Showing " + shadowOf(page).getLastLoadedUrl() + " from the bundled app");
        for (long end = System.currentTimeMillis() + 60_000; shadowOf(Looper.getMainLooper()).isIdle(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("No update was offered");
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Staged and offered: " + shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        renderer.onPageCommitVisible(page, shadowOf(page).getLastLoadedUrl());
        System.out.println("The page agreed: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        System.out.println("Update state: " + app.get().getSharedPreferences("signed-web-updates", 0).getAll());
        app.pause().stop().destroy();
    }
}
