package kz.braranix.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends OnDispatch {

    private ActivityController<MainActivity> open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test public void launcherOpensThePageVisibleWhileStarted() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("kz.braranix.pro");
        ActivityController<MainActivity> screen = open(launcher);
        assertEquals("http://localhost:8080/", shadowOf(page(screen.get())).getLastLoadedUrl());
        assertTrue(page(screen.get()).getSettings().getJavaScriptEnabled());
        assertTrue(MainActivity.visible);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
        assertNotEquals(-1, app.getResources().openRawResource(R.raw.new_order).read());
        screen.stop();
        assertFalse(MainActivity.visible);
    }

    @Test public void dutySwitchStartsAndStopsTheService() {
        MainActivity.Bridge page = bridge(open(new Intent(app, MainActivity.class)).get());
        page.duty(true, api, "token-1", "Online", "New order");
        assertEquals(DriverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        SharedPreferences duty = app.getSharedPreferences(DriverService.PREFS, 0);
        assertEquals(api, duty.getString("api", null));
        assertEquals("token-1", duty.getString("token", null));
        assertTrue(page.dutyOn());

        page.duty(false, "", "", "", "");
        assertEquals(DriverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(page.dutyOn());
    }

    @Test public void dutyOpensFullScreenSettingsWhenNotAllowed() {
        MainActivity screen = open(new Intent(app, MainActivity.class)).get();
        assertFalse(CallAlert.fullScreenAllowed(app));
        bridge(screen).duty(true, api, "token-1", "Online", "New order");
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", settings.getAction());
        assertEquals("package:kz.braranix.pro", settings.getDataString());
    }

    @Test public void sessionBindsPushAndAlertsAndSignOutReleasesThem() {
        MainActivity.Bridge page = bridge(open(new Intent(app, MainActivity.class)).get());
        page.session(api, "token-1", "uz", "news,drivers");
        SharedPreferences push = app.getSharedPreferences("orgonpro.push", 0);
        SharedPreferences alerts = app.getSharedPreferences("orgonpro.alerts", 0);
        assertEquals(api, push.getString("api", null));
        assertEquals("token-1", push.getString("session", null));
        assertEquals("uz", alerts.getString("lang", null));

        alerts.edit().putStringSet("topics", new HashSet<>(Set.of("news"))).apply();
        page.session(api, "", "uz", "");
        assertEquals("", push.getString("session", null));
        assertNull(alerts.getStringSet("topics", null));
    }

    @Test public void callTextsWordARingingPushCall() {
        ActivityController<MainActivity> screen = open(new Intent(app, MainActivity.class));
        bridge(screen.get()).callTexts("Kiruvchi", "Ha", "Yo'q");
        screen.stop();
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage.Builder("driver@fcm")
                .addData("type", "call").addData("callId", "9").addData("name", "Ali").build());
        Notification call = shadowOf(notifications).getNotification(7);
        assertEquals("Kiruvchi", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yo'q", call.actions[0].title);
        assertEquals("Ha", call.actions[1].title);
    }

    @Test public void tapsReachThePageAndAnswersStopTheRinging() {
        CallAlert.show(app, "Call", "Ali", "Accept", "Decline");
        CallAlert.ringing = 9;
        Intent decline = shadowOf(shadowOf(notifications).getNotification(7).actions[0].actionIntent).getSavedIntent();
        ActivityController<MainActivity> screen = open(decline);
        assertEquals("http://localhost:8080/?call=decline", shadowOf(page(screen.get())).getLastLoadedUrl());
        assertEquals(0, CallAlert.ringing);
        assertNull(shadowOf(notifications).getNotification(7));

        AlertNotice.show(app, Map.of("alertId", "42", "t_ru", "Yo'l yopiq"));
        Notification alert = shadowOf(notifications).getNotification(5042);
        screen.newIntent(shadowOf(alert.contentIntent).getSavedIntent());
        assertEquals("http://localhost:8080/?alert=42", shadowOf(page(screen.get())).getLastLoadedUrl());
        bridge(screen.get()).alert(42);
        assertTrue(MainActivity.alertOnPage(42));
        assertNull(shadowOf(notifications).getNotification(5042));

        screen.newIntent(new Intent(app, MainActivity.class));
        assertEquals("http://localhost:8080/?alert=42", shadowOf(page(screen.get())).getLastLoadedUrl());
    }
}
