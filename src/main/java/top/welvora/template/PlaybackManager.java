/*
 * Plays a queue of JSON track items through one MediaPlayer and mirrors its state into a media
 * session, a media-style notification handed to a host, listener events and periodic position
 * frames. Public calls post their work to the main-thread handler, so queue, index and player
 * change on one thread, while getQueueInfo reads a volatile snapshot rebuilt after each queue
 * change. prepare releases the old player, creates a new one and prepares it asynchronously; the
 * prepared callback starts playback when asked, and completion advances according to the repeat
 * mode. State changes funnel through updateState, which writes the session state, rebuilds the
 * notification, emits "mediaSession.state" and restarts the position ticker. Audio-focus changes
 * and becoming-noisy broadcasts pause, duck or resume playback, and artwork is decoded from file
 * or data strings or downloaded on a small pool and cached.
 */
package top.welvora.template;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.util.LruCache;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class PlaybackManager {
    /**
     * Receives an event name and payload; emit never passes a null payload and swallows anything a
     * listener throws.
     */
    public interface Listener {void onEvent(String event, JSONObject data);}

    /**
     * Receives a freshly built notification after state, session or artwork changes, which lets
     * the host keep a foreground notification current.
     */
    public interface NotificationHost {void onNotification(Notification notification);}

    /**
     * onFrame gets frames only while playing; onEnd is called when watchers are ended by stop,
     * clearQueue, destroy or the end of the queue, after which the watcher is gone.
     */
    public interface PositionWatcher {
        void onFrame(JSONObject data);

        void onEnd();
    }

    /**
     * Internal states produced by state(), turned into names by stateName and into session states
     * by writePlaybackState; state() itself only ever returns stopped, buffering, playing or
     * paused.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_STOPPED = 3;
    private static final int STATE_BUFFERING = 4;
    /**
     * Created lazily under the class lock in get, and never cleared, so destroy leaves the same
     * object for later callers.
     */
    private static PlaybackManager INSTANCE;
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write so emit can iterate while listeners add or remove themselves from other
     * threads.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Changed only inside runnables posted to the main handler; index refers to a position in this
     * list.
     */
    private final List<JSONObject> queue = new ArrayList<>();
    /**
     * Replaced with a new array after every queue change, so getQueueInfo can be read from any
     * thread without touching queue; the item objects themselves are shared with queue.
     */
    private volatile JSONArray queueSnapshot = new JSONArray();
    /**
     * -1 means no current track; stop, clearQueue and destroy reset it, and play() then starts
     * from position 0.
     */
    private int index = -1;
    // 播放模式：0 不循环，1 单曲循环，2 列表循环
    private int repeat = 0;
    /**
     * Consulted only by next; prev and natural completion always follow queue order.
     */
    private boolean shuffle = false;
    /**
     * True from the start of prepare until the prepared or error callback, so state() reports
     * buffering meanwhile.
     */
    private boolean preparing = false;
    private NotificationHost host;
    private MediaSessionCompat session;
    private MediaPlayer player;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private boolean noisyRegistered = false;
    /**
     * Set only when focus is lost transiently during playback, so a later focus gain resumes;
     * explicit play, pause and noisy events clear it so a gain never resumes against the user's
     * choice.
     */
    private boolean pausedByFocus = false;
    /**
     * While true the player runs at 0.2 and setVolume only stores the new value; focus gain
     * restores userVolume.
     */
    private boolean ducked = false;
    private float userVolume = 1f;
    /**
     * Two threads used only for artwork downloads.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Default sizeOf counts entries, so this holds 24 bitmaps keyed by the raw art string (URL,
     * file URI or data string).
     */
    private final LruCache<String, Bitmap> artCache = new LruCache<>(24);
    /**
     * URLs with a download in flight, so repeated artFor calls start one download per URL.
     */
    private final Set<String> artLoading = Collections.synchronizedSet(new HashSet<>());
    /**
     * Concurrent map keyed by ids from watcherSeq, so watchers can be added and removed from any
     * thread while the ticker iterates.
     */
    private final Map<Long, Watcher> positionWatchers = new ConcurrentHashMap<>();
    private final AtomicLong watcherSeq = new AtomicLong(0);
    /**
     * True while a ticker run is scheduled, which keeps startWatcherTicker from posting it twice.
     */
    private boolean watcherTicking = false;

    /**
     * interval is clamped to 100..5000 ms; nextAt is the elapsedRealtime when the next frame is
     * due, and 0 makes it due on the first tick.
     */
    private static class Watcher {
        long interval;
        long nextAt;
        PositionWatcher callback;
    }

    /**
     * Runs every 250 ms on the main thread while playing and shares one frame among all due
     * watchers; because checks happen on that grid, an interval of 300 ms yields frames at t,
     * t+500, t+1000, while 1000 ms yields exactly every 1000 ms.
     */
    private final Runnable watcherTicker = new Runnable() {
        @Override
        public void run() {
            // Cleared first so the reschedule at the end of this run is not blocked by its own
            // flag.
            watcherTicking = false;
            if (positionWatchers.isEmpty()) {
                return;
            }
            boolean playing = state() == STATE_PLAYING;
            long now = SystemClock.elapsedRealtime();
            JSONObject frame = null;
            if (playing) {
                frame = buildPositionFrame();
            }
            for (Watcher w : positionWatchers.values()) {
                // A due watcher's nextAt advances even when not playing, in which case it gets no
                // frame for that slot.
                if (now >= w.nextAt) {
                    w.nextAt = now + w.interval;
                    if (playing && frame != null && w.callback != null) {
                        try {
                            w.callback.onFrame(frame);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // Stops rescheduling once playback stops; updateState and addPositionWatcher restart
            // the ticker when playback resumes.
            if (playing && !positionWatchers.isEmpty()) {
                startWatcherTicker();
            }
        }
    };

    /**
     * Held in a field so the same listener object is used both to request and to abandon focus on
     * the pre-O API.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = this::handleFocus;

    /**
     * Fires when audio is about to become noisy, for example a headset being unplugged; it pauses
     * and clears the focus flags so a later focus gain does not restart playback through the
     * speaker.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pausedByFocus = false;
            ducked = false;
            pauseInternal();
        }
    };

    /**
     * Keeps only the application context, so the long-lived singleton holds no activity.
     */
    private PlaybackManager(Context ctx) {
        app = ctx.getApplicationContext();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The first caller's context is used; contexts passed on later calls are ignored.
     */
    public static synchronized PlaybackManager get(Context ctx) {
        if (INSTANCE == null) INSTANCE = new PlaybackManager(ctx);
        return INSTANCE;
    }

    public void setHost(NotificationHost h) {
        host = h;
    }

    public void addListener(Listener l) {
        if (l == null) return;
        // Adding the same listener twice has no effect.
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) {
        if (l != null) listeners.remove(l);
    }

    private void emit(String event, JSONObject data) {
        if (data == null) data = new JSONObject(true);
        for (Listener l : listeners) {
            try {
                l.onEvent(event, data);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The state is derived each time, not stored. Preparing reports buffering even if the player
     * exists. A player that is not playing counts as paused only while index is at least 0. If
     * isPlaying throws in an illegal player state, the result is stopped.
     */
    private int state() {
        MediaPlayer p = player;
        if (p == null) return STATE_STOPPED;
        try {
            if (preparing) return STATE_BUFFERING;
            if (p.isPlaying()) return STATE_PLAYING;
            return index >= 0 ? STATE_PAUSED : STATE_STOPPED;
        } catch (Exception e) {
            return STATE_STOPPED;
        }
    }

    private String stateName(int s) {
        switch (s) {
            case STATE_PLAYING:
                return "playing";
            case STATE_PAUSED:
                return "paused";
            case STATE_BUFFERING:
                return "buffering";
            default:
                return "stopped";
        }
    }

    /**
     * When called off the main thread the session is created later by a posted call, so it can
     * still be null when this returns.
     */
    public void ensureSession() {
        if (session != null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            createSession();
        } else {
            main.post(this::createSession);
        }
    }

    private void createSession() {
        // Checked again because a posted call may run after another call already created the
        // session.
        if (session != null) return;
        try {
            session = new MediaSessionCompat(app, "webcat");
            session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // Each transport callback calls the public method, which posts its work to the main
            // handler again.
            session.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    play();
                }

                @Override
                public void onPause() {
                    pause();
                }

                @Override
                public void onStop() {
                    stop();
                }

                @Override
                public void onSkipToNext() {
                    next();
                }

                @Override
                public void onSkipToPrevious() {
                    prev();
                }

                @Override
                public void onSeekTo(long pos) {
                    // Session callbacks arrive on the main thread, so the seek runs inline; the
                    // position is narrowed from long to int.
                    seekTo((int) pos, true);
                }
            });
            // If anything here throws, the session may stay null or be partly set up, and
            // notifications are then built without the media style.
            session.setActive(true);
        } catch (Exception ignored) {
        }
        // The host gets a notification even when session creation failed.
        NotificationHost h = host;
        if (h != null) h.onNotification(buildNotification());
    }

    /**
     * Replaces the queue with a copy of items and clamps startIndex into range, e.g. with 5 items
     * a start of 9 becomes 4 and -3 becomes 0; an empty or null array stops playback instead.
     */
    public void setQueue(final JSONArray items, final int startIndex, final boolean autoPlay) {
        main.post(() -> {
            queue.clear();
            if (items != null) for (int i = 0; i < items.size(); i++) queue.add(items.getJSONObject(i));
            refreshQueueSnapshot();
            if (queue.isEmpty()) {
                stop();
                return;
            }
            index = Math.max(0, Math.min(startIndex, queue.size() - 1));
            prepare(index, autoPlay);
        });
    }

    public void playUrl(final JSONObject item) {
        main.post(() -> {
            queue.clear();
            queue.add(item);
            index = 0;
            refreshQueueSnapshot();
            prepare(0, true);
        });
    }

    /**
     * An out-of-range atIndex appends; index is shifted so it keeps pointing at the same track,
     * e.g. current 2 and insert at 1 or 2 gives 3, insert at 3 leaves 2.
     */
    public void add(final JSONObject item, final int atIndex, final boolean autoPlayIfIdle) {
        main.post(() -> {
            if (item == null) return;
            boolean wasEmpty = queue.isEmpty();
            int pos = (atIndex >= 0 && atIndex <= queue.size()) ? atIndex : queue.size();
            queue.add(pos, item);
            if (wasEmpty) index = 0;
            else if (index >= pos) index++;
            refreshQueueSnapshot();
            // Auto-play happens only when no player exists at all; a paused player is left paused.
            if (autoPlayIfIdle && player == null) prepare(index, true);
            else updateState();
        });
    }

    /**
     * Removing the current track prepares and plays the item that slides into its position, or the
     * last item when the tail was removed, e.g. 3 items, index 2, remove 2 gives index 1.
     */
    public void removeAt(final int pos) {
        main.post(() -> {
            if (pos < 0 || pos >= queue.size()) return;
            boolean removingCurrent = (pos == index);
            queue.remove(pos);
            refreshQueueSnapshot();
            if (queue.isEmpty()) {
                stop();
                return;
            }
            if (removingCurrent) {
                if (index >= queue.size()) index = queue.size() - 1;
                prepare(index, true);
            } else {
                // Removing an earlier item shifts the current one down by one, so index follows
                // it.
                if (pos < index) index--;
                updateState();
            }
        });
    }

    /**
     * index keeps following the current track, e.g. with index 2, moving 0 to 3 gives 1 and moving
     * 4 to 1 gives 3; moving the current track sets index to the target.
     */
    public void move(final int from, final int to) {
        main.post(() -> {
            if (from < 0 || from >= queue.size() || to < 0 || to >= queue.size() || from == to) return;
            JSONObject it = queue.remove(from);
            queue.add(to, it);
            if (index == from) index = to;
            else if (from < index && to >= index) index--;
            else if (from > index && to <= index) index++;
            refreshQueueSnapshot();
            updateState();
        });
    }

    /**
     * Out-of-range positions are clamped to the first or last item rather than ignored.
     */
    public void jumpTo(final int pos, final boolean autoPlay) {
        main.post(() -> {
            if (queue.isEmpty()) return;
            int p = pos;
            if (p < 0) p = 0;
            if (p >= queue.size()) p = queue.size() - 1;
            prepare(p, autoPlay);
        });
    }

    /**
     * Ends watchers and rebuilds the snapshot before updateState, so the emitted state already
     * shows an empty queue with index -1.
     */
    public void clearQueue() {
        main.post(() -> {
            queue.clear();
            index = -1;
            releasePlayer();
            endPositionWatchers();
            refreshQueueSnapshot();
            updateState();
        });
    }

    /**
     * Safe to call off the main thread only in that it reads the volatile snapshot; index is read
     * without posting and the returned array is the snapshot itself.
     */
    public JSONObject getQueueInfo() {
        JSONObject o = new JSONObject(true);
        o.put("index", index);
        o.put("items", queueSnapshot == null ? new JSONArray() : queueSnapshot);
        return o;
    }

    private void refreshQueueSnapshot() {
        JSONArray a = new JSONArray();
        for (JSONObject it : queue) a.add(it);
        queueSnapshot = a;
    }

    /**
     * index is set before the URL check, so an item without a URL becomes current while any
     * previous player keeps running, and only an error event is emitted.
     */
    private void prepare(int i, final boolean autoPlay) {
        if (i < 0 || i >= queue.size()) return;
        index = i;
        final JSONObject item = queue.get(i);
        final String url = item.getString("url");
        if (url == null || url.isEmpty()) {
            emit("mediaSession.error", err("媒体地址为空"));
            return;
        }
        try {
            releasePlayer();
            // Set before the new player is assigned so state() never sees it as plain paused while
            // preparing.
            preparing = true;
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // Uri plus context lets the same call handle content, file and network URIs.
            player.setDataSource(app, Uri.parse(url));
            // Captures i and item from this call, so trackChanged reports the track that was
            // actually prepared.
            player.setOnPreparedListener(mp -> {
                preparing = false;
                updateMetadata(item);
                // Without autoPlay the track stays loaded but not started, which state() reports
                // as paused because index is at least 0.
                if (autoPlay) {
                    requestFocus();
                    try {
                        mp.start();
                    } catch (Exception ignored) {
                    }
                }
                updateState();
                // Emitted after every successful prepare, whether or not playback started.
                emit("mediaSession.trackChanged", trackInfo(i, item));
            });
            player.setOnCompletionListener(mp -> handleCompletion());
            // Returning true marks the error handled, which keeps MediaPlayer from also calling
            // the completion listener and advancing the queue.
            player.setOnErrorListener((mp, what, extra) -> {
                preparing = false;
                emit("mediaSession.error", err("播放错误 " + what));
                return true;
            });
            // Returns immediately; focus is requested only later in the prepared callback and only
            // when autoPlay is set.
            player.prepareAsync();
            ensureFocusListener();
            // Registered once and kept until destroy.
            registerNoisy();
            // Reports buffering to session, notification and listeners straight away.
            updateState();
        } catch (Exception e) {
            preparing = false;
            emit("mediaSession.error", err(e.getMessage()));
        }
    }

    /**
     * Repeat-one replays the same index, otherwise the next item plays, repeat-all wraps to 0, and
     * only past the last item with no repeat does playback end; shuffle is not consulted here.
     */
    private void handleCompletion() {
        if (repeat == 1) {
            prepare(index, true);
            return;
        }
        if (index + 1 < queue.size()) {
            prepare(index + 1, true);
            return;
        }
        if (repeat == 2 && !queue.isEmpty()) {
            prepare(0, true);
            return;
        }
        // Watchers get onEnd before listeners get the ended events.
        endPositionWatchers();
        emit("audio.ended", new JSONObject(true));
        emit("mediaSession.ended", new JSONObject(true));
        updateState();
    }

    public void play() {
        main.post(() -> {
            pausedByFocus = false;
            playInternal();
        });
    }

    private void playInternal() {
        try {
            // With no player, prepares the current track or item 0 when index is -1, e.g. after
            // stop.
            if (player == null && !queue.isEmpty()) {
                prepare(Math.max(0, index), true);
                return;
            }
            MediaPlayer p = player;
            if (p != null && !p.isPlaying()) {
                requestFocus();
                p.start();
                updateState();
            }
        } catch (Exception ignored) {
        }
    }

    public void pause() {
        main.post(() -> {
            pausedByFocus = false;
            ducked = false;
            pauseInternal();
        });
    }

    /**
     * updateState runs even when nothing was playing, so callers always get a fresh state event.
     */
    private void pauseInternal() {
        try {
            MediaPlayer p = player;
            if (p != null && p.isPlaying()) p.pause();
        } catch (Exception ignored) {
        }
        updateState();
    }

    /**
     * The queue is kept and only the position reset, so a later play() prepares item 0.
     */
    public void stop() {
        main.post(() -> {
            try {
                MediaPlayer p = player;
                if (p != null) p.stop();
            } catch (Exception ignored) {
            }
            // A stopped player cannot start again, so it is released and play() prepares anew.
            releasePlayer();
            // index -1 makes the queue look idle to next, prev and the notification title.
            index = -1;
            pausedByFocus = false;
            endPositionWatchers();
            updateState();
            NotificationHost h = host;
            if (h != null) h.onNotification(buildNotification());
        });
    }

    /**
     * With shuffle on, a random position in 0..size-1 is picked, which can be the current track;
     * otherwise the end of the queue wraps to 0 only under repeat-all and is ignored otherwise;
     * from index -1 it goes to 0.
     */
    public void next() {
        main.post(() -> {
            if (queue.isEmpty()) return;
            int ni = shuffle ? (int) (Math.random() * queue.size()) : index + 1;
            if (ni >= queue.size()) {
                if (repeat == 2) ni = 0;
                else return;
            }
            prepare(ni, true);
        });
    }

    /**
     * At the first item, repeat-all wraps to the last item and other modes restart the first;
     * shuffle does not affect this.
     */
    public void prev() {
        main.post(() -> {
            if (queue.isEmpty()) return;
            int pi = index - 1;
            if (pi < 0) {
                if (repeat == 2) pi = queue.size() - 1;
                else pi = 0;
            }
            prepare(pi, true);
        });
    }

    /**
     * alreadyMain lets callers on the main thread, such as the session callback, seek without an
     * extra post.
     */
    public void seekTo(final int pos, final boolean alreadyMain) {
        Runnable r = () -> {
            try {
                MediaPlayer p = player;
                if (p != null) {
                    p.seekTo(pos);
                    updateState();
                }
            } catch (Exception ignored) {
            }
        };
        if (alreadyMain || Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    /**
     * The value is clamped and stored on the caller's thread, then applied on the main thread
     * unless ducked, in which case focus gain applies it later.
     */
    public void setVolume(final float v) {
        userVolume = Math.max(0f, Math.min(1f, v));
        main.post(() -> {
            if (!ducked) applyVolume(userVolume);
        });
    }

    /**
     * Clamps again because the duck level also comes through here.
     */
    private void applyVolume(float v) {
        try {
            MediaPlayer p = player;
            if (p != null) {
                float c = Math.max(0f, Math.min(1f, v));
                p.setVolume(c, c);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Any other string, including null, turns repeat off; written directly from the caller's
     * thread.
     */
    public void setRepeat(String mode) {
        if ("one".equals(mode)) repeat = 1;
        else if ("all".equals(mode)) repeat = 2;
        else repeat = 0;
    }

    public void setShuffle(boolean s) {
        shuffle = s;
    }

    public void updateMetadataNow(final JSONObject item) {
        main.post(() -> updateMetadata(item));
    }

    /**
     * duration is reported as 0 when MediaPlayer returns a negative value, as it does when the
     * length is unknown.
     */
    public JSONObject getState() {
        JSONObject o = new JSONObject(true);
        o.put("state", stateName(state()));
        o.put("index", index);
        int pos = 0, dur = 0;
        try {
            MediaPlayer p = player;
            if (p != null) {
                pos = p.getCurrentPosition();
                dur = p.getDuration();
            }
        } catch (Exception ignored) {
        }
        o.put("position", pos);
        o.put("duration", dur < 0 ? 0 : dur);
        o.put("playing", state() == STATE_PLAYING);
        o.put("queueLength", queue.size());
        return o;
    }

    public JSONObject getPositionJson() {
        return buildPositionFrame();
    }

    /**
     * Same values as getState minus queueLength; the ticker builds one of these per tick and
     * shares it across watchers.
     */
    private JSONObject buildPositionFrame() {
        JSONObject o = new JSONObject(true);
        int pos = 0, dur = 0;
        try {
            MediaPlayer p = player;
            if (p != null) {
                pos = p.getCurrentPosition();
                dur = p.getDuration();
            }
        } catch (Exception ignored) {
        }
        o.put("position", pos);
        o.put("duration", dur < 0 ? 0 : dur);
        o.put("index", index);
        o.put("state", stateName(state()));
        o.put("playing", state() == STATE_PLAYING);
        return o;
    }

    /**
     * The interval is clamped, e.g. 50 becomes 100 and 10000 becomes 5000; if playing, one frame
     * is sent right away and another on the first tick because nextAt starts at 0; the returned id
     * starts at 1.
     */
    public long addPositionWatcher(long intervalMs, PositionWatcher w) {
        long id = watcherSeq.incrementAndGet();
        Watcher watcher = new Watcher();
        watcher.interval = Math.max(100, Math.min(5000, intervalMs));
        watcher.nextAt = 0;
        watcher.callback = w;
        positionWatchers.put(id, watcher);
        main.post(() -> {
            startWatcherTicker();
            if (state() == STATE_PLAYING && w != null) {
                try {
                    w.onFrame(buildPositionFrame());
                } catch (Exception ignored) {
                }
            }
        });
        return id;
    }

    /**
     * Takes effect at the next tick; onEnd is not called for a watcher removed this way.
     */
    public void removePositionWatcher(long id) {
        positionWatchers.remove(id);
    }

    /**
     * Only schedules while playing; a paused or stopped player leaves the ticker idle until
     * updateState sees playing again.
     */
    private void startWatcherTicker() {
        if (watcherTicking || positionWatchers.isEmpty()) return;
        if (state() != STATE_PLAYING) return;
        watcherTicking = true;
        main.postDelayed(watcherTicker, 250);
    }

    /**
     * Each watcher gets onEnd once, then all are dropped, so later frames need new registrations.
     */
    private void endPositionWatchers() {
        for (Watcher w : positionWatchers.values()) {
            if (w.callback != null) {
                try {
                    w.callback.onEnd();
                } catch (Exception ignored) {
                }
            }
        }
        positionWatchers.clear();
    }

    /**
     * Releases session, player, queue, focus and the noisy receiver, but the singleton stays
     * reachable through get, and ensureSession can create a new session afterwards.
     */
    public void destroy() {
        main.post(() -> {
            try {
                if (session != null) {
                    session.setActive(false);
                    session.release();
                    session = null;
                }
            } catch (Exception ignored) {
            }
            releasePlayer();
            queue.clear();
            index = -1;
            pausedByFocus = false;
            ducked = false;
            endPositionWatchers();
            refreshQueueSnapshot();
            abandonFocus();
            unregisterNoisy();
            // The final state event reports stopped with index -1 and an empty queue.
            emit("mediaSession.state", getState());
        });
    }

    /**
     * reset before release; player is nulled even if either call throws, so state() then reports
     * stopped.
     */
    private void releasePlayer() {
        try {
            MediaPlayer p = player;
            if (p != null) {
                p.reset();
                p.release();
            }
        } catch (Exception ignored) {
        }
        player = null;
    }

    /**
     * Does nothing until a session exists; missing title, artist or album go in as null, and
     * duration is copied only when positive.
     */
    private void updateMetadata(JSONObject item) {
        if (session == null || item == null) return;
        try {
            MediaMetadataCompat.Builder md = new MediaMetadataCompat.Builder();
            md.putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getString("title"));
            md.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getString("artist"));
            md.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, item.getString("album"));
            long dur = item.containsKey("duration") ? item.getLongValue("duration") : 0L;
            if (dur > 0) md.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, dur);
            String art = item.getString("art");
            if (art != null && !art.isEmpty()) {
                // Remote art returns null on a cache miss; the download later calls this again
                // with the current item.
                Bitmap bm = artFor(art);
                if (bm != null) md.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bm);
            }
            session.setMetadata(md.build());
        } catch (Exception ignored) {
        }
    }

    /**
     * Order matters only in that listeners see the same state the session and notification were
     * just given; the ticker is restarted last if playback is running.
     */
    private void updateState() {
        writePlaybackState();
        NotificationHost h = host;
        if (h != null) h.onNotification(buildNotification());
        emit("mediaSession.state", getState());
        if (state() == STATE_PLAYING && !positionWatchers.isEmpty()) startWatcherTicker();
    }

    private void writePlaybackState() {
        if (session == null) return;
        try {
            int s = state();
            // Every transport action is advertised whatever the state, so the system may send play
            // while playing or pause while paused.
            long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO;
            long pos = 0;
            try {
                MediaPlayer p = player;
                if (p != null) {
                    pos = p.getCurrentPosition();
                }
            } catch (Exception ignored) {
            }
            int ps;
            switch (s) {
                case STATE_PLAYING:
                    ps = PlaybackStateCompat.STATE_PLAYING;
                    break;
                case STATE_PAUSED:
                    ps = PlaybackStateCompat.STATE_PAUSED;
                    break;
                case STATE_BUFFERING:
                    ps = PlaybackStateCompat.STATE_BUFFERING;
                    break;
                case STATE_STOPPED:
                    ps = PlaybackStateCompat.STATE_STOPPED;
                    break;
                default:
                    ps = PlaybackStateCompat.STATE_NONE;
            }
            // Position is sampled now with speed 1, from which the system extrapolates progress
            // while playing.
            session.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions).setState(ps, pos, 1f).build());
        } catch (Exception ignored) {
        }
    }

    public void refreshNotification() {
        main.post(this::updateState);
    }

    /**
     * Runs on the caller's thread and reads queue and index directly, unlike the posted paths.
     */
    public Notification buildCurrentNotification() {
        return buildNotification();
    }

    private Notification buildNotification() {
        Intent open = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // FLAG_IMMUTABLE is added on M and above, where the flag exists.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent content = PendingIntent.getActivity(app, 0, open == null ? new Intent() : open, piFlags);
        JSONObject cur = (index >= 0 && index < queue.size()) ? queue.get(index) : null;
        String title = cur == null ? "正在播放" : cur.getString("title");
        String artist = cur == null ? "" : cur.getString("artist");
        // Ongoing only while playing, so the user can swipe the notification away when paused or
        // stopped.
        NotificationCompat.Builder b = new NotificationCompat.Builder(app, "webcat_media").setSmallIcon(app.getApplicationInfo().icon).setContentTitle(title == null ? "" : title).setContentText(artist == null ? "" : artist).setContentIntent(content).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setPriority(NotificationCompat.PRIORITY_LOW).setOnlyAlertOnce(true).setShowWhen(false).setOngoing(state() == STATE_PLAYING);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                b.setColorized(true);
            } catch (Exception ignored) {
            }
        }
        try {
            // artFor may start a download and return null here; loadArtAsync rebuilds the
            // notification when the bitmap arrives.
            Bitmap art = cur == null ? null : artFor(cur.getString("art"));
            if (art != null) b.setLargeIcon(art);
        } catch (Exception ignored) {
        }
        boolean playing = state() == STATE_PLAYING;
        // Distinct request codes 1, 2 and 3 keep the three PendingIntents apart, since intents
        // that differ only in extras would otherwise share one PendingIntent.
        PendingIntent prev = mediaAction(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, 1, piFlags);
        PendingIntent toggle = mediaAction(playing ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY, 2, piFlags);
        PendingIntent next = mediaAction(PlaybackStateCompat.ACTION_SKIP_TO_NEXT, 3, piFlags);
        b.addAction(R.drawable.ic_media_prev, "上一首", prev);
        // The middle button sends pause while playing and play otherwise.
        b.addAction(playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play, playing ? "暂停" : "播放", toggle);
        b.addAction(R.drawable.ic_media_next, "下一首", next);
        if (session != null) {
            // The compact view shows all three actions in the order they were added.
            b.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
        }
        return b.build();
    }

    /**
     * The action code travels as a long extra under "action" with a fixed intent action string.
     */
    private PendingIntent mediaAction(long action, int req, int flags) {
        Intent it = new Intent(app, MediaPlaybackService.class);
        it.setAction("webcat.media.action");
        it.putExtra("action", action);
        return PendingIntent.getService(app, req, it, flags);
    }

    /**
     * Reports success when there is no audio manager or the request throws; the O+ request object
     * is built once and kept so abandonFocus can release the same request.
     */
    private boolean requestFocus() {
        try {
            AudioManager am = audioManager;
            if (am == null) return true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest == null) {
                    AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs).setOnAudioFocusChangeListener(focusChangeListener).build();
                }
                return am.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            } else {
                return am.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Posted because focus callbacks may arrive off the main thread, while all player and flag
     * changes happen there.
     */
    private void handleFocus(final int change) {
        main.post(() -> {
            switch (change) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (ducked) {
                        ducked = false;
                        applyVolume(userVolume);
                    }
                    if (pausedByFocus) {
                        pausedByFocus = false;
                        playInternal();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Permanent loss pauses without setting pausedByFocus, so a later gain does
                    // not resume.
                    pausedByFocus = false;
                    ducked = false;
                    pauseInternal();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Only a playing player is marked, so a transient loss while paused does not
                    // make a later gain start playback.
                    if (state() == STATE_PLAYING) {
                        pausedByFocus = true;
                        pauseInternal();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (state() == STATE_PLAYING) {
                        ducked = true;
                        // Ducks to a fixed 0.2, e.g. a user volume of 0.8 drops to 0.2 and is
                        // restored to 0.8 on gain.
                        applyVolume(0.2f);
                    }
                    break;
            }
        });
    }

    private void abandonFocus() {
        try {
            AudioManager am = audioManager;
            if (am == null) return;
            // On O and above with a stored request, that request is abandoned and cleared so the
            // next requestFocus builds a fresh one; otherwise the listener form is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) {
                    am.abandonAudioFocusRequest(focusRequest);
                    focusRequest = null;
                    return;
                }
            }
            am.abandonAudioFocus(focusChangeListener);
        } catch (Exception ignored) {
        }
    }

    private void ensureFocusListener() {
    }

    private void registerNoisy() {
        if (noisyRegistered) return;
        try {
            app.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            // Set only after registration succeeds, so a failed attempt is retried on the next
            // prepare.
            noisyRegistered = true;
        } catch (Exception ignored) {
        }
    }

    private void unregisterNoisy() {
        if (!noisyRegistered) return;
        try {
            app.unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {
        }
        // Cleared even if unregistering throws, so a later registerNoisy registers again.
        noisyRegistered = false;
    }

    private JSONObject trackInfo(int i, JSONObject item) {
        JSONObject o = new JSONObject(true);
        o.put("index", i);
        o.put("item", item);
        return o;
    }

    /**
     * A null message, such as from an exception without one, becomes "error".
     */
    private static JSONObject err(String m) {
        JSONObject o = new JSONObject(true);
        o.put("message", m == null ? "error" : m);
        return o;
    }

    private static JSONObject ok(Object... kvs) {
        JSONObject o = new JSONObject(true);
        o.put("ok", true);
        for (int i = 0; i + 1 < kvs.length; i += 2) o.put(String.valueOf(kvs[i]), kvs[i + 1]);
        return o;
    }

    /**
     * Cache hits return at once; remote URLs start a background download and return null; file and
     * data strings are decoded synchronously on the calling thread and cached only when decoding
     * succeeds.
     */
    private Bitmap artFor(String art) {
        if (art == null || art.isEmpty()) return null;
        Bitmap cached = artCache.get(art);
        if (cached != null) return cached;
        boolean remote = art.startsWith("http://") || art.startsWith("https://");
        if (remote) {
            loadArtAsync(art);
            return null;
        }
        Bitmap bm = decodeArt(art);
        if (bm != null) artCache.put(art, bm);
        return bm;
    }

    private void loadArtAsync(final String url) {
        // add returns false when this URL is already being fetched, so a second call returns
        // without queueing work.
        if (!artLoading.add(url)) return;
        io.execute(() -> {
            Bitmap bm = downloadBitmap(url);
            // Removed before caching and also on failure, so a failed download is retried on the
            // next artFor call.
            artLoading.remove(url);
            if (bm != null) {
                artCache.put(url, bm);
                main.post(() -> {
                    // Refreshes metadata for whatever track is current when the download finishes,
                    // which can differ from the track that requested it.
                    if (index >= 0 && index < queue.size()) updateMetadata(queue.get(index));
                    NotificationHost h = host;
                    if (h != null) h.onNotification(buildNotification());
                });
            }
        });
    }

    /**
     * Follows redirects with 8 second connect and read timeouts, accepts only 2xx responses, and
     * returns null on any exception.
     */
    private static Bitmap downloadBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return null;
            InputStream input = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            int total = 0;
            while ((n = input.read(buf)) > 0) {
                total += n;
                // Stops once more than 3145728 bytes have been read; the chunk that crosses the
                // limit is dropped and the bytes kept so far are decoded.
                if (total > 3 * 1024 * 1024) break;
                out.write(buf, 0, n);
            }
            input.close();
            byte[] data = out.toByteArray();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    static Bitmap decodeArt(String data) {
        try {
            if (data == null || data.isEmpty()) return null;
            if (data.startsWith("file://")) return BitmapFactory.decodeFile(Uri.parse(data).getPath());
            String s = data;
            int comma = s.indexOf(',');
            if (s.startsWith("data:") && comma > 0) s = s.substring(comma + 1);
            byte[] b = Base64.decode(s, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (Exception e) {
            return null;
        }
    }
}
