/*
 * Posts an alert notification built from a push data map, with the title and body chosen for the
 * language that session() stored. An emergency level adds a full-screen intent, and emergency plus
 * confirm makes the sound repeat. session() saves the language and brings the Firebase topic
 * subscriptions in line with the set kept in the same preferences; clear() drops them. show(),
 * cancel() and open() all derive their ids from tag(alertId), so each alert has one notification
 * slot and one PendingIntent. delivered() sends a fire-and-forget acknowledgement on its own
 * thread.
 */
package kz.braranix.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Уведомление о важном сообщении Dak из FCM-данных: заголовок и текст берутся под язык
 * пользователя; level=emergency добавляет полноэкранный вызов, вместе с confirm=1 звук повторяется.
 * Нажатие -> MainActivity с extra braranix.alert = alertId.
 */
final class AlertNotice {

    private static final String CHANNEL = "braranix_alerts";
    private static final String PREFS = "orgonpro.alerts";
    static final String EXTRA = "braranix.alert";

    private AlertNotice() {}

    static void show(Context ctx, Map<String, String> data) {
        // A missing or non-numeric alertId parses to 0 and nothing is shown; delivered() also
        // treats 0 as no alert.
        long alertId = parse(data.get("alertId"));
        if (alertId == 0L) return;
        // The language is written by session(); until session() has run, "ru" is used.
        String lang = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("lang", "ru");
        String title = pick(data, "t_", lang);
        String body = pick(data, "b_", lang);
        boolean emergency = "emergency".equals(data.get("level"));
        boolean confirm = "1".equals(data.get("confirm"));

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Uri sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.braranix);
        // The pattern starts at once: 700 ms buzz, 300 ms pause, 700 ms buzz, 300 ms pause, then
        // 1200 ms buzz.
        long[] pattern = {0, 700, 300, 700, 300, 1200};
        // Once braranix_alerts exists, its sound, vibration and importance stay fixed on that device.
        // Editing the values here only takes effect under a new channel id.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Dak Alert", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Dak: muhim va favqulodda xabarlar");
            ch.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ch.enableVibration(true); ch.setVibrationPattern(pattern);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }

        // Before API 26 there are no channels, so the channel-less constructor, which is
        // deprecated, is used.
        @SuppressWarnings("deprecation")
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
        // One PendingIntent serves both the tap action and the emergency full-screen launch.
        PendingIntent open = open(ctx, alertId);
        b.setSmallIcon(R.drawable.ic_notify)
                .setColor(0xFF22D17A)
                .setSubText("Dak")
                .setContentTitle(emergency ? "⚠️ " + title : title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(emergency ? Notification.CATEGORY_ALARM : Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(open);
        if (emergency) b.setFullScreenIntent(open, true);
        // Below API 26 there is no channel to carry them, so priority, sound and vibration go on
        // the notification itself.
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_MAX).setSound(sound).setVibrate(pattern);
        Notification note = b.build();
        // FLAG_INSISTENT is set on the built notification and makes the sound loop until the user
        // reacts; it applies only when both emergency and confirm hold.
        if (emergency && confirm) note.flags |= Notification.FLAG_INSISTENT;
        // The id is tag(alertId), so an alert sent again with the same id replaces the shown one,
        // and cancel() can find it.
        nm.notify(tag(alertId), note);
    }

    static void session(Context ctx, String lang, String topics) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A null or empty language is stored as "ru", which matches the default in show().
        p.edit().putString("lang", lang == null || lang.isEmpty() ? "ru" : lang).apply();
        // A null topics value leaves the subscriptions as they are, and without an initialised
        // FirebaseApp only the language is saved.
        if (topics == null || !ready(ctx)) return;
        Set<String> next = new HashSet<>();
        Set<String> prev = p.getStringSet("topics", new HashSet<>());
        // Entries that are not 3–60 lowercase letters or underscores are dropped silently, e.g.
        // "news,Ab,alerts_kz" gives {news, alerts_kz}; an empty string gives an empty set, which
        // unsubscribes everything saved before.
        for (String t : topics.split(",")) if (t.matches("[a-z_]{3,60}")) next.add(t);
        // If the set has not changed, no Firebase calls are made.
        if (next.equals(prev)) return;
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        for (String old : prev) if (!next.contains(old)) fm.unsubscribeFromTopic(old);
        // Every topic in next is subscribed again, including ones already held.
        for (String t : next) fm.subscribeToTopic(t);
        // The new set is saved once the calls have been issued, not once they have completed.
        p.edit().putStringSet("topics", next).apply();
    }

    static void clear(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Unsubscribing happens only when Firebase is initialised, but the stored set is removed
        // either way.
        if (ready(ctx)) for (String t : p.getStringSet("topics", new HashSet<>()))
            FirebaseMessaging.getInstance().unsubscribeFromTopic(t);
        p.edit().remove("topics").apply();
    }

    static void cancel(Context ctx, long alertId) {
        ctx.getSystemService(NotificationManager.class).cancel(tag(alertId));
    }

    static void delivered(Context ctx, String api, String token, long alertId) {
        // api and token must be non-null; if either is empty, or alertId is 0, no request is sent.
        if (api.isEmpty() || token.isEmpty() || alertId == 0L) return;
        // Here api is expected to end in "/api/call", e.g. "x/api/call" with id 42 becomes
        // "x/api/alerts/42/delivered"; without that suffix the URL stays unchanged.
        String url = api.replaceAll("/api/call$", "/api/alerts/" + alertId + "/delivered");
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(10000);
                c.setRequestMethod("POST");
                c.setRequestProperty("authorization", "Bearer " + token);
                c.setFixedLengthStreamingMode(0); c.setDoOutput(true);
                // getResponseCode() sends the empty POST; its result and any exception are
                // ignored.
                c.getResponseCode();
            } catch (Exception ignored) {
            } finally { if (c != null) c.disconnect(); }
        }).start();
    }

    // t_ru/b_uz — локализованное; язык не совпал/пуст — ru.
    private static String pick(Map<String, String> d, String key, String lang) {
        // For example, lang "uz" with key "t_" reads "t_uz" and falls back to "t_ru".
        String v = d.get(key + lang);
        if (v == null || v.isEmpty()) v = d.get(key + "ru");
        return v == null ? "" : v;
    }

    /**
     * Ids map into 5000..104999 for positive ids, e.g. 123456 gives 5000 + 23456 = 28456; ids that
     * differ by a multiple of 100000 share a slot.
     */
    private static int tag(long alertId) { return 5000 + (int) (alertId % 100000); }

    private static PendingIntent open(Context ctx, long alertId) {
        Intent i = new Intent(ctx, MainActivity.class)
                .putExtra(EXTRA, alertId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The per-alert request code keeps PendingIntents apart, and FLAG_UPDATE_CURRENT refreshes
        // the alertId extra.
        return PendingIntent.getActivity(ctx, tag(alertId), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean ready(Context ctx) {
        // A RuntimeException from getApps counts as not ready, so topic calls are skipped rather
        // than thrown.
        try { return !FirebaseApp.getApps(ctx).isEmpty(); } catch (RuntimeException e) { return false; }
    }

    private static long parse(String raw) {
        if (raw == null) return 0L;
        try { return Long.parseLong(raw); } catch (NumberFormatException e) { return 0L; }
    }
}
