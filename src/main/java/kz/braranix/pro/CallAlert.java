/*
 * Posts a single ongoing incoming-call notification that rings insistently under the fixed id 7,
 * with a tap intent, a full-screen intent and decline/accept actions, all opening MainActivity.
 * These intents differ only in their extra value and request code. cancel() removes the
 * notification and resets ringing to 0. The full-screen helpers let a caller check the Android 14
 * permission and open the settings screen that grants it.
 */
package kz.braranix.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/**
 * Уведомление о входящем вызове в шторке: полноэкранный интент, рингтон
 * и кнопки «отклонить»/«принять», ведущие в MainActivity.
 */
final class CallAlert {

    private static final String CHANNEL = "calls";
    /**
     * With a fixed id, at most one call notification exists, and a new call replaces the current
     * one.
     */
    private static final int ID = 7;
    /**
     * The notification auto-dismisses after 60 s, but only on API 26+ through setTimeoutAfter;
     * older devices have no timeout.
     */
    private static final long TIMEOUT_MS = 60_000L;

    /**
     * The extra carries "show", "decline" or "accept", matching the intents built below.
     */
    static final String EXTRA = "braranix.call";

    /** Отметка текущего входящего вызова; сбрасывается в 0 при снятии уведомления. */
    static volatile long ringing;

    private CallAlert() {}
    /**
     * @param accept ярлык кнопки приёма.
     * @param decline ярлык кнопки отклонения.
     */
    @SuppressWarnings("deprecation")
    static void show(Context ctx, String title, String body, String accept, String decline) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The channel name is taken from the title of the first call and stays fixed after that.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 800, 600, 800, 600});
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
        // setOngoing keeps the notification from being swiped away. The two open(ctx, "show", 1)
        // calls build equal intents with the same request code, so both resolve to the same
        // PendingIntent.
        b.setSmallIcon(R.drawable.ic_notify)
                .setColor(0xFF22D17A)
                .setContentTitle(title)
                .setContentText(body)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true).setAutoCancel(false)
                .setContentIntent(open(ctx, "show", 1))
                .setFullScreenIntent(open(ctx, "show", 1), true)
                .addAction(new Notification.Action.Builder(null, decline, open(ctx, "decline", 2)).build())
                .addAction(new Notification.Action.Builder(null, accept, open(ctx, "accept", 3)).build());
        // Below API 26 there is no channel, so priority, ringtone and vibration are set on the
        // notification itself.
        if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(TIMEOUT_MS);
        else b.setPriority(Notification.PRIORITY_MAX).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                .setVibrate(new long[]{0, 800, 600, 800, 600});

        Notification note = b.build();
        note.flags |= Notification.FLAG_INSISTENT; // гудит до реакции, а не один раз
        nm.notify(ID, note);
    }

    static void cancel(Context ctx) {
        // ringing is cleared before the notification is removed, so cancel() resets it even when
        // no notification is shown.
        ringing = 0L;
        ctx.getSystemService(NotificationManager.class).cancel(ID);
    }

    /** До Android 14 право на полноэкранный интент отдельно не проверяется. */
    static boolean fullScreenAllowed(Context ctx) {
        return Build.VERSION.SDK_INT < 34
                || ctx.getSystemService(NotificationManager.class).canUseFullScreenIntent();
    }

    /** Системный экран разрешения на полноэкранные уведомления этого приложения. */
    static Intent fullScreenSettings(Context ctx) {
        return new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                Uri.parse("package:" + ctx.getPackageName()));
    }

    private static PendingIntent open(Context ctx, String action, int code) {
        Intent i = new Intent(ctx, MainActivity.class)
                .putExtra(EXTRA, action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE fixes the extras; FLAG_UPDATE_CURRENT replaces an existing
        // PendingIntent's extras with these.
        return PendingIntent.getActivity(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
