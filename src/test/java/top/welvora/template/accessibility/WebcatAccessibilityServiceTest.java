package top.welvora.template.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowWebView;

import top.welvora.template.TestSupport;
import top.welvora.template.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class WebcatAccessibilityServiceTest {

    @Test
    public void connectedEventsAndDestroyReachThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView page = TestSupport.pageOf(activity);
        ServiceController<WebcatAccessibilityService> controller =
                Robolectric.buildService(WebcatAccessibilityService.class).create();
        WebcatAccessibilityService service = controller.get();
        service.onServiceConnected();
        TestSupport.lastEvent(page, "accessibility.connected");
        assertSame(service, WebcatAccessibilityService.get());

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        event.setPackageName("com.example.mail");
        event.setClassName("android.widget.Button");
        event.getText().add("发送");
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(AccessibilityNodeInfo.obtain(new View(activity)));
        service.onAccessibilityEvent(event);
        JSONObject detail = TestSupport.lastEvent(page, "accessibility.event");
        assertEquals(AccessibilityEvent.TYPE_VIEW_CLICKED, detail.getIntValue("type"));
        assertEquals("com.example.mail", detail.getString("package"));
        assertEquals("android.widget.Button", detail.getString("class"));
        assertEquals("[\"发送\"]", detail.getJSONArray("text").toJSONString());
        assertNotNull(detail.getString("nodeId"));

        controller.destroy();
        TestSupport.lastEvent(page, "accessibility.disconnected");
        assertNull(WebcatAccessibilityService.get());
    }
}
