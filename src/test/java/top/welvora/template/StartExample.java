package top.welvora.template;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import rikka.shizuku.Shizuku;
import shizuku.standin.ShizukuServer;

/**
 * The start (README): Robolectric plays Android, the host. This does the host's part only: it
 * launches MainActivity as the launcher does, starts the service the app asks for, and hands the
 * stand-in Shizuku server's binder to the app. It prints the page's address and each event that
 * reaches the page. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private ShadowWebView page;
    private String shown;

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = TestSupport.pageOf(activity);
        System.out.println("page: " + page.getLastLoadedUrl());
        Robolectric.buildService(MediaPlaybackService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        printEvent();
        Shizuku.onBinderReceived(new ShizukuServer(), activity.getPackageName());
        printEvent();
    }

    private void printEvent() {
        shadowOf(Looper.getMainLooper()).idle();
        String js = page.getLastEvaluatedJavascript();
        if (js != null && !js.equals(shown)) System.out.println("event: " + js);
        shown = js;
    }
}
