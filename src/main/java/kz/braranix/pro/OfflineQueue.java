package kz.braranix.pro;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Durable location replay for network gaps.
 *
 * <p>If a location request fails, the coordinates are appended here and later sent as
 * {@code action:"sync"}. The queue is bounded in count, dropping the oldest entry.</p>
 */
final class OfflineQueue {

    private static final String FILE = "offline-queue.json";
    private static final int MAX = 5000;

    private OfflineQueue() {}

    private static JSONArray read(Context context) {
        // Every call reads and parses the whole file; the caller holds the class lock.
        File file = new File(context.getFilesDir(), FILE);
        if (!file.exists()) return new JSONArray();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int offset = 0, n;
            while (offset < data.length && (n = in.read(data, offset, data.length - offset)) >= 0) offset += n;
            return new JSONArray(new String(data, 0, offset, StandardCharsets.UTF_8));
        } catch (Exception error) { return new JSONArray(); }
    }

    private static void write(Context context, JSONArray queue) {
        File file = new File(context.getFilesDir(), FILE);
        // An empty queue removes the file, so read() takes the no-file path.
        if (queue.length() == 0) { file.delete(); return; }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(queue.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    /**
     * Synchronized on the class, so add and flush never interleave their read-modify-write. Adding
     * a 5001st point drops the oldest.
     */
    static synchronized void add(Context context, JSONObject point) {
        JSONArray queue = read(context);
        queue.put(point);
        if (queue.length() > MAX) queue.remove(0);
        write(context, queue);
    }

    static synchronized int size(Context context) { return read(context).length(); }

    /** Sends the whole queue and clears the file on 200 or on a 4xx other than 401. */
    static synchronized int flush(Context context, String api, String token) {
        JSONArray queue = read(context);
        // Nothing queued counts as success and no request is made.
        if (queue.length() == 0) return 200;
        if (api == null || api.isEmpty() || token == null || token.isEmpty()) return -1;
        int status = DriverService.post(api, token, "{\"action\":\"sync\",\"events\":" + queue + "}", null);
        // The whole queue goes in one request. 401, 5xx and -1 keep the queue for the next flush.
        if (status == 200 || (status >= 400 && status < 500 && status != 401)) write(context, new JSONArray());
        return status;
    }
}
