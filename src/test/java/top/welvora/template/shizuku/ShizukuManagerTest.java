package top.welvora.template.shizuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import rikka.shizuku.Shizuku;
import shizuku.standin.ShizukuServer;
import top.welvora.template.MainActivity;
import top.welvora.template.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ShizukuManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShizukuServer server = new ShizukuServer();
    private final BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
    private final ShizukuManager.Callback callback = results::add;
    private ShizukuManager manager;

    @Before
    public void start() throws Exception {
        TestSupport.forget(ShizukuManager.class);
        manager = ShizukuManager.get(app);
    }

    /** The server app hands its binder to this app, as it does once it runs. */
    private void serverStarts() {
        Shizuku.onBinderReceived(server, app.getPackageName());
        TestSupport.idle();
    }

    private void userGrants() throws Exception {
        manager.requestPermission(callback);
        server.answer(true);
        assertTrue(next().getBooleanValue("granted"));
    }

    /** The next result, delivering what the main thread has due while waiting. */
    private JSONObject next() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            TestSupport.idle();
            JSONObject r = results.poll(10, TimeUnit.MILLISECONDS);
            if (r != null) return r;
        }
        throw new AssertionError("no result");
    }

    @After
    public void serverDies() {
        Shizuku.onBinderReceived(null, app.getPackageName());
        TestSupport.idle();
    }

    @Test
    public void pageLearnsThatShizukuIsReady() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        serverStarts();
        JSONObject ready = TestSupport.lastEvent(TestSupport.pageOf(activity), "shizuku.ready");
        assertTrue(ready.getBooleanValue("available"));

        JSONObject info = manager.info();
        assertTrue(info.getBooleanValue("available"));
        assertFalse(info.getBooleanValue("permission"));
        assertEquals(ShizukuServer.UID, info.getIntValue("uid"));
        assertFalse(info.getBooleanValue("isRoot"));
        assertEquals(ShizukuServer.VERSION, info.getIntValue("version"));
    }

    @Test
    public void permissionWaitsForTheUsersAnswer() throws Exception {
        serverStarts();
        manager.requestPermission(callback);
        manager.requestPermission(callback);
        assertEquals("已有 Shizuku 授权请求正在进行", next().getString("error"));
        TestSupport.idle();
        assertNull(results.poll());

        server.answer(false);
        assertEquals("{\"ok\":false,\"granted\":false,\"error\":\"Shizuku 权限被拒绝\"}", next().toJSONString());
        assertFalse(manager.hasPermission());

        userGrants();
        assertTrue(manager.info().getBooleanValue("permission"));
        manager.requestPermission(callback);
        assertEquals("{\"ok\":true,\"granted\":true}", results.poll().toJSONString());
    }

    @Test
    public void openManagerStartsTheShizukuApp() {
        manager.openManager(callback);
        assertEquals("未安装 Shizuku", results.poll().getString("error"));

        ComponentName home = new ComponentName("moe.shizuku.privileged.api", "moe.shizuku.privileged.api.Home");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(home, launcher);
        manager.openManager(callback);
        assertTrue(results.poll().getBooleanValue("ok"));
        assertEquals(home, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void execRunsThroughTheUserServiceAndReusesIt() throws Exception {
        serverStarts();
        userGrants();
        manager.exec("echo out; echo err >&2; exit 3", null, callback);
        JSONObject r = next();
        assertEquals("{\"ok\":true,\"code\":3,\"stdout\":\"out\\n\",\"stderr\":\"err\\n\",\"timedOut\":false,\"truncated\":false}",
                r.toJSONString());

        // Bound once: the next command needs nothing from the main thread.
        manager.exec("pwd", new JSONObject().fluentPut("cwd", "/"), callback);
        assertEquals("/\n", results.poll(10, TimeUnit.SECONDS).getString("stdout"));
    }

    @Test
    public void execIsRefusedUntilItCanRun() throws Exception {
        manager.exec("id", null, callback);
        assertEquals("Shizuku 未运行", results.poll().getString("error"));
        serverStarts();
        manager.exec("id", null, callback);
        assertEquals("Shizuku 未授权", results.poll().getString("error"));
        userGrants();
        manager.exec("", null, callback);
        assertEquals("command 不能为空", results.poll().getString("error"));
    }
}
