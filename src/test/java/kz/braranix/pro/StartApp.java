package kz.braranix.pro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app against the dispatch stand-in: Robolectric plays the Android host, this class
 * the page, the GPS and the driver. Named outside the test patterns; run it with
 * {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends OnDispatch {

    @Test public void start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("page: " + shadowOf(page(activity)).getLastLoadedUrl() + ", dispatch: " + api);

        // The page's part, once, through the "Android" bridge.
        MainActivity.Bridge page = bridge(activity);
        page.session(api, TOKEN, "uz", "drivers");
        page.callTexts("Kiruvchi qo'ng'iroq", "Qabul qilish", "Rad etish");
        page.duty(true, api, TOKEN, "Liniyadasiz", "Yangi buyurtma");

        // The host starts the service that the activity asked for; the driver allowed location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<DriverService> duty = Robolectric.buildService(DriverService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // One fix from the GPS, published on a later tick.
        fix(43.238949, 76.889709, 12.5f);
        System.out.println("dispatch state: " + awaitState("\"location\":{"));
        duty.destroy();
    }
}
