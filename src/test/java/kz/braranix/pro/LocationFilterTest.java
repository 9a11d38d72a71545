package kz.braranix.pro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationFilterTest {

    private static final double LAT = 43.2389, LNG = 76.8897;
    /** About one kilometre of latitude. */
    private static final double KM = 0.009;

    private final LocationFilter filter = new LocationFilter();

    private static Location fix(String provider, long time, double north, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(LAT + north);
        fix.setLongitude(LNG);
        fix.setTime(time);
        fix.setAccuracy(accuracy);
        return fix;
    }

    @Test public void rejectsOlderCoarseAndImpossibleFixesUntilTheBestIsStale() {
        Location gps = fix(LocationManager.GPS_PROVIDER, 100_000, 0, 10);
        assertTrue(filter.offer(gps));
        assertFalse(filter.offer(fix(LocationManager.GPS_PROVIDER, 90_000, 0, 5)));
        assertFalse(filter.offer(fix(LocationManager.GPS_PROVIDER, 100_000, 0, 10)));
        // A network fix can't replace a GPS fix under 20 s old.
        assertFalse(filter.offer(fix(LocationManager.NETWORK_PROVIDER, 110_000, 0, 20)));
        // Coarse and much worse than the best.
        assertFalse(filter.offer(fix(LocationManager.GPS_PROVIDER, 105_000, 0, 150)));
        // Two kilometres in ten seconds.
        assertFalse(filter.offer(fix(LocationManager.GPS_PROVIDER, 110_000, 2 * KM, 10)));
        assertSame(gps, filter.best());

        assertTrue(filter.offer(fix(LocationManager.GPS_PROVIDER, 100_000, 0, 5)));
        assertTrue(filter.offer(fix(LocationManager.NETWORK_PROVIDER, 125_000, 0.1 * KM, 30)));
        // More than two minutes later anything goes.
        Location far = fix(LocationManager.NETWORK_PROVIDER, 250_000, 50 * KM, 900);
        assertTrue(filter.offer(far));
        assertSame(far, filter.best());
    }
}
