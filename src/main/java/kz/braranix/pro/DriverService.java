package kz.braranix.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The always-on service behind the duty switch.
 *
 * <ul>
 *   <li>It runs as a <b>foreground service</b> with the {@code location} type and holds a
 *       partial wake lock, so tracking continues with the screen off.</li>
 *   <li>It reads the position itself through {@link LocationManager}.</li>
 *   <li>A repeating task POSTs the location and, while the activity is not visible,
 *       polls {@code {action:"orders"}} for incoming calls and newly offered orders.</li>
 * </ul>
 */
public class DriverService extends Service implements LocationListener {

    /**
     * Holds the duty switch, the session handed over by start() and the wording read back in
     * onStartCommand and ringForCall.
     */
    static final String PREFS = "orgonpro.duty";

    private static final String CHANNEL_DUTY = "duty";
    /**
     * A created channel keeps its sound and vibration, so changing them needs a new id here and
     * the previous id deleted in createChannels.
     */
    private static final String CHANNEL_ORDERS = "orders3";

    private static final int DUTY_ID = 1;
    /**
     * One fixed id for offers, so each new offer replaces the previous offer notification instead
     * of stacking.
     */
    private static final int ORDER_ID = 2;

    /** How often the location is published. */
    private static final int LOCATION_SECONDS = 15;
    /** How often the worker wakes: it polls for orders every tick and publishes the location every third. */
    private static final int POLL_SECONDS = 5;

    /** True while the duty service is alive in this process. */
    static volatile boolean running;

    private final LocationFilter filter = new LocationFilter();
    /**
     * Offer ids already rung. It is never cleared while this instance lives, so an offer rings at
     * most once per service instance.
     */
    private final Set<Long> announced = new HashSet<>();

    /** The best fix seen that was accepted by {@link #filter}. */
    private volatile Location last;

    private LocationManager locationManager;
    private ScheduledExecutorService worker;
    private PowerManager.WakeLock wakeLock;
    /**
     * Touched only by the single worker thread.
     */
    private int pollCount;
    /** Session and wording restored from the duty preferences. */
    private String api, token;
    private String textOnline;
    private String textNewOrder;
    /**
     * Id of the incoming call this service last reacted to; 0 means none.
     */
    private long ringingCall;

    // --- lifecycle -------------------------------------------------------

    /** Remember the session the page hands over and bring the service up. */
    static void start(Context ctx, String api, String token, String textOnline, String textNewOrder) {
        // The prefs are written before the service starts because onStartCommand reads everything
        // from them, including after a sticky restart with no intent.
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("api", api)
                .putString("token", token)
                .putString("online", textOnline)
                .putString("newOrder", textNewOrder)
                .putBoolean("on", true)
                .apply();
        Intent intent = new Intent(ctx, DriverService.class);
        // From API 26 a background start must be a foreground start; onStartCommand calls
        // startForeground for it.
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(intent);
        else ctx.startService(intent);
    }

    /** Persist the switched-off duty state and stop the service. */
    static void stop(Context ctx) {
        // Cleared before stopping so onDestroy sees the switch off and reports the driver offline.
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("on", false).apply();
        ctx.stopService(new Intent(ctx, DriverService.class));
    }

    /** The persisted state of the duty switch. */
    static boolean isOn(Context ctx) {
        return ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("on", false);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        createChannels();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("on", false);
        api = prefs.getString("api", "");
        token = prefs.getString("token", "");
        textOnline = prefs.getString("online", "Dak Voditel");
        textNewOrder = prefs.getString("newOrder", "Dak Voditel");
        // A sticky restart carries no data, so a switched-off duty or a missing session ends here
        // without a restart.
        if (!enabled || api.isEmpty() || token.isEmpty()) { stopSelf(); return START_NOT_STICKY; }

        Notification notification = dutyNotification();
        try {
            // From Android 10 the foreground service declares its location type explicitly.
            if (Build.VERSION.SDK_INT >= 29) startForeground(DUTY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(DUTY_ID, notification);
        } catch (RuntimeException error) {
            // The foreground start was refused; give up without restarting.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Set only once the foreground start has succeeded.
        running = true;

        startLocation();

        // onStartCommand runs again on every start() call; these null checks keep a single wake
        // lock and a single worker.
        if (wakeLock == null) {
            // PARTIAL keeps the CPU on with the screen off; lets the timer keep ticking.
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "orgonpro:duty");
            wakeLock.acquire();
        }
        if (worker == null) {
            worker = Executors.newSingleThreadScheduledExecutor();
            // Fixed delay means ticks never overlap. A slow request (up to 10 s connect plus 10 s
            // read) pushes the next tick back. The first tick runs at once with pollCount 0, so it
            // publishes right away.
            worker.scheduleWithFixedDelay(this::tick, 0, POLL_SECONDS, TimeUnit.SECONDS);
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        // shutdownNow interrupts a tick that is still waiting on the network.
        if (worker != null) worker.shutdownNow();
        worker = null;
        if (locationManager != null) locationManager.removeUpdates(this);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        // Only when duty was switched off, tell the server the driver went offline.
        if (!isOn(this) && !api.isEmpty() && !token.isEmpty()) {
            // Copied into locals so the thread captures the values. It is a separate thread
            // because onDestroy runs on the main thread and post blocks.
            String endpoint = api;
            String active = token;
            new Thread(() -> post(endpoint, active, "{\"action\":\"location\",\"online\":false}")).start();
        }
        super.onDestroy();
    }

    // --- location --------------------------------------------------------

    private void startLocation() {
        try {
            // Clearing first keeps repeated calls (each start command, each provider enabled) from
            // registering this listener twice.
            locationManager.removeUpdates(this);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // GPS at most every 5 s or 10 m, network every 10 s or 20 m, both delivered on the
                // main looper.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 10, this, Looper.getMainLooper());
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 20, this, Looper.getMainLooper());
            }
        } catch (SecurityException ignored) {
            // Without location permission the service runs without fixes.
        }
    }

    @Override public void onLocationChanged(Location location) {
        // Runs on the main thread; last is volatile because tick reads it on the worker thread.
        if (filter.offer(location)) last = filter.best();
    }
    @Override public void onProviderDisabled(String provider) {}
    /**
     * A provider switched on later gets registered; disabling needs no action.
     */
    @Override public void onProviderEnabled(String provider) { startLocation(); }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    // --- the loop --------------------------------------------------------

    private void tick() {
        try {
            // 1) Publish the current position.
            if (pollCount++ % (LOCATION_SECONDS / POLL_SECONDS) == 0) {
                Location l = last;
                if (OfflineQueue.size(this) > 0) {
                    // While a backlog exists, queue the new point behind it and flush everything.
                    if (l != null) OfflineQueue.add(this, offlinePoint(l));
                    // flush returns 200 without a request when the queue is empty.
                    int synced = OfflineQueue.flush(this, api, token);
                    if (synced == 401) { signedOut(); return; }
                } else {
                    // Without a fix the driver is still marked online, with no coordinates.
                    // Locale.US keeps a dot as the decimal separator. Speed is m/s times 3.6, e.g.
                    // 12.5 m/s becomes 45 km/h.
                    String body = l == null
                            ? "{\"action\":\"location\",\"online\":true}"
                            : String.format(Locale.US, "{\"action\":\"location\",\"online\":true,\"lat\":%.6f,\"lng\":%.6f,\"speed\":%d}",
                                    l.getLatitude(), l.getLongitude(), l.hasSpeed() ? Math.round(l.getSpeed() * 3.6f) : 0);
                    int status = post(api, token, body);
                    if (status == 401) { signedOut(); return; }
                    // On a network or server failure keep the point for a later sync.
                    if ((status < 0 || status >= 500) && l != null) OfflineQueue.add(this, offlinePoint(l));
                }
            }
            // 2) While the app is not visible, poll for incoming calls and new orders.
            if (MainActivity.visible) return;
            String[] response = new String[1];
            int status = post(api, token, "{\"action\":\"orders\"}", response);
            if (status == 401) { signedOut(); return; }
            // Anything but a 200 with a body waits for the next tick.
            if (status != 200 || response[0] == null) return;
            JSONObject orders = new JSONObject(response[0]);

            JSONObject incoming = orders.optJSONObject("incomingCall");
            // Reacting only when the id changes keeps the same call from ringing again every 5 s.
            // A call with no id reads as 0 and is ignored.
            if (incoming != null && incoming.optLong("id") != ringingCall) {
                ringingCall = incoming.optLong("id");
                JSONObject other = incoming.optJSONObject("other");
                // A push may already have rung this call through ringForCall.
                if (CallAlert.ringing != ringingCall) ringForCall(this, ringingCall, other == null ? "" : other.optString("name"));
            } else if (incoming == null && ringingCall != 0) { ringingCall = 0; CallAlert.cancel(this); }

            // New offers are rung only while no order is active.
            if (!orders.isNull("active")) return;

            JSONArray open = orders.optJSONArray("open");
            if (open == null) return;
            // Only the first unseen offer rings per tick. Later ones ring on the following ticks,
            // one every 5 s. An offer without an id throws and ends the tick.
            for (int i = 0; i < open.length(); i++) {
                JSONObject offer = open.getJSONObject(i);
                if (announced.add(offer.getLong("id"))) { ringFor(offer); return; }
            }
        } catch (Exception ignored) {
            // Network errors are expected on the road; the next tick retries.
        }
    }

    /** A stale or replaced session keeps receiving 401. Tear it down instead of polling forever. */
    private void signedOut() {
        // stop() turns the switch off, so onDestroy also posts the offline state.
        stop(this);
    }

    /** Sound and vibrate for a new offer, even with the app closed. */
    private void ringFor(JSONObject order) {
        long price = order.optLong("price", 0);
        // E.g. a price of 12500 gives "12 500 ₸". Without a positive price the server's priceText
        // is shown as given.
        String money = price > 0 ? String.format(Locale.forLanguageTag("ru"), "%,d \u20b8", price).replace(',', ' ') : order.optString("priceText", "");
        // The arrow and destination appear only when "to" is non-empty.
        String route = order.optString("from", "") + (order.optString("to", "").isEmpty() ? "" : " \u2192 " + order.optString("to", ""));
        Notification.Builder notification = builder(CHANNEL_ORDERS)
                .setContentTitle(textNewOrder + (money.isEmpty() ? "" : " \u00b7 " + money))
                .setContentText(route)
                .setStyle(new Notification.BigTextStyle().bigText(route))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(openApp());
        if (Build.VERSION.SDK_INT < 26) {
            // Oreo controls alerting by channel, so pre-O builds carry the same behavior explicitly.
            notification.setPriority(Notification.PRIORITY_MAX)
                    .setSound(tuneUri())
                    .setVibrate(new long[]{0, 400, 200, 400});
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ORDER_ID, notification.build());
    }

    /**
     * Static so PushService can ring calls too. ringing is set after show, so both callers see
     * this call as already ringing.
     */
    static void ringForCall(Context ctx, long callId, String name) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        CallAlert.show(ctx, prefs.getString("incoming", "Dak Voditel"), name,
                prefs.getString("callAccept", "Qabul qilish"),
                prefs.getString("callDecline", "Rad etish"));
        CallAlert.ringing = callId;
    }

    private Uri tuneUri() {
        return Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.new_order);
    }

    // --- UI --------------------------------------------------------------

    private Notification dutyNotification() {
        return builder(CHANNEL_DUTY)
                .setContentTitle("Dak Voditel")
                .setContentText(textOnline)
                .setOngoing(true)
                .setContentIntent(openApp())
                .build();
    }

    private Notification.Builder builder(String channel) {
        // Before API 26 there are no channels, and the channel id is unused.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, channel)
                : new Notification.Builder(this);
        return b.setSmallIcon(R.drawable.ic_notify)
                .setColor(0xFF22D17A)
                .setShowWhen(true);
    }

    private PendingIntent openApp() {
        // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP reuses the
        // activity if it is already on top.
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and the same intent make both notifications share one PendingIntent. API
        // 31 and later require a mutability flag.
        return PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void createChannels() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = getSystemService(NotificationManager.class);

        // Low importance keeps the ongoing duty notification silent.
        NotificationChannel duty = new NotificationChannel(CHANNEL_DUTY, "Liniyada", NotificationManager.IMPORTANCE_LOW);
        duty.setShowBadge(false);

        // High importance lets offers show heads-up with sound.
        NotificationChannel orders = new NotificationChannel(CHANNEL_ORDERS, "Yangi buyurtmalar", NotificationManager.IMPORTANCE_HIGH);
        orders.setSound(tuneUri(), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        orders.enableVibration(true);
        orders.setVibrationPattern(new long[]{0, 400, 200, 400});
        orders.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        nm.createNotificationChannel(duty);
        nm.createNotificationChannel(orders);
        // A channel's sound cannot change once created; remove the superseded orders channel.
        nm.deleteNotificationChannel("orders2");
    }

    // --- network ---------------------------------------------------------

    private static JSONObject offlinePoint(Location l) {
        JSONObject point = new JSONObject();
        // Speed is rounded to whole km/h. "at" is the device time of queuing, not the fix time. A
        // failing put leaves a partial point.
        try { point.put("type", "point").put("lat", l.getLatitude()).put("lng", l.getLongitude())
                .put("speed", l.hasSpeed() ? Math.round(l.getSpeed() * 3.6f) : 0).put("at", System.currentTimeMillis()); }
        catch (Exception ignored) {}
        return point;
    }

    private static int post(String api, String token, String body) {
        return post(api, token, body, null);
    }

    /**
     * Synchronous POST. Must be called off the main thread. On a 200 the response body is
     * written to {@code out[0]} when {@code out} is non-null.
     *
     * @return the HTTP status, or -1 when the request did not complete
     */
    static int post(String api, String token, String body, String[] out) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(api).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("content-type", "application/json");
            c.setRequestProperty("authorization", "Bearer " + token);
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            // Only a 200 body is read; other statuses just return their code.
            int status = c.getResponseCode();
            if (out != null && status == 200) {
                try (InputStream is = c.getInputStream()) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
                    out[0] = buf.toString("UTF-8");
                }
            }
            return status;
        } catch (Exception error) {
            // Covers timeouts, I/O errors and a URL that is not HTTP(S).
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
