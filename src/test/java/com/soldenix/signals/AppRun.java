/*
 * Runs the app end to end under Robolectric for a set time and prints what happens instead of
 * asserting anything. It opens the page through Page and sends the plugin's start call with
 * settings read from system properties. It then builds the service from the intent that call
 * queued and, until the time runs out, steps the main looper and prints each newly posted
 * notification. Last it sends status and stop, feeds the queued stop intent to the same service,
 * and prints whether the service stopped itself. Start must come first, because the service is
 * built from the intent it queues.
 */
package com.soldenix.signals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here, with Robolectric as Android (the normal test run leaves it out):
 * mvn -B -q test -Dtest=AppRun -Dtoken=T -DinstallId=I -DapiBase=http://127.0.0.1:8080 -Dseconds=60
 * It launches MainActivity, calls start as the page's JavaScript does, starts the service from the intent that
 * the plugin sent (Android's part), prints each notification that the service posts for the given seconds, then
 * calls status and stop.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Page page = Page.launch();
        JSONObject options = new JSONObject()
            .put("token", System.getProperty("token", ""))
            .put("installId", System.getProperty("installId", ""))
            .put("apiBase", System.getProperty("apiBase", "http://127.0.0.1:8080"));
        // A rejected start, such as one with a blank token, queues no service intent, so the run
        // prints the error and ends here.
        if (!print("start", page.call("start", options))) return;

        // startCommand(0, 1) delivers the queued start intent with start id 1; the stop intent
        // later goes in with id 2.
        ElchSignalService service = Robolectric
            .buildService(ElchSignalService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1).get();
        print(shadowOf(service).getLastForegroundNotification());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications already in the manager are recorded first, so the loop prints only ones
        // that appear later.
        List<Notification> shown = new ArrayList<>(shadowOf(nm).getAllNotifications());
        // The seconds property defaults to 60; with -Dseconds=5 the loop ends 5_000_000_000 ns
        // after this point.
        long end = System.nanoTime() + Long.getLong("seconds", 60) * 1_000_000_000L;
        while (System.nanoTime() < end) {
            // Each pass advances the main looper by 100 ms of fake time so delayed work posted
            // there runs, then sleeps 100 ms of real time so background threads can deliver
            // frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            for (Notification notification : shadowOf(nm).getAllNotifications()) {
                if (!shown.contains(notification)) {
                    shown.add(notification);
                    print(notification);
                }
            }
        }

        print("status", page.call("status", new JSONObject()));
        print("stop", page.call("stop", new JSONObject()));
        // The stop call queued an ACTION_STOP intent; handing it to this same instance with start
        // id 2, rather than building a new service, lets isStoppedBySelf report on the service
        // that ran.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        System.out.println("service stopped: " + shadowOf(service).isStoppedBySelf());
    }

    /**
     * Prints the reply's data on success or its error message otherwise; the error object is read
     * only when success is false.
     */
    private static boolean print(String method, JSONObject reply) throws Exception {
        boolean success = reply.getBoolean("success");
        System.out.println(method + (success ? ": " + reply.get("data") : " rejected: " + reply.getJSONObject("error").get("message")));
        return success;
    }

    /**
     * The big text, when present, goes on following lines with every line indented two spaces;
     * String.valueOf prints a null big text as "null".
     */
    private static void print(Notification notification) {
        System.out.println("notification [" + notification.getChannelId() + "] "
            + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
            + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
            + (notification.extras.containsKey(Notification.EXTRA_BIG_TEXT)
                ? "\n  " + String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).replace("\n", "\n  ") : ""));
    }
}
