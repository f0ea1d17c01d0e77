package top.welvora.template;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Test helpers. */
public final class TestSupport {
    private TestSupport() {}

    /**
     * The managers are process singletons, and Robolectric keeps one process for all tests: a test
     * that needs its own drops the last one, so that get() starts one anew on the test's
     * application, as a new process would.
     */
    public static void forget(Class<?> singleton) throws ReflectiveOperationException {
        Field instance = singleton.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static PlaybackManager playbackManager() throws ReflectiveOperationException {
        forget(PlaybackManager.class);
        return PlaybackManager.get(RuntimeEnvironment.getApplication());
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page that MainActivity shows. */
    public static ShadowWebView pageOf(MainActivity activity) {
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    /** Delivers what is due, checks that the last event to reach the page is named so, and returns its detail. */
    public static JSONObject lastEvent(ShadowWebView page, String name) {
        idle();
        String js = page.getLastEvaluatedJavascript();
        String head = "window.dispatchEvent(new CustomEvent(\"" + name + "\", {detail: ";
        Assert.assertTrue(js, js != null && js.startsWith(head));
        return JSON.parseObject(js.substring(head.length(), js.length() - "}));".length()));
    }
}
