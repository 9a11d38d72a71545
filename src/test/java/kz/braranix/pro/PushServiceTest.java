package kz.braranix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.RingtoneManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest extends OnDispatch {

    private PushService push;

    @Before public void createPush() {
        push = Robolectric.setupService(PushService.class);
    }

    private void receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("driver@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        push.onMessageReceived(message.build());
    }

    private Notification shown(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test public void callRingsFullScreenUnlessPageVisibleOrAlreadyRinging() {
        MainActivity.visible = true;
        receive("type", "call", "callId", "9", "name", "Ali");
        assertNull(shown(7));

        MainActivity.visible = false;
        receive("type", "call", "callId", "9", "name", "Ali");
        Notification call = shown(7);
        assertEquals("Ali", call.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(call.fullScreenIntent);
        assertEquals("Rad etish", call.actions[0].title);
        assertEquals("Qabul qilish", call.actions[1].title);
        assertTrue((call.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), notifications.getNotificationChannel("calls").getSound());
        assertEquals(9, CallAlert.ringing);

        notifications.cancelAll();
        receive("type", "call", "callId", "9", "name", "Ali");
        assertNull(shown(7));
    }

    @Test public void callEndCancelsOnlyTheRingingCall() {
        receive("type", "call", "callId", "9", "name", "Ali");
        receive("type", "call-end", "callId", "8");
        assertNotNull(shown(7));
        receive("type", "call-end", "callId", "9");
        assertNull(shown(7));
        assertEquals(0, CallAlert.ringing);
    }

    @Test public void dailyReminderInTheUsersLanguageFallingBackToUzbek() {
        app.getSharedPreferences("orgonpro.alerts", 0).edit().putString("lang", "ru").apply();
        receive("type", "daily", "title_ru", "Подарок дня", "title_uz", "Kun sovg'asi", "body_uz", "Oling");
        assertEquals("Подарок дня", title(shown(200000)));
        assertEquals("Oling", shown(200000).extras.getString(Notification.EXTRA_TEXT));
        receive("type", "daily", "kind", "burn", "title_uz", "Ball yonadi");
        assertEquals("Ball yonadi", title(shown(200001)));
        assertEquals("Подарок дня", title(shown(200000)));

        receive("type", "daily", "title_en", "No title in ru or uz");
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test public void alertReportsDeliveryAndShowsUnlessOnTheVisiblePage() {
        PushService.session(app, api, TOKEN);
        app.getSharedPreferences("orgonpro.alerts", 0).edit().putString("lang", "kk").apply();
        receive("type", "alert", "alertId", "42", "t_ru", "Дорога закрыта", "t_uz", "Yo'l yopiq");
        awaitState("\"delivered\":[42]");
        assertEquals("Дорога закрыта", title(shown(5042)));
        receive("type", "alert", "alertId", "0", "t_ru", "No id");
        assertEquals(1, shadowOf(notifications).size());

        notifications.cancelAll();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge(screen).alert(42);
        receive("type", "alert", "alertId", "42", "t_ru", "Дорога закрыта");
        assertNull(shown(5042));
        receive("type", "alert", "alertId", "42", "t_ru", "Дорога закрыта", "level", "emergency", "confirm", "1");
        Notification emergency = shown(5042);
        assertEquals("⚠️ Дорога закрыта", title(emergency));
        assertNotNull(emergency.fullScreenIntent);
        assertTrue((emergency.flags & Notification.FLAG_INSISTENT) != 0);
        awaitState("\"delivered\":[42,42,42]");
    }

    @Test public void newTokenReplacesThePreviousOneOnceAccepted() {
        PushService.session(app, api, TOKEN);
        push.onNewToken("token-a");
        awaitState("\"pushTokens\":[\"token-a\"]");
        await("token-a to be remembered", () -> "token-a".equals(app.getSharedPreferences("orgonpro.push", 0).getString("sent", null)));
        push.onNewToken("token-b");
        awaitState("\"pushTokens\":[\"token-b\"]");
    }
}
