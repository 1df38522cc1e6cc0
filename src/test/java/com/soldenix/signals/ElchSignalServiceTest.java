/*
 * Tests the service against a MockWebServer that plays the backend. Setup stores a token, an
 * install id and the server's URL in the service's preferences. Each test queues WebSocket
 * upgrades, and the server end of every link that opens goes into links. Frames sent from that end
 * drive the notifications, and close codes the server receives go into closes. Reconnect timing is
 * checked by advancing the Robolectric main looper by exact amounts while real sleeps let OkHttp's
 * threads connect. The server's request count serves as the count of connection attempts.
 */
package com.soldenix.signals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ElchSignalServiceTest {
    private final MockWebServer server = new MockWebServer();
    /** The backend's end of each link that opens. */
    private final BlockingQueue<WebSocket> links = new LinkedBlockingQueue<>();
    /**
     * Close codes the backend receives, in order of arrival.
     */
    private final BlockingQueue<Integer> closes = new LinkedBlockingQueue<>();
    private final WebSocketListener backend = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            links.add(webSocket);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            closes.add(code);
            // Answers with the same code to complete the close handshake.
            webSocket.close(code, null);
        }
    };
    private Application app;
    private NotificationManager notifications;
    private ElchSignalService service;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        server.start();
        // The token and install id hold &, = and a space, which must be encoded in the query
        // string.
        app.getSharedPreferences(ElchSignalService.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(ElchSignalService.PREF_TOKEN, "a&b=c")
            .putString(ElchSignalService.PREF_INSTALL_ID, "install 1")
            .putString(ElchSignalService.PREF_API_BASE, server.url("/").toString())
            .apply();
    }

    @After
    public void stopBackend() throws Exception {
        server.shutdown();
    }

    @Test
    public void listeningOpensOneLinkWithTheEncodedSettings() throws Exception {
        WebSocket link = start();

        assertNotNull(link);
        // The & and = become %26 and %3D, and the space becomes +.
        assertEquals("/ws?token=a%26b%3Dc&install_id=install+1", server.takeRequest().getPath());
        assertEquals(9001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("elch_signal_listener_v1", shadowOf(service).getLastForegroundNotification().getChannelId());
        // The listener channel has no sound, while each signal channel plays its own raw resource.
        assertNull(notifications.getNotificationChannel("elch_signal_listener_v1").getSound());
        assertSound("elch_native_long_low_v1", R.raw.elch_long_low);
        assertSound("elch_native_short_normal_v1", R.raw.elch_short_normal);
        assertSound("elch_native_short_high_v1", R.raw.elch_short_high);
        assertSound("elch_native_short_extreme_v1", R.raw.elch_short_extreme);
    }

    @Test
    public void signalFramesRingOnTheirChannels() throws Exception {
        WebSocket link = start();

        // A body's first line becomes the text. The message becomes the big text when present, and
        // the whole body otherwise. A LONG at est_roi 200 goes to the long low channel. For
        // shorts, est_roi 150 goes to extreme, roi 120 to high, and no ROI to normal. Without a
        // title, "Elch Signal" is used, and with no body the message fills the text too.
        ring(link, "signal_message", "{type:'LONG',est_roi:200,title:'BTC',body:'up\\nmore',message:'all'}",
            "elch_native_long_low_v1", "BTC", "up", "all");
        ring(link, "signal_push", "{type:'short',est_roi:150,title:'ETH',body:'down\\nmore'}",
            "elch_native_short_extreme_v1", "ETH", "down", "down\nmore");
        ring(link, "signal_message", "{type:'SHORT',roi:120}",
            "elch_native_short_high_v1", "Elch Signal", "", "");
        ring(link, "signal_message", "{type:'SHORT',message:'m'}",
            "elch_native_short_normal_v1", "Elch Signal", "m", "m");
        // A ping frame and text that is not JSON come between signals; the next ring still
        // requires exactly one new notification.
        link.send("{\"type\":\"ping\",\"payload\":{\"type\":\"LONG\"}}");
        link.send("not json");
        // side and score stand in for type and ROI here; a score of 140 lands on the extreme
        // channel, as 150 did.
        Notification side = ring(link, "signal_push", "{side:'SHORT',score:140}",
            "elch_native_short_extreme_v1", "Elch Signal", "", "");

        // Tapping the notification opens MainActivity.
        Intent tap = shadowOf(side.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void droppedLinksReconnectWithGrowingDelays() throws Exception {
        WebSocket link = start();
        // The queue serves the reconnect attempts in order: two upgrades refused with 503, then
        // one that opens, then one for the reconnect after that link drops.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().withWebSocketUpgrade(backend));
        server.enqueue(new MockResponse().withWebSocketUpgrade(backend));

        link.close(1001, "bye");
        // The delay doubles after each failure: 1000 ms after the drop, 2000 after the first 503,
        // 4000 after the second, and the third attempt upgrades.
        assertReconnectAfter(1000);
        assertReconnectAfter(2000);
        assertReconnectAfter(4000);
        // The link that opened resets the delay.
        links.poll(5, TimeUnit.SECONDS).close(1001, "bye");
        assertReconnectAfter(1000);
    }

    @Test
    public void aSecondStartLeavesOneLiveLink() throws Exception {
        start();
        server.enqueue(new MockResponse().withWebSocketUpgrade(backend));
        // A second start while a link is open makes one more upgrade. Thirty seconds of looper
        // time afterward must bring no further request, so nothing is left retrying.
        service.onStartCommand(new Intent(ElchSignalService.ACTION_START), 0, 2);
        assertNotNull(links.poll(5, TimeUnit.SECONDS));
        // The real sleep lets any close of the earlier link reach the service before looper time
        // is advanced.
        Thread.sleep(500);

        for (int i = 0; i < 10; i++) {
            runMainLooper(Duration.ofSeconds(3));
        }
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void aSystemRestartResumesWithTheStoredToken() throws Exception {
        // Built without an intent and then given a null one, as in a system restart; the service
        // must connect from the stored settings alone.
        service = Robolectric.buildService(ElchSignalService.class).create().get();
        server.enqueue(new MockResponse().withWebSocketUpgrade(backend));

        service.onStartCommand(null, 0, 1);

        assertNotNull(links.poll(5, TimeUnit.SECONDS));
        assertEquals("/ws?token=a%26b%3Dc&install_id=install+1", server.takeRequest().getPath());
    }

    @Test
    public void stopClosesTheLinkAndReconnectsNoMore() throws Exception {
        start();

        // Stop must close with code 1000, leave the foreground and stop itself. A minute of looper
        // time afterward must bring no second request.
        service.onStartCommand(new Intent(ElchSignalService.ACTION_STOP), 0, 2);
        Thread.sleep(500);
        runMainLooper(Duration.ofSeconds(60));

        assertEquals(Integer.valueOf(1000), closes.poll(5, TimeUnit.SECONDS));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, server.getRequestCount());
    }

    /**
     * Queues one upgrade and starts the service with ACTION_START as start id 1. It returns the
     * backend's end of the link, or null if none opens within 5 s.
     */
    private WebSocket start() throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(backend));
        Intent start = new Intent(app, ElchSignalService.class).setAction(ElchSignalService.ACTION_START);
        service = Robolectric.buildService(ElchSignalService.class, start).create().startCommand(0, 1).get();
        return links.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Expects each sound URI to be built from the package name and the raw resource id.
     */
    private void assertSound(String channelId, int raw) {
        NotificationChannel channel = notifications.getNotificationChannel(channelId);
        assertEquals("android.resource://com.soldenix.signals/" + raw, channel.getSound().toString());
    }

    /** Sends one frame and returns the notification it posts, checked against what the device shows. */
    private Notification ring(WebSocket link, String type, String payload, String channel, String title,
                              String text, String bigText) throws Exception {
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        link.send("{\"type\":\"" + type + "\",\"payload\":" + payload + "}");
        List<Notification> after = new ArrayList<>();
        // Polls every 10 ms for up to about 5 s, because the frame is handled off this thread; it
        // stops as soon as a notification not in the earlier snapshot appears.
        for (int i = 0; i < 500 && after.isEmpty(); i++) {
            Thread.sleep(10);
            after = shadowOf(notifications).getAllNotifications();
            after.removeAll(before);
        }
        // String.valueOf turns a missing extra into "null", so an expected "" means the extra was
        // set to empty text.
        assertEquals(1, after.size());
        Notification posted = after.get(0);
        assertEquals(channel, posted.getChannelId());
        assertEquals(title, String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(text, String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(bigText, String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        return posted;
    }

    /** The link has failed: no new connection comes before the delay, one comes at it. */
    private void assertReconnectAfter(long delayMs) throws Exception {
        int requests = server.getRequestCount();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Waits up to about 5 s for the failure to post its reconnect to the main looper; idle
        // then runs only what is due, without moving the clock.
        for (int i = 0; i < 500 && main.isIdle(); i++) Thread.sleep(10);
        main.idle();
        // One millisecond short of the delay, no request may arrive, even after 200 ms of real
        // time. The last millisecond must then bring exactly one. For example, with delayMs 2000,
        // nothing comes at 1999 ms and one request comes at 2000 ms.
        main.idleFor(Duration.ofMillis(delayMs - 1));
        Thread.sleep(200);
        assertEquals(requests, server.getRequestCount());
        main.idleFor(Duration.ofMillis(1));
        for (int i = 0; i < 500 && server.getRequestCount() == requests; i++) Thread.sleep(10);
        assertEquals(requests + 1, server.getRequestCount());
    }

    /**
     * Advances fake time on the main looper, then gives background threads 100 ms of real time to
     * catch up.
     */
    private void runMainLooper(Duration time) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Thread.sleep(100);
    }
}
