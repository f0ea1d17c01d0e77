package top.welvora.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** The app as it starts: the page, its events, the media service and the capability flags. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launcherShowsThePageAndPlayerEventsReachIt() throws Exception {
        TestSupport.playbackManager();
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView page = TestSupport.pageOf(launch.get());
        assertEquals("file:///android_asset/webcat/index.html", page.getLastLoadedUrl());
        Intent started = shadowOf(launch.get().getApplication()).getNextStartedService();
        assertEquals(MediaPlaybackService.class.getName(), started.getComponent().getClassName());

        PlaybackManager.get(launch.get()).stop();
        assertEquals("stopped", TestSupport.lastEvent(page, "mediaSession.state").getString("state"));

        // With the page gone, events are dropped.
        launch.pause().stop().destroy();
        PlaybackManager.get(launch.get()).stop();
        WebCatBridge.dispatchTransientEvent("shizuku.dead", null);
        TestSupport.idle();
    }

    @Test
    public void capsFileEnablesBothFlags() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AdvancedCapabilities.hasShizuku(app));
        assertTrue(AdvancedCapabilities.hasAccessibility(app));
    }

    @Test
    public void serviceCarriesNotificationTapsToThePlayer() throws Exception {
        PlaybackManager pm = TestSupport.playbackManager();
        JSONArray queue = new JSONArray();
        for (String name : new String[] {"a", "b"}) {
            String url = "http://media.test/" + name + ".mp3";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
            queue.add(new JSONObject().fluentPut("url", url).fluentPut("title", name));
        }
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        pm.setQueue(queue, 0, true);
        TestSupport.idle();
        assertEquals("playing", pm.getState().getString("state"));

        NotificationManager nm = service.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(nm).getNotification(MediaPlaybackService.NOTIFICATION_ID);
        assertEquals("webcat_media", posted.getChannelId());
        assertNotNull(nm.getNotificationChannel("webcat_media"));
        service.onStartCommand(shadowOf(posted.actions[1].actionIntent).getSavedIntent(), 0, 1);
        TestSupport.idle();
        assertEquals("paused", pm.getState().getString("state"));

        posted = shadowOf(nm).getNotification(MediaPlaybackService.NOTIFICATION_ID);
        service.onStartCommand(shadowOf(posted.actions[2].actionIntent).getSavedIntent(), 0, 2);
        TestSupport.idle();
        assertEquals(1, pm.getState().getIntValue("index"));
        assertEquals("playing", pm.getState().getString("state"));
    }
}
