/*
 * Routes push data messages by their "type" field to call ringing, call-end cancelling, daily
 * notices or alerts, and keeps the server informed of this device's push token for the current
 * session. session() saves the api and session in this service's own preferences, then either
 * deletes the token on sign-out or fetches it and passes it to send(); onNewToken() also goes
 * through send(). send() posts on a new thread, includes the last accepted token as "old", and
 * records the new one only on a 200.
 */
package kz.braranix.pro;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * Handles push messages (incoming calls, call end, daily notices, alerts) and registers
 * the FCM token with the server for the current session.
 */
public class PushService extends FirebaseMessagingService {

    private static final String PREFS = "orgonpro.push";

    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A missing or non-numeric id parses to 0, which the call branches treat as no call.
        long callId = parse(data.get("callId"));
        // Comparing with CallAlert.ringing stops a second ring for a call that is already
        // sounding, for example one started by DriverService's order poll.
        if ("call".equals(data.get("type")) && callId != 0 && !MainActivity.visible && CallAlert.ringing != callId) {
            String name = data.get("name");
            DriverService.ringForCall(this, callId, name == null ? "" : name);
        } else if ("call-end".equals(data.get("type")) && callId != 0 && CallAlert.ringing == callId) {
            // The ringing call ended; stop the alert.
            CallAlert.cancel(this);
        } else if ("daily".equals(data.get("type")) && !MainActivity.visible) {
            DailyNotice.show(this, data);
        } else if ("alert".equals(data.get("type"))) {
            long alertId = parse(data.get("alertId"));
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            // Delivery is reported with the stored api and session whether or not the notice is
            // then shown; alertId is 0 when the message carries none.
            AlertNotice.delivered(this, prefs.getString("api", ""), prefs.getString("session", ""), alertId);
            // Show it unless the visible page already shows this alert; emergencies always show.
            if (!MainActivity.visible || !MainActivity.alertOnPage(alertId) || "emergency".equals(data.get("level"))) {
                AlertNotice.show(this, data);
            }
        }
    }

    @Override public void onNewToken(String token) { send(this, token); }

    /** Bind or release the current driver session. */
    static void session(Context ctx, String api, String session) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        prefs.edit().putString("api", api).putString("session", session).apply();
        // The api and session are saved before this check, so a later send() can still read them
        // even when Firebase is not initialised now.
        if (!ready(ctx)) return;
        if (session.isEmpty()) {
            // Signed out: forget the sent token and drop it from Firebase.
            prefs.edit().remove("sent").apply();
            FirebaseMessaging.getInstance().deleteToken();
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> send(ctx, token));
    }

    private static void send(Context ctx, String token) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        String api = prefs.getString("api", "");
        String session = prefs.getString("session", "");
        // Without both an api and a session there is no session to bind the token to, so nothing
        // is sent.
        if (api.isEmpty() || session.isEmpty() || token == null) return;
        new Thread(() -> {
            try {
                int status = DriverService.post(api, session, new JSONObject()
                        .put("action", "push-token")
                        .put("token", token)
                        .put("old", prefs.getString("sent", ""))
                        .put("platform", "android")
                        .toString(), null);
                // Remember the token the server accepted.
                if (status == 200) prefs.edit().putString("sent", token).apply();
            } catch (Exception ignored) {}
        }).start();
    }

    private static boolean ready(Context ctx) {
        // Any runtime failure while querying Firebase counts as not ready, so session() skips the
        // token calls.
        try { return !FirebaseApp.getApps(ctx).isEmpty(); }
        catch (RuntimeException error) { return false; }
    }

    private static long parse(String value) {
        if (value == null) return 0;
        try { return Long.parseLong(value); } catch (NumberFormatException error) { return 0; }
    }
}
