package kz.braranix.pro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

        startedService();
        // One fix from the GPS, published on a later tick.
        fix(43.238949, 76.889709, 12.5f);
        System.out.println("dispatch state: " + awaitState("\"location\":{"));
    }
}
