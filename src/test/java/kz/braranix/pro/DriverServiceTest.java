package kz.braranix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;

import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DriverServiceTest extends OnDispatch {

    @Test public void onDutyRunsInForegroundWithWakeLockAndLocationUpdates() {
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        DriverService service = duty(TOKEN).get();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.getForegroundServiceType());
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Online", ongoing.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(List.of(service), shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
        assertEquals(List.of(service), shadowOf(location).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER));
    }

    @Test public void startWithSwitchOffOrWithoutSessionStopsAtOnce() {
        DriverService noSession = duty("").get();
        assertTrue(shadowOf(noSession).isStoppedBySelf());
        assertNull(shadowOf(noSession).getLastForegroundNotification());

        ServiceController<DriverService> switchedOff = duty(TOKEN);
        DriverService.stop(app);
        switchedOff.startCommand(0, 2);
        assertTrue(shadowOf(switchedOff.get()).isStoppedBySelf());
    }

    @Test public void publishesOnlineAtOnceThenTheFixInKmhEveryThirdTick() {
        duty(TOKEN);
        assertTrue(awaitState("\"online\":true").contains("\"location\":null"));
        fix(43.238949, 76.889709, 12.5f);
        fix(44.5, 78.0, 12.5f); // hundreds of km a moment later: dropped
        awaitState("\"location\":{\"lat\":43.238949,\"lng\":76.889709,\"speed\":45}");
    }

    @Test public void backlogGoesAsSyncAndAFailedPublishIsKept() throws Exception {
        OfflineQueue.add(app, new JSONObject().put("type", "point").put("lat", 41.3).put("lng", 69.2).put("speed", 30).put("at", 1));
        duty(TOKEN);
        awaitState("\"track\":[{\"lat\":41.3,\"lng\":69.2,\"speed\":30,\"at\":1}]");
        await("the queue to clear", () -> OfflineQueue.size(app) == 0);

        fix(43.238949, 76.889709, 12.5f);
        dispatch.stop();
        await("the failed point to be queued", () -> OfflineQueue.size(app) == 1);
        String queued = new String(Files.readAllBytes(app.getFilesDir().toPath().resolve("offline-queue.json")));
        assertTrue(queued, queued.contains("\"lat\":43.238949,\"lng\":76.889709,\"speed\":45"));
    }

    @Test public void hiddenAppRingsEachOpenOfferOnce() throws Exception {
        Files.writeString(orders, "{\"active\":null,\"open\":["
                + "{\"id\":5,\"price\":12500,\"from\":\"Abay 10\",\"to\":\"Dostyk 5\"},"
                + "{\"id\":6,\"price\":0,\"priceText\":\"by meter\",\"from\":\"Airport\",\"to\":\"\"}]}");
        duty(TOKEN);
        await("the first offer", () -> shadowOf(notifications).getNotification(2) != null);
        Notification first = shadowOf(notifications).getNotification(2);
        // The grouping separator is the locale's own space.
        assertEquals("New order \u00b7 12 500 \u20b8", first.extras.getString(Notification.EXTRA_TITLE).replaceAll("\\h", " "));
        assertEquals("Abay 10 \u2192 Dostyk 5", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("orders3", first.getChannelId());
        // The next tick rings the next unseen offer, not the first again.
        await("the second offer", () -> "New order \u00b7 by meter".equals(
                shadowOf(notifications).getNotification(2).extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("Airport", shadowOf(notifications).getNotification(2).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void incomingCallRingsWithStoredWordingAndStopsWhenGone() throws Exception {
        app.getSharedPreferences(DriverService.PREFS, 0).edit().putString("incoming", "Kiruvchi").apply();
        String offer = "\"active\":{\"id\":1},\"open\":[{\"id\":5,\"price\":900,\"from\":\"A\",\"to\":\"B\"}]";
        Files.writeString(orders, "{\"incomingCall\":{\"id\":77,\"other\":{\"name\":\"Dispatcher\"}}," + offer + "}");
        duty(TOKEN);
        await("the call", () -> shadowOf(notifications).getNotification(7) != null);
        Notification call = shadowOf(notifications).getNotification(7);
        assertEquals("Kiruvchi", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dispatcher", call.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(77, CallAlert.ringing);

        Files.writeString(orders, "{\"incomingCall\":null," + offer + "}");
        await("the call to end", () -> shadowOf(notifications).getNotification(7) == null);
        assertEquals(0, CallAlert.ringing);
        // An active order keeps offers from ringing.
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test public void signedOutSwitchesDutyOffAndStops() {
        duty("stale-token");
        await("the stop", () -> !DriverService.isOn(app));
        assertEquals(DriverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void offDutyReportsOffline() {
        ServiceController<DriverService> service = duty(TOKEN);
        awaitState("\"online\":true");
        DriverService.stop(app);
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        awaitState("\"online\":false");
        assertFalse(DriverService.running);
    }
}
