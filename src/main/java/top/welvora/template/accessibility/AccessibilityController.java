package top.welvora.template.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import top.welvora.template.WebCatBridge;

/**
 * Forwards accessibility events to the page. Each event's source node is kept under the "nodeId"
 * the event carries, until the service goes away.
 */
final class AccessibilityController {
    private static final Map<String, AccessibilityNodeInfo> NODES = new ConcurrentHashMap<>();
    private static final AtomicLong NODE_SEQ = new AtomicLong();

    private AccessibilityController() {}

    static void onEvent(AccessibilityService service, AccessibilityEvent event) {
        if (event == null) return;
        JSONObject o = new JSONObject(true);
        o.put("type", event.getEventType());
        o.put("package", event.getPackageName() == null ? null : event.getPackageName().toString());
        o.put("class", event.getClassName() == null ? null : event.getClassName().toString());
        JSONArray text = new JSONArray();
        for (CharSequence t : event.getText()) text.add(String.valueOf(t));
        o.put("text", text);
        AccessibilityNodeInfo source = event.getSource();
        if (source != null) {
            String id = "n" + NODE_SEQ.incrementAndGet();
            NODES.put(id, source);
            o.put("nodeId", id);
        }
        WebCatBridge.dispatchTransientEvent("accessibility.event", o);
    }

    static void clearNodes() {
        NODES.clear();
    }
}
