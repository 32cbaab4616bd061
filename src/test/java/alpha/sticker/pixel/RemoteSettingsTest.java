/*
 * Checks that AppSettings serves its raw values until a refresh fetched from a local HTTP server
 * replaces them, that WhatsNewConfig refreshes itself from the same server once its values are
 * old, and that a failed refresh which is not ignored restores the raw values. Refreshes run
 * asynchronously, so each step blocks on a latch that the completion callback counts down.
 */
package alpha.sticker.pixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import alpha.sticker.maker.R;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {

    /**
     * The latch falls only when the refresh calls back, and that happens on failure too, since the
     * refresh against a closed port is awaited the same way. A callback that never comes fails the
     * test after 20 seconds instead of hanging it.
     */
    private static void refresh(AppSettings settings, boolean ignoreFail) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        settings.refreshAsyncThen(ignoreFail, done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is that of the UTF-8 bytes rather than of the string, so the
            // Content-Length stays right for any body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Test
    public void rawValuesUntilARefreshFromTheUrlOnThisMachineReplacesThemAndAFailedOneRestoresThem() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(ctx);
        assertEquals("0", settings.getString("forceGiphyKey70", null));
        // nothing listens at the settings URL yet: the raw values stay
        refresh(settings, false);
        assertEquals("0", settings.getString("forceGiphyKey70", null));

        Uri appUrl = Uri.parse(ctx.getString(R.string.remote_app_settings_url1));
        // The server is bound to the host and port of the app-settings URL. The what's-new URL is
        // served on this same server by its path alone, so both URLs must share host and port.
        HttpServer server = HttpServer.create(new InetSocketAddress(appUrl.getHost(), appUrl.getPort()), 0);
        serve(server, appUrl.getPath(), "forceGiphyKey70=1\n");
        serve(server, Uri.parse(ctx.getString(R.string.remote_whatsnew_settings_url1)).getPath(),
                "1.3_tit=Video stickers\n1.3_sum=a=b\n");
        server.start();
        try {
            refresh(settings, true);
            assertEquals("1", settings.getString("forceGiphyKey70", null));

            // the what's-new config refreshes itself once its values are ten minutes old
            ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
            CountDownLatch notified = new CountDownLatch(1);
            // The observer counts the latch down when the config notifies it after the refresh
            // that the clock advance set off.
            WhatsNewConfig config = WhatsNewConfig.getInstanceObserved(ctx, (o, arg) -> notified.countDown());
            assertTrue(notified.await(20, TimeUnit.SECONDS));
            assertEquals(3, config.getMaxVersion());
            assertEquals("Video stickers", config.getString("1.3_tit", null));
            // "a=b" coming back whole shows that a line is split at its first "=" only. "1.1_tit",
            // which the server never sent, keeps the config's own value.
            assertEquals("a=b", config.getString("1.3_sum", null));
            assertEquals("Community", config.getString("1.1_tit", null));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
        // a failed refresh that is not ignored goes back to the raw values
        refresh(settings, false);
        assertEquals("0", settings.getString("forceGiphyKey70", null));
    }
}
