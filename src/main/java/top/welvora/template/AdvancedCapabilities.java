package top.welvora.template;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Advanced capability flags read from the `webcat/caps.json` asset, e.g.
 *
 *   { "shizuku": true, "accessibility": true }
 *
 * Loading is lazy and failure-tolerant: a missing or malformed asset
 * leaves both flags false.
 */
public final class AdvancedCapabilities {

    private static final Set<String> ENABLED = new HashSet<>();
    private static boolean loaded = false;

    private AdvancedCapabilities() {}

    public static boolean hasShizuku(Context ctx) { return has(ctx, "shizuku"); }
    public static boolean hasAccessibility(Context ctx) { return has(ctx, "accessibility"); }

    public static boolean has(Context ctx, String key) {
        load(ctx);
        return ENABLED.contains(key);
    }

    private static synchronized void load(Context ctx) {
        if (loaded) return;
        // The flag is set before reading, so a missing or bad asset is not retried and both flags
        // stay false for the life of the process.
        loaded = true;
        ENABLED.clear();
        try {
            InputStream is = ctx.getAssets().open("webcat/caps.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            is.close();
            String json = new String(out.toByteArray(), "UTF-8");
            JSONObject o = new JSONObject(json);
            // Only a JSON true enables a flag; absent or non-boolean values leave it off, and
            // other keys are ignored.
            if (o.optBoolean("shizuku", false)) ENABLED.add("shizuku");
            if (o.optBoolean("accessibility", false)) ENABLED.add("accessibility");
        } catch (Exception ignored) {
            // Asset absent / corrupt → both false.
        }
    }
}
