/*
 * Wraps the Shizuku API for the app. It checks support, availability and permission, requests
 * permission, reports status, opens the Shizuku manager app, and runs shell commands in a Shizuku
 * user service. A single lazily built instance registers its binder and permission listeners once,
 * on API 23 and above. exec first validates its input. ensureShell then binds WebcatShellService
 * once and parks callers in bindWaiters until the connection arrives or fails. After that, the
 * command runs on a small thread pool, and the service's JSON reply is reshaped for the caller.
 * Results reach callers as JSONObjects with an "ok" flag, and caught exceptions become an "error"
 * string.
 */
package top.welvora.template.shizuku;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rikka.shizuku.Shizuku;

import top.welvora.template.WebCatBridge;

public final class ShizukuManager {
    /**
     * May be invoked synchronously on the caller's thread. It may also be invoked later from an
     * executor thread, a Shizuku listener, or the service connection.
     */
    public interface Callback {
        void onResult(JSONObject result);
    }

    /**
     * The permission listener never checks the request code it receives, so the single
     * pendingPermission slot is what pairs a request with its result.
     */
    private static final int REQUEST_CODE = 23063;
    private static ShizukuManager INSTANCE;

    /**
     * Each task blocks on a binder call to the shell, so at most two commands run at once and
     * further exec calls queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    private final Context app;
    private IWebcatShell shell;
    /**
     * True while a bindUserService call is outstanding, so later ensureShell callers wait in
     * bindWaiters instead of binding again.
     */
    private boolean binding;
    private boolean initialized;

    /**
     * Guarded by this. notifyBindWaiters drains the list once a bind succeeds or fails.
     */
    private final List<Callback> bindWaiters = new ArrayList<>();
    /**
     * Only one permission request can be outstanding at a time. A second caller is refused with an
     * error until the first result arrives.
     */
    private Callback pendingPermission;

    /**
     * init runs on every call, but it registers listeners only the first time, and below API 23 it
     * does nothing.
     */
    public static synchronized ShizukuManager get(Context context) {
        if (INSTANCE == null) INSTANCE = new ShizukuManager(context);
        INSTANCE.init();
        return INSTANCE;
    }

    private ShizukuManager(Context context) {
        this.app = context.getApplicationContext();
    }

    private void init() {
        // initialized is set before registering, so a registration that throws is not retried
        // later.
        if (initialized || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        initialized = true;
        try {
            // The sticky variant also fires when the binder is already present, so shizuku.ready
            // is dispatched even if Shizuku was running before this call.
            Shizuku.addBinderReceivedListenerSticky(binderReceived);
            Shizuku.addBinderDeadListener(binderDead);
            Shizuku.addRequestPermissionResultListener(permissionResult);
        } catch (Throwable ignored) {
        }
    }

    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean isAvailable() {
        try {
            // A pre-v11 server counts as unavailable, so requestPermission and exec refuse it.
            return Shizuku.pingBinder() && !Shizuku.isPreV11();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public boolean hasPermission() {
        try {
            return isAvailable() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Checks run in order: OS support, server running, permission already granted. Only when all
     * three pass does it ask Shizuku. The final answer comes later through the permissionResult
     * listener.
     */
    public void requestPermission(Callback callback) {
        JSONObject r = new JSONObject(true);
        if (!isSupported()) {
            r.put("ok", false);
            r.put("error", "当前系统不支持 Shizuku");
            callback.onResult(r);
            return;
        }
        if (!isAvailable()) {
            r.put("ok", false);
            r.put("error", "Shizuku 未运行");
            callback.onResult(r);
            return;
        }
        if (hasPermission()) {
            r.put("ok", true);
            r.put("granted", true);
            callback.onResult(r);
            return;
        }
        // The slot is claimed under the lock, so two concurrent callers cannot both install a
        // callback.
        synchronized (this) {
            if (pendingPermission != null) {
                r.put("ok", false);
                r.put("error", "已有 Shizuku 授权请求正在进行");
                callback.onResult(r);
                return;
            }
            pendingPermission = callback;
        }
        try {
            Shizuku.requestPermission(REQUEST_CODE);
        } catch (Throwable t) {
            // The slot is released when the request throws; otherwise every later request would be
            // refused.
            synchronized (this) {
                pendingPermission = null;
            }
            r.put("ok", false);
            r.put("error", t.getMessage() == null ? t.toString() : t.getMessage());
            callback.onResult(r);
        }
    }

    /**
     * Each probe swallows its own errors and falls back: -1 for uid and version, true for preV11,
     * false otherwise. With uid -1, isRoot is false.
     */
    public JSONObject info() {
        JSONObject r = new JSONObject(true);
        r.put("ok", true);
        r.put("supported", isSupported());
        r.put("available", isAvailable());
        r.put("permission", hasPermission());
        r.put("preV11", isPreV11());
        r.put("uid", uid());
        r.put("isRoot", uid() == 0);
        r.put("isSui", isSui());
        r.put("version", version());
        return r;
    }

    public void openManager(Callback callback) {
        JSONObject r = new JSONObject(true);
        try {
            // A null intent means no launchable activity exists for that package, which is
            // reported as not installed.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage("moe.shizuku.privileged.api");
            if (intent == null) {
                r.put("ok", false);
                r.put("error", "未安装 Shizuku");
            } else {
                // The activity is started from the application context rather than an Activity,
                // which requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
                r.put("ok", true);
            }
        } catch (Throwable t) {
            r.put("ok", false);
            r.put("error", t.getMessage() == null ? t.toString() : t.getMessage());
        }
        callback.onResult(r);
    }

    /**
     * With null options the defaults are 30000 ms, 1048576 bytes and "utf8". With non-null
     * options, missing keys read as 0 or null, and the service then substitutes its own defaults.
     * For example, timeoutMs 0 becomes 30 s and maxOutputBytes 0 becomes 1 MiB.
     */
    public void exec(String command, JSONObject options, Callback callback) {
        JSONObject r = new JSONObject(true);
        if (!isAvailable()) {
            r.put("ok", false);
            r.put("error", "Shizuku 未运行");
            callback.onResult(r);
            return;
        }
        if (!hasPermission()) {
            r.put("ok", false);
            r.put("error", "Shizuku 未授权");
            callback.onResult(r);
            return;
        }
        if (command == null || command.isEmpty()) {
            r.put("ok", false);
            r.put("error", "command 不能为空");
            callback.onResult(r);
            return;
        }
        // Binding starts only after validation passes. If the shell is already bound, the callback
        // below runs at once on this thread.
        ensureShell(new Callback() {
            @Override
            public void onResult(JSONObject bind) {
                if (!bind.getBooleanValue("ok")) {
                    callback.onResult(bind);
                    return;
                }
                // shell.exec blocks until the command finishes or times out, so it runs off the
                // caller's thread.
                executor.execute(() -> {
                    JSONObject out = new JSONObject(true);
                    try {
                        String cwd = options == null ? null : options.getString("cwd");
                        long timeout = options == null ? 30000 : options.getLongValue("timeoutMs");
                        int maxOut = options == null ? 1048576 : options.getIntValue("maxOutputBytes");
                        String encoding = options == null ? "utf8" : options.getString("encoding");
                        JSONArray env = options == null ? null : options.getJSONArray("env");
                        String[] envArr = null;
                        if (env != null) {
                            envArr = new String[env.size()];
                            // Entries are passed on as "NAME=value" strings. The service drops any
                            // entry without a name before '='.
                            for (int i = 0; i < env.size(); i++) envArr[i] = env.getString(i);
                        }
                        String raw = shell.exec(command, cwd, envArr, timeout, maxOut, encoding);
                        // The service replies either with {"error": ...} or with code, stdout,
                        // stderr, timedOut and truncated. A null parse result is reported as an
                        // empty reply.
                        JSONObject parsed = JSON.parseObject(raw);
                        if (parsed == null) {
                            out.put("ok", false);
                            out.put("error", "Shizuku 返回为空");
                        } else if (parsed.containsKey("error")) {
                            out.put("ok", false);
                            out.put("error", parsed.getString("error"));
                        } else {
                            out.put("ok", true);
                            out.put("code", parsed.getIntValue("code"));
                            out.put("stdout", parsed.getString("stdout"));
                            out.put("stderr", parsed.getString("stderr"));
                            out.put("timedOut", parsed.getBooleanValue("timedOut"));
                            out.put("truncated", parsed.getBooleanValue("truncated"));
                        }
                    } catch (Throwable t) {
                        out.put("ok", false);
                        out.put("error", t.getMessage() == null ? t.toString() : t.getMessage());
                    }
                    callback.onResult(out);
                });
            }
        });
    }

    /**
     * This is the fast path when a shell is already bound. Otherwise the callback is queued, and
     * only the first queued caller starts the bind.
     */
    private void ensureShell(Callback callback) {
        if (shell != null) {
            JSONObject r = new JSONObject(true);
            r.put("ok", true);
            callback.onResult(r);
            return;
        }
        boolean startBind;
        synchronized (this) {
            bindWaiters.add(callback);
            // Only the caller that flips binding from false to true calls bindUserService.
            // Everyone else is answered later by notifyBindWaiters.
            startBind = !binding;
            if (startBind) binding = true;
        }
        if (!startBind) return;
        try {
            Shizuku.bindUserService(args(), connection);
        } catch (Throwable t) {
            // Resetting the flag lets the next exec attempt a fresh bind.
            binding = false;
            notifyBindWaiters(false, t.getMessage() == null ? t.toString() : t.getMessage());
        }
    }

    /**
     * The list is copied and cleared under the lock, then callbacks run outside it. A callback
     * that calls ensureShell again therefore joins a new queue instead of changing the list being
     * iterated.
     */
    private void notifyBindWaiters(boolean ok, String error) {
        List<Callback> list;
        synchronized (this) {
            list = new ArrayList<>(bindWaiters);
            bindWaiters.clear();
        }
        for (Callback c : list) {
            JSONObject r = new JSONObject(true);
            r.put("ok", ok);
            // With no message, for example after binder death, a generic bind-failure text is
            // used.
            if (!ok) r.put("error", error == null ? "Shizuku UserService 绑定失败" : error);
            c.onResult(r);
        }
    }

    private Shizuku.UserServiceArgs args() {
        return new Shizuku.UserServiceArgs(new ComponentName(app.getPackageName(), WebcatShellService.class.getName()))
                .daemon(false)
                .processNameSuffix("webcat_shell")
                .version(1)
                .tag("webcat_shell");
    }

    /**
     * Each time Shizuku's binder arrives, a fresh info() snapshot is published as shizuku.ready.
     */
    private final Shizuku.OnBinderReceivedListener binderReceived = () -> {
        WebCatBridge.dispatchTransientEvent("shizuku.ready", info());
    };

    private final Shizuku.OnBinderDeadListener binderDead = () -> {
        // Dropping the shell makes the next exec bind again. A pending bind never completes, so
        // its waiters get the failure.
        shell = null;
        binding = false;
        notifyBindWaiters(false, null);
        WebCatBridge.dispatchTransientEvent("shizuku.dead", info());
    };

    /**
     * The pending callback is taken and cleared before it is called, so the callback itself can
     * start a new request.
     */
    private final Shizuku.OnRequestPermissionResultListener permissionResult = (requestCode, grantResult) -> {
        Callback c;
        synchronized (this) {
            c = pendingPermission;
            pendingPermission = null;
        }
        if (c != null) {
            JSONObject r = new JSONObject(true);
            r.put("ok", grantResult == PackageManager.PERMISSION_GRANTED);
            r.put("granted", grantResult == PackageManager.PERMISSION_GRANTED);
            if (grantResult != PackageManager.PERMISSION_GRANTED) r.put("error", "Shizuku 权限被拒绝");
            c.onResult(r);
        }
    };

    /**
     * If the query fails, the server is treated as pre-v11 and therefore unavailable.
     */
    private boolean isPreV11() {
        try {
            return Shizuku.isPreV11();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private int uid() {
        try {
            return Shizuku.getUid();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private int version() {
        try {
            return Shizuku.getVersion();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Sui is looked up by reflection, so a missing class or method simply yields false.
     */
    private boolean isSui() {
        try {
            Class<?> c = Class.forName("rikka.sui.Sui");
            Object v = c.getMethod("isSui").invoke(null);
            return v instanceof Boolean && (Boolean) v;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * On connect, the proxy is stored and waiting callers are released. On disconnect, only the
     * shell is dropped, so the next exec binds again.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // binding is cleared before waiters are notified, so a waiter that calls exec again
            // sees a bound shell and takes the fast path.
            shell = IWebcatShell.Stub.asInterface(service);
            binding = false;
            notifyBindWaiters(true, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            shell = null;
            binding = false;
        }
    };
}
