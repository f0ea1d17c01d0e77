/*
 * Keeps a weak static handle to the running accessibility service and passes each accessibility
 * event to AccessibilityController. It also announces connect and disconnect through WebCatBridge
 * transient events.
 */
package top.welvora.template.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;

import top.welvora.template.WebCatBridge;

public class WebcatAccessibilityService extends AccessibilityService {
    /**
     * This is a weak reference, so the static field does not hold a destroyed service. It is null
     * before the first connection and after destroy.
     */
    private static WeakReference<WebcatAccessibilityService> INSTANCE;

    /**
     * Returns null when the service never connected, was destroyed, or its reference was cleared.
     */
    public static WebcatAccessibilityService get() {
        return INSTANCE == null ? null : INSTANCE.get();
    }

    @Override
    public void onServiceConnected() {
        INSTANCE = new WeakReference<>(this);
        WebCatBridge.dispatchTransientEvent("accessibility.connected", new JSONObject(true));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        AccessibilityController.onEvent(this, event);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        // This is cleared before the disconnect event is sent, so get() already returns null by
        // then.
        INSTANCE = null;
        AccessibilityController.clearNodes();
        WebCatBridge.dispatchTransientEvent("accessibility.disconnected", new JSONObject(true));
        super.onDestroy();
    }
}
