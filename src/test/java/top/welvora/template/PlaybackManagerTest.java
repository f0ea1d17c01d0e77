package top.welvora.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackManagerTest {
    private static final int TRACK_MS = 60000;

    private PlaybackManager pm;
    private final List<String> events = new ArrayList<>();
    private ShadowMediaPlayer player;

    @Before
    public void start() throws Exception {
        pm = TestSupport.playbackManager();
        pm.addListener((event, data) -> events.add(event + " " + data.toJSONString()));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    private static JSONObject item(String name) {
        String url = "http://media.test/" + name + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        return new JSONObject(true).fluentPut("url", url).fluentPut("title", name).fluentPut("artist", "某人");
    }

    private static JSONArray items(String... names) {
        JSONArray a = new JSONArray();
        for (String n : names) a.add(item(n));
        return a;
    }

    private String state() {
        TestSupport.idle();
        JSONObject s = pm.getState();
        return s.getString("state") + " " + s.getIntValue("index");
    }

    private String titles() {
        TestSupport.idle();
        StringBuilder b = new StringBuilder();
        for (Object o : pm.getQueueInfo().getJSONArray("items")) b.append(((JSONObject) o).getString("title"));
        return b.toString();
    }

    private boolean sawEvent(String prefix) {
        for (String e : events) if (e.startsWith(prefix)) return true;
        return false;
    }

    /** Plays through what is left of the current track. */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 500));
    }

    @Test
    public void queuePlaysAndClears() {
        pm.setQueue(items("a", "b", "c"), 10, true);
        assertEquals("playing 2", state());
        assertTrue(sawEvent("mediaSession.trackChanged {\"index\":2,\"item\":{\"url\":\"http://media.test/c.mp3\""));
        assertEquals(2, pm.getQueueInfo().getIntValue("index"));

        pm.jumpTo(-4, false);
        assertEquals("paused 0", state());
        pm.clearQueue();
        assertEquals("stopped -1", state());
        assertEquals("", titles());

        pm.playUrl(item("d"));
        assertEquals("playing 0", state());
        assertEquals("d", titles());
    }

    @Test
    public void editingTheQueueKeepsTheCurrentTrack() {
        pm.setQueue(items("a", "b", "c"), 2, true);
        pm.add(item("d"), 2, false);
        assertEquals("abdc", titles());
        assertEquals("playing 3", state());
        pm.removeAt(0);
        assertEquals("playing 2", state());
        pm.move(2, 0);
        assertEquals("cbd", titles());
        assertEquals("playing 0", state());
        pm.move(2, 0);
        assertEquals("playing 1", state());
        pm.move(0, 2);
        assertEquals("cbd", titles());
        assertEquals("playing 0", state());
        pm.add(item("e"), 99, false);
        assertEquals("cbde", titles());

        // Removing the current last track plays the one before it.
        pm.jumpTo(3, true);
        pm.removeAt(3);
        assertEquals("playing 2", state());
        assertEquals("cbd", titles());
    }

    @Test
    public void transportControlsThePlayer() {
        pm.setQueue(items("a", "b"), 0, true);
        assertEquals("playing 0", state());
        pm.pause();
        assertEquals("paused 0", state());
        pm.play();
        assertEquals("playing 0", state());
        pm.seekTo(12000, false);
        TestSupport.idle();
        assertEquals(12000, pm.getState().getIntValue("position"));
        pm.setVolume(1.7f);
        TestSupport.idle();
        assertEquals(1f, player.getLeftVolume(), 0f);
        pm.stop();
        assertEquals("stopped -1", state());
        assertTrue(events.get(events.size() - 1).startsWith("mediaSession.state {\"state\":\"stopped\",\"index\":-1"));
        pm.play();
        assertEquals("playing 0", state());
    }

    @Test
    public void nextAndPrevFollowTheRepeatMode() {
        pm.setQueue(items("a", "b", "c"), 0, true);
        pm.prev();
        assertEquals("playing 0", state());
        pm.jumpTo(2, true);
        pm.next();
        assertEquals("playing 2", state());

        pm.setRepeat("one");
        pm.next();
        assertEquals("playing 2", state());
        pm.prev();
        assertEquals("playing 1", state());

        pm.setRepeat("all");
        pm.jumpTo(2, true);
        pm.next();
        assertEquals("playing 0", state());
        pm.prev();
        assertEquals("playing 2", state());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        pm.setQueue(items("a", "b"), 0, true);
        TestSupport.idle();
        finishTrack();
        assertEquals("playing 1", state());

        pm.setRepeat("one");
        finishTrack();
        assertEquals("playing 1", state());

        pm.setRepeat("all");
        finishTrack();
        assertEquals("playing 0", state());

        pm.setRepeat("off");
        pm.jumpTo(1, true);
        TestSupport.idle();
        finishTrack();
        assertEquals("paused 1", state());
        assertTrue(sawEvent("audio.ended"));
        assertTrue(sawEvent("mediaSession.ended"));
    }

    @Test
    public void itemWithoutUrlReportsAnError() {
        JSONArray queue = new JSONArray();
        queue.add(new JSONObject().fluentPut("title", "空"));
        pm.setQueue(queue, 0, true);
        TestSupport.idle();
        assertEquals("mediaSession.error {\"message\":\"媒体地址为空\"}", events.get(events.size() - 1));
    }

    private static Bitmap picture() {
        Bitmap bm = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xff336699);
        return bm;
    }

    private static byte[] png(Bitmap bm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void notificationShowsArtAndTheToggleFollowsTheState() throws Exception {
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        JSONObject track = item("a").fluentPut("art",
                "data:image/png;base64," + Base64.encodeToString(png(picture()), Base64.NO_WRAP));
        pm.playUrl(track);
        TestSupport.idle();
        Notification n = shadowOf(nm).getNotification(MediaPlaybackService.NOTIFICATION_ID);
        assertNotNull(n.getLargeIcon());
        assertEquals("a", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("暂停", n.actions[1].title.toString());

        pm.pause();
        TestSupport.idle();
        n = shadowOf(nm).getNotification(MediaPlaybackService.NOTIFICATION_ID);
        assertEquals("播放", n.actions[1].title.toString());
    }

    @Test
    public void remoteArtIsFetchedThenShown() throws Exception {
        byte[] body = png(picture());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> asked = new ArrayList<>();
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
            NotificationManager nm = service.getSystemService(NotificationManager.class);
            pm.playUrl(item("a").fluentPut("art", "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png"));
            TestSupport.idle();
            assertNull(shadowOf(nm).getNotification(MediaPlaybackService.NOTIFICATION_ID).getLargeIcon());
            long end = System.currentTimeMillis() + 10000;
            while (shadowOf(nm).getNotification(MediaPlaybackService.NOTIFICATION_ID).getLargeIcon() == null
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                TestSupport.idle();
            }
            assertNotNull(shadowOf(nm).getNotification(MediaPlaybackService.NOTIFICATION_ID).getLargeIcon());
            assertEquals(List.of("/cover.png"), asked);
        } finally {
            server.stop(0);
        }
    }

    private AudioManager.OnAudioFocusChangeListener focusListener() {
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        return shadowOf(am).getLastAudioFocusRequest().listener;
    }

    @Test
    public void audioFocusPausesResumesAndDucks() {
        pm.setQueue(items("a"), 0, true);
        pm.setVolume(0.6f);
        TestSupport.idle();
        AudioManager.OnAudioFocusChangeListener focus = focusListener();

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("paused 0", state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("playing 0", state());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        TestSupport.idle();
        assertEquals(0.2f, player.getLeftVolume(), 0f);
        pm.setVolume(0.9f);
        TestSupport.idle();
        assertEquals(0.2f, player.getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        TestSupport.idle();
        assertEquals(0.9f, player.getLeftVolume(), 0f);
    }

    @Test
    public void permanentLossOrNoisyOutputPausesForGood() {
        pm.setQueue(items("a"), 0, true);
        TestSupport.idle();
        AudioManager.OnAudioFocusChangeListener focus = focusListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("paused 0", state());

        pm.play();
        assertEquals("playing 0", state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("paused 0", state());

        // A stop after a transient loss, then a queue cued without play: focus coming back starts nothing.
        pm.play();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        pm.stop();
        pm.setQueue(items("b"), 0, false);
        TestSupport.idle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("paused 0", state());
    }

    @Test
    public void watchersGetFramesWhilePlayingAndEndOnStop() {
        pm.setQueue(items("a"), 0, true);
        TestSupport.idle();
        List<JSONObject> frames = new ArrayList<>();
        boolean[] ended = new boolean[1];
        pm.addPositionWatcher(60000, new PlaybackManager.PositionWatcher() {
            @Override
            public void onFrame(JSONObject data) {
                frames.add(data);
            }

            @Override
            public void onEnd() {
                ended[0] = true;
            }
        });
        TestSupport.idle();
        assertEquals(1, frames.size());
        assertEquals("playing", frames.get(0).getString("state"));
        // Ticks come every 250 ms; the interval is held to at most 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5300));
        assertEquals(3, frames.size());
        assertTrue(frames.get(2).getIntValue("position") >= 5000);

        pm.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(3, frames.size());
        assertFalse(ended[0]);
        pm.stop();
        TestSupport.idle();
        assertTrue(ended[0]);
    }
}
