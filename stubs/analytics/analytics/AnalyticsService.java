/*
 * Stand-in for the outside analytics service the app reports its page views, events and shares
 * to (the code does not name its SDK, and none can be had here). It keeps every hit the way a
 * collector would receive it: written to the log and appended as one tab-separated line
 * (time, type, category, action, label) to analytics-hits.log in the app's private files.
 */
package analytics;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public final class AnalyticsService {

    private static final String TAG = "AnalyticsService";

    private static File hitLog;

    private AnalyticsService() {
    }

    public static synchronized void start(Context context) {
        hitLog = new File(context.getFilesDir(), "analytics-hits.log");
    }

    /** Hits sent before start are logged only. */
    public static synchronized void send(String type, String category, String action, String label) {
        String line = System.currentTimeMillis() + "\t" + type + "\t" + category + "\t" + action + "\t" + label;
        Log.i(TAG, line);
        if (hitLog == null) {
            return;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(hitLog, true), StandardCharsets.UTF_8)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.w(TAG, "hit not kept", e);
        }
    }
}
