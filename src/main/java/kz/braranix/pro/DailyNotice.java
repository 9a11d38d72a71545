package kz.braranix.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Map;

/**
 * Ежедневное напоминание из data-сообщения: заголовок и текст берутся
 * по языку пользователя, нажатие открывает MainActivity.
 */
final class DailyNotice {

    private static final String CHANNEL = "daily";
    private static final String PREFS = "orgonpro.alerts";
    /** Фиксированный id: свежее уведомление заменяет прежнее, а не плодит копии. */
    private static final int ID = 200000;

    private DailyNotice() {}

    static void show(Context ctx, Map<String, String> data) {
        // This reads the same "lang" key that AlertNotice writes, but the default here is "uz"
        // rather than "ru".
        String lang = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("lang", "uz");
        String title = pick(data, "title_", lang);
        // An empty body is still shown; only an empty title suppresses the notification.
        String body = pick(data, "body_", lang);
        if (title.isEmpty()) return; // нет заголовка — не показываем

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            // IMPORTANCE_DEFAULT makes a sound but gives no heads-up, unlike the alert and call
            // channels.
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Sovg‘alar",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Kunlik sovg‘a va Dak ball eslatmalari");
            nm.createNotificationChannel(ch);
        }

        // The intent carries no extras, so both ids share one PendingIntent that just opens the
        // app.
        Intent open = new Intent(ctx, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        @SuppressWarnings("deprecation")
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notify).setColor(0xFFF5C542)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi);
        // kind=burn получает свой id, чтобы не заменять обычное напоминание.
        int id = ID + ("burn".equals(data.get("kind")) ? 1 : 0);
        // Ids 200000 and 200001 lie outside the AlertNotice tags (5000..104999 for non-negative
        // ids) and the call id 7.
        nm.notify(id, b.build());
    }

    // Тот же приём, что в AlertNotice: точное locale-поле из data со страховкой
    // на узбекский.
    private static String pick(Map<String, String> d, String key, String lang) {
        String v = d.get(key + lang);
        if (v == null || v.isEmpty()) v = d.get(key + "uz");
        return v == null ? "" : v;
    }
}
