/*
 * Stand-in for the Shizuku server app: the privileged host that hands its binder to apps and runs
 * their user services. This machine has no such host, so the example and the tests hand this one
 * to the real Shizuku API library with Shizuku.onBinderReceived. It answers only what the library
 * asks for ShizukuManager's jobs; the rest throws UnsupportedOperationException. User services run
 * in this process instead of a process of their own.
 */
package shizuku.standin;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;

public class ShizukuServer extends IShizukuService.Stub {
    public static final int VERSION = 13;
    /** The shell user, which the server runs as when started through adb. */
    public static final int UID = 2000;

    private final Map<String, IBinder> userServices = new HashMap<>();
    private IShizukuApplication application;
    private Integer pendingRequest;
    private boolean granted;

    /** The user's answer to the permission dialog that requestPermission put up. */
    public void answer(boolean allow) throws RemoteException {
        Integer code = pendingRequest;
        if (code == null) throw new IllegalStateException("no permission request is showing");
        pendingRequest = null;
        granted = allow;
        Bundle reply = new Bundle();
        reply.putBoolean("shizuku:request-permission-reply-allowed", allow);
        application.dispatchRequestPermissionResult(code, reply);
    }

    @Override
    public void attachApplication(IShizukuApplication app, Bundle args) throws RemoteException {
        application = app;
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-uid", UID);
        reply.putInt("shizuku:attach-reply-version", VERSION);
        reply.putInt("shizuku:attach-reply-patch-version", 0);
        reply.putString("shizuku:attach-reply-secontext", "u:r:shell:s0");
        reply.putBoolean("shizuku:attach-reply-permission-granted", granted);
        reply.putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false);
        app.bindApplication(reply);
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    @Override
    public int getUid() {
        return UID;
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    /** Puts up the dialog: the request waits for answer(). */
    @Override
    public void requestPermission(int requestCode) {
        pendingRequest = requestCode;
    }

    /** Creates the named service class once per tag, and connects the caller to it. */
    @Override
    public int addUserService(IShizukuServiceConnection conn, Bundle args) throws RemoteException {
        ComponentName component = args.getParcelable("shizuku:user-service-arg-component");
        String tag = args.getString("shizuku:user-service-arg-tag", component.getClassName());
        IBinder service = userServices.get(tag);
        if (service == null) {
            try {
                service = (IBinder) Class.forName(component.getClassName()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create " + component.getClassName(), e);
            }
            userServices.put(tag, service);
        }
        conn.connected(service);
        return 0;
    }

    @Override
    public int removeUserService(IShizukuServiceConnection conn, Bundle args) {
        ComponentName component = args.getParcelable("shizuku:user-service-arg-component");
        userServices.remove(args.getString("shizuku:user-service-arg-tag", component.getClassName()));
        return 0;
    }

    @Override
    public int checkPermission(String permission) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSELinuxContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSystemProperty(String name, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void exit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPackageChanged(android.content.Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isHidden(int uid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
        throw new UnsupportedOperationException();
    }
}
