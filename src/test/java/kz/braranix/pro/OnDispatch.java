package kz.braranix.pro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.DispatchStub;

/** Starts the dispatch stand-in of stubs/ for each test and runs duty services the way Robolectric starts them. */
abstract class OnDispatch {

    static final String TOKEN = "driver-token";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    DispatchStub dispatch;
    Path orders;
    String api;
    private final List<ServiceController<DriverService>> services = new ArrayList<>();

    @Before public void startDispatch() throws IOException {
        orders = folder.getRoot().toPath().resolve("orders.json");
        dispatch = new DispatchStub(0, TOKEN, orders);
        api = "http://localhost:" + dispatch.port() + "/api/call";
        MainActivity.visible = false;
        CallAlert.ringing = 0;
    }

    @After public void stopDispatch() {
        for (ServiceController<DriverService> service : services) service.destroy();
        dispatch.stop();
    }

    /** The page's duty switch turned on with this token, then the service started as the host starts it. */
    ServiceController<DriverService> duty(String token) {
        DriverService.start(app, api, token, "Online", "New order");
        return startedService();
    }

    /** The host starts the service that the app asked for; the driver allowed location. */
    ServiceController<DriverService> startedService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<DriverService> service = Robolectric.buildService(DriverService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    /** The "Android" interface that the activity gives its page. */
    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(page(activity)).getJavascriptInterface("Android");
    }

    static WebView page(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A GPS fix handed to the location listeners. */
    void fix(double lat, double lng, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setSpeed(speed);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(String what, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits until the stand-in's state holds this text. */
    String awaitState(String part) {
        await(part, () -> dispatch.state().contains(part));
        return dispatch.state();
    }
}
