package kz.braranix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest extends OnDispatch {

    private static JSONObject point(int n) throws Exception {
        return new JSONObject().put("type", "point").put("lat", n).put("lng", 69.2).put("speed", 0).put("at", n);
    }

    @Test public void keepsTheNewest5000() throws Exception {
        JSONArray full = new JSONArray();
        for (int n = 0; n < 5000; n++) full.put(point(n));
        Path file = app.getFilesDir().toPath().resolve("offline-queue.json");
        Files.writeString(file, full.toString());
        OfflineQueue.add(app, point(5000));
        JSONArray kept = new JSONArray(Files.readString(file));
        assertEquals(5000, kept.length());
        assertEquals(1, kept.getJSONObject(0).getInt("lat"));
        assertEquals(5000, kept.getJSONObject(4999).getInt("lat"));
    }

    @Test public void flushClearsOn200AndOtherClientErrorsButKeepsOn401AndFailures() throws Exception {
        String closed = "http://localhost:1/api/call";
        // An empty queue sends nothing and counts as done.
        assertEquals(200, OfflineQueue.flush(app, closed, TOKEN));

        OfflineQueue.add(app, point(1));
        assertEquals(-1, OfflineQueue.flush(app, closed, TOKEN));
        assertEquals(401, OfflineQueue.flush(app, api, "stale-token"));
        assertEquals(1, OfflineQueue.size(app));
        assertEquals(200, OfflineQueue.flush(app, api, TOKEN));
        assertEquals(0, OfflineQueue.size(app));
        assertTrue(dispatch.state().contains("\"track\":[{\"lat\":1,"));

        OfflineQueue.add(app, point(2));
        assertEquals(404, OfflineQueue.flush(app, api.replace("/api/call", "/api/none"), TOKEN));
        assertEquals(0, OfflineQueue.size(app));
    }
}
