/*
 * Runs a foreground service that keeps one WebSocket open to the backend and turns relayed signal
 * frames into alarm-style notifications. A start intent posts the listener notification, then
 * connect() reads the token, install id and API base from this service's preferences, builds a ws
 * or wss URL and opens the socket. Text frames go through handleFrame to postSignalNotification,
 * which picks a sound channel from the side and ROI. A close or failure of the current socket
 * schedules a reconnect on the main looper with a doubling delay, and the stopping flag keeps any
 * pending reconnect from opening a socket after a stop or destroy.
 */
package com.soldenix.signals;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

public class ElchSignalService extends Service {
    /**
     * Preferences file and keys shared with ElchSignalServicePlugin, which writes them before
     * starting this service; an empty token makes connect() open nothing.
     */
    public static final String PREFS_NAME = "elch_signal_service";
    public static final String PREF_TOKEN = "token";
    public static final String PREF_INSTALL_ID = "install_id";
    public static final String PREF_API_BASE = "api_base";

    /**
     * Actions read by onStartCommand; any action other than STOP, and a null intent from a sticky
     * restart, counts as a start.
     */
    public static final String ACTION_START = "com.soldenix.signals.START";
    public static final String ACTION_STOP = "com.soldenix.signals.STOP";

    private static final int LISTENER_NOTIFICATION_ID = 9001;
    private static final String CHANNEL_LISTENER = "elch_signal_listener_v1";
    /**
     * Each signal channel has its own sound and importance; channelFor picks one per notification.
     */
    private static final String CHANNEL_LONG_LOW = "elch_native_long_low_v1";
    private static final String CHANNEL_SHORT_NORMAL = "elch_native_short_normal_v1";
    private static final String CHANNEL_SHORT_HIGH = "elch_native_short_high_v1";
    private static final String CHANNEL_SHORT_EXTREME = "elch_native_short_extreme_v1";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OkHttpClient client;
    private WebSocket socket;
    /**
     * Set on stop and on destroy, cleared on each start; connect() and scheduleReconnect() return
     * early while it is set.
     */
    private boolean stopping = false;
    /**
     * Wait in ms before the next reconnect; it doubles per scheduled attempt up to 30000 and drops
     * back to 1000 when a socket opens.
     */
    private int reconnectDelayMs = 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        client = new OkHttpClient.Builder()
            .pingInterval(25, TimeUnit.SECONDS)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .build();
        createChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : ACTION_START;
        if (ACTION_STOP.equals(action)) {
            stopping = true;
            disconnect();
            // Removes the listener notification along with leaving the foreground.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        stopping = false;
        try {
            // startForeground runs before connecting because a service started with
            // startForegroundService must call it promptly; if either step throws, the service
            // stops and asks not to be restarted.
            startForegroundNotification();
            connect();
            // Sticky means the system may recreate the service with a null intent, which is
            // handled as a start and reconnects with the saved token.
            return START_STICKY;
        } catch (Exception err) {
            disconnect();
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // As with a stop, a pending reconnect or close callback opens no socket after destroy.
        stopping = true;
        disconnect();
        super.onDestroy();
    }

    private void startForegroundNotification() {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_LISTENER)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Elch Signals is listening")
            .setContentText("Signal messages will ring when the backend sends them.")
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(openAppIntent())
            .build();
        // The overload that takes a service type exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(LISTENER_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(LISTENER_NOTIFICATION_ID, notification);
        }
    }

    private void connect() {
        String token = prefs().getString(PREF_TOKEN, "");
        // With no saved token (removed by the plugin's stop or failed start) the service stays in
        // the foreground but opens no socket.
        if (token == null || token.isEmpty() || stopping) return;

        // Closing the old socket first keeps at most one open; its later close callback finds it
        // is no longer current and schedules nothing.
        disconnect();
        String url = websocketUrl(token);
        Request request = new Request.Builder().url(url).build();
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                reconnectDelayMs = 1000;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handleFrame(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the backend's close completes the handshake, so onClosed follows.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                reconnectIfCurrent(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                reconnectIfCurrent(webSocket);
            }

            // The callbacks run on OkHttp threads, and the check runs on the main looper, where connect()
            // replaces the socket, so a socket that is no longer current schedules no reconnect.
            private void reconnectIfCurrent(WebSocket webSocket) {
                handler.post(() -> {
                    if (webSocket == socket) scheduleReconnect();
                });
            }
        });
    }

    private void disconnect() {
        if (socket != null) {
            socket.close(1000, "restart");
            socket = null;
        }
    }

    private void scheduleReconnect() {
        if (stopping) return;
        // The delay used is the value before doubling, so attempts wait 1000, 2000, 4000, 8000,
        // 16000 ms, then 30000 each time, since 32000 is capped.
        int delay = reconnectDelayMs;
        reconnectDelayMs = Math.min(30000, reconnectDelayMs * 2);
        // The reconnect runs on the main looper.
        handler.postDelayed(this::connect, delay);
    }

    private String websocketUrl(String token) {
        SharedPreferences prefs = prefs();
        String base = prefs.getString(PREF_API_BASE, "https://api-host.example");
        String installId = prefs.getString(PREF_INSTALL_ID, "native");
        if (base == null || base.isEmpty()) base = "https://api-host.example";
        String ws = base.replace("https://", "wss://").replace("http://", "ws://");
        if (ws.endsWith("/")) ws = ws.substring(0, ws.length() - 1);
        // Both query values are URL-encoded; a null install id falls back to native.
        return ws + "/ws?token=" + enc(token) + "&install_id=" + enc(installId != null ? installId : "native");
    }

    private String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ignored) {
            // On an encoding error the value is sent as empty.
            return "";
        }
    }

    private void handleFrame(String text) {
        try {
            JSONObject frame = new JSONObject(text);
            String type = frame.optString("type", "");
            // Only these two frame types carry signals; other types, frames without a payload
            // object and text that is not JSON are dropped without a notification.
            if (!"signal_message".equals(type) && !"signal_push".equals(type)) return;
            JSONObject payload = frame.optJSONObject("payload");
            if (payload == null) return;
            postSignalNotification(payload);
        } catch (Exception ignored) {
            // Ignore malformed relay frames.
        }
    }

    private void postSignalNotification(JSONObject signal) {
        // The side comes from type, else side, else SIGNAL, upper-cased so the contains checks
        // below match any letter case.
        String side = signal.optString("type", signal.optString("side", "SIGNAL")).toUpperCase();
        // ROI falls back from est_roi to roi to score to 0, so a signal with none of them is
        // routed as if its ROI were 0.
        double roi = signal.optDouble("est_roi", signal.optDouble("roi", signal.optDouble("score", 0)));
        String channelId = channelFor(side, roi);
        String title = signal.optString("title", "Elch Signal");
        // Body prefers body over message while the expanded text prefers message over body, so the
        // two differ only when both keys are present.
        String body = signal.optString("body", signal.optString("message", ""));
        String message = signal.optString("message", body);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(firstLine(body))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(!side.contains("SHORT"))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(side.contains("SHORT") ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(openAppIntent());

        if (side.contains("SHORT")) {
            // The array alternates off and on times in ms from a 0 delay, giving three SHORT
            // pulses against two for others; from Android O the channel's own settings govern
            // sound and vibration.
            builder.setVibrate(new long[]{0, 350, 120, 350, 120, 600});
        } else {
            builder.setVibrate(new long[]{0, 180, 80, 180});
        }

        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                // A time-based id gives each notification its own slot so earlier ones stay; the
                // modulo keeps it within int range, and two posts in the same millisecond would
                // share one id.
                nm.notify((int) (System.currentTimeMillis() % 2147483000L), builder.build());
            }
        } catch (Exception ignored) {}
    }

    private String firstLine(String value) {
        if (value == null) return "";
        int idx = value.indexOf('\n');
        return idx >= 0 ? value.substring(0, idx) : value;
    }

    private String channelFor(String side, double roi) {
        // LONG is checked first, so a side holding both words goes to LONG; SHORT with ROI 120
        // lands on HIGH, SHORT with 90 on NORMAL, and a side like SIGNAL also on NORMAL.
        if (side.contains("LONG")) return CHANNEL_LONG_LOW;
        if (side.contains("SHORT") && roi >= 140) return CHANNEL_SHORT_EXTREME;
        if (side.contains("SHORT") && roi >= 100) return CHANNEL_SHORT_HIGH;
        return CHANNEL_SHORT_NORMAL;
    }

    private void createChannels() {
        // Channels exist only from API 26; below it the builder's priority and vibrate settings
        // apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        NotificationChannel listener = new NotificationChannel(
            CHANNEL_LISTENER,
            "Elch listener",
            NotificationManager.IMPORTANCE_LOW
        );
        // The listener channel is silent so the ongoing notification never rings.
        listener.setSound(null, null);
        listener.setDescription("Keeps Elch Signals connected for backend signal messages.");
        nm.createNotificationChannel(listener);

        createSignalChannel(nm, CHANNEL_SHORT_EXTREME, "SHORT 140%+ ROI", R.raw.elch_short_extreme, NotificationManager.IMPORTANCE_HIGH);
        createSignalChannel(nm, CHANNEL_SHORT_HIGH, "SHORT 100%+ ROI", R.raw.elch_short_high, NotificationManager.IMPORTANCE_HIGH);
        createSignalChannel(nm, CHANNEL_SHORT_NORMAL, "SHORT signals", R.raw.elch_short_normal, NotificationManager.IMPORTANCE_HIGH);
        createSignalChannel(nm, CHANNEL_LONG_LOW, "LONG signals", R.raw.elch_long_low, NotificationManager.IMPORTANCE_DEFAULT);
    }

    private void createSignalChannel(NotificationManager nm, String id, String name, int soundRes, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Points the channel sound at the raw resource by its numeric id.
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + soundRes);
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription("Backend-pushed Elch signal messages.");
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setSound(sound, attrs);
        nm.createNotificationChannel(channel);
    }

    private PendingIntent openAppIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // These flags bring an existing MainActivity to the front rather than stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 and UPDATE_CURRENT make every notification share one PendingIntent;
        // FLAG_IMMUTABLE is required for targets from Android 12.
        return PendingIntent.getActivity(this, 0, intent, flags);
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }
}
