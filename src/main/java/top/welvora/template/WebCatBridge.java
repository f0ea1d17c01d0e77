package top.welvora.template;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Native-to-page events. An event reaches the page that is showing when it is delivered, as a
 * window CustomEvent whose detail is the data; with no page showing it is dropped.
 */
public final class WebCatBridge {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static WebView page;

    private WebCatBridge() {}

    /** MainActivity hands its WebView here, and null when it goes away. Main thread only. */
    static void attach(WebView webView) {
        page = webView;
    }

    /** Safe from any thread: delivery is posted to the main thread. */
    public static void dispatchTransientEvent(String name, JSONObject data) {
        String js = "window.dispatchEvent(new CustomEvent(" + JSON.toJSONString(name)
                + ", {detail: " + (data == null ? "{}" : data.toJSONString()) + "}));";
        MAIN.post(() -> {
            WebView w = page;
            if (w != null) w.evaluateJavascript(js, null);
        });
    }
}
