package kz.braranix.pro;

import android.location.Location;
import android.location.LocationManager;

/**
 * Rejects obviously wrong location fixes.
 *
 * <p>The cell provider is coarse and GPS right after a cold start is noisy. Unfiltered,
 * a single wrong reading teleports the driver on the map.</p>
 *
 * <p>The filter keeps the best recent fix and accepts a newer candidate only when it is
 * plausible compared to it.</p>
 */
final class LocationFilter {

    /** Accuracy radius beyond which a fix counts as coarse. */
    private static final float COARSE_M = 100f;

    /** Beyond this speed the jump is physically impossible for a car (~252 km/h). */
    private static final float MAX_SPEED_MS = 70f;

    /** Once an old fix is stale, accept whatever is freshest &mdash; better than stalling forever. */
    private static final long STALE_MS = 120000;

    /** A non-GPS fix cannot replace a GPS fix younger than this. */
    private static final long GPS_FRESH_MS = 20000;

    private Location best;

    /** @return the best fix so far, or {@code null} before the first accepted one */
    Location best() {
        return best;
    }

    /**
     * Offer a candidate. Returns {@code true} when it became the new best fix.
     */
    boolean offer(Location candidate) {
        if (candidate == null) return false;
        if (best == null) {
            best = candidate;
            return true;
        }

        long dt = candidate.getTime() - best.getTime();
        // An older fix never wins. A fix with the same timestamp wins only when it is strictly
        // more accurate.
        if (dt <= 0 && !(dt == 0 && candidate.getAccuracy() < best.getAccuracy())) return false;
        // A candidate more than 2 minutes newer is accepted without any further check.
        boolean stale = dt > STALE_MS;

        boolean candidateGps = LocationManager.GPS_PROVIDER.equals(candidate.getProvider());
        boolean bestGps = LocationManager.GPS_PROVIDER.equals(best.getProvider());
        if (!stale) {
            // A non-GPS fix cannot replace a GPS fix that is under 20 s old.
            if (!candidateGps && bestGps && dt < GPS_FRESH_MS) return false;
            // Reject a coarse fix that is much worse than the current one.
            if (candidate.getAccuracy() > COARSE_M && candidate.getAccuracy() > best.getAccuracy() * 2) return false;

            // Distance we *must* have travelled between the two fixes, given each error radius.
            float movement = candidate.distanceTo(best) - candidate.getAccuracy() - best.getAccuracy();
            // E.g. fixes 2000 m apart with accuracies of 20 m and 30 m, 10 s apart: 1950 m / 10 s
            // = 195 m/s, which is over 70, so the candidate is rejected. dt > 0 avoids dividing by
            // zero.
            if (movement > 0 && dt > 0 && movement / (dt / 1000f) > MAX_SPEED_MS) return false;
        }

        best = candidate;
        return true;
    }
}
