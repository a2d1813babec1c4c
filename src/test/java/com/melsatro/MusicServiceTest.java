/*
 * Drives the playback service through a media controller taken from a started MainActivity and
 * checks what it keeps in Preferences: the play-order id array, the current index, the current
 * song and the playback state, plus the real MediaPlayer read by reflection. Commands go as a
 * Bundle built from key/value pairs through sendCommand, and settle() follows each one before
 * anything is asserted. The tests cover selection, next and previous under each repeat mode,
 * shuffle, queue edits, the sleep timer, the home-screen widget and the foreground notification.
 * Library order is 1 Daylight, 2 Moonlight, 3 Starlight, 4 Sunrise.
 */
package com.melsatro;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melsatro.abstract_class.BaseActivity;
import com.melsatro.activity.MainActivity;
import com.melsatro.adapter.AlbumAdapter;
import com.melsatro.helper.ListHelper;
import com.melsatro.host.Host;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.receiver.SleepTimerReceiver;
import com.melsatro.widget.StandardWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MusicServiceTest extends AppTestBase {
    /**
     * Every state check reads through this singleton.
     */
    private final Preferences p = Preferences.getInstance();
    /**
     * Null until play() or a test starts MainActivity; later calls reuse it.
     */
    private MediaControllerCompat c;
    /**
     * Library list as last read; tests index it to pick the song they send.
     */
    private ArrayList<Song> songs;

    /** The tracks list [1 Daylight, 2 Moonlight, 3 Starlight, 4 Sunrise] selected at that index. */
    private void play(int index) {
        // Only the first call starts an activity, so repeated play() calls in one test keep the
        // same controller and service.
        if (c == null) c = controller(startMain());
        songs = ListHelper.getInstance().getSongList(service);
        // The list is stored before the command; with LIST_CHANGE_KEY true the service's queue
        // afterwards equals it, which is why assertions see [1, 2, 3, 4].
        p.storeCurrentList(service, songs);
        send(Constant.COMMAND_SONG_SELECTED, Constant.LIST_CHANGE_KEY, true, Constant.SONG_INDEX_KEY, index);
    }

    /**
     * Arguments alternate key, value; the value's runtime type picks the Bundle putter, so album
     * ids must be passed as long (1L) and indexes as int, and a Song is sent as Gson JSON text.
     */
    private void send(String command, Object... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            String k = (String) keyValues[i];
            Object v = keyValues[i + 1];
            if (v instanceof Integer) b.putInt(k, (Integer) v);
            else if (v instanceof Long) b.putLong(k, (Long) v);
            else if (v instanceof Boolean) b.putBoolean(k, (Boolean) v);
            else b.putString(k, v instanceof Song ? new Gson().toJson(v) : (String) v);
        }
        // No result receiver is passed; effects are checked only through Preferences and the
        // controller.
        c.sendCommand(command, b, null);
        settle();
    }

    /**
     * The play order as text, e.g. "[1, 2, 3, 4]", to compare in one assertion.
     */
    private String queue() {
        return Arrays.toString(p.loadCurrentSongIdArray(service));
    }

    /**
     * The last check ties the stored state to the real player: PLAYING must mean the MediaPlayer
     * is playing and any other state that it is not.
     */
    private void assertNow(String queue, int index, String title, int state) {
        assertEquals(queue, queue());
        assertEquals(index, p.loadSongIndex(service));
        assertEquals(title, p.loadSongObject(service).getTitle());
        assertEquals(state, p.loadState(service));
        assertEquals(state == STATE_PLAYING, player().isPlaying());
    }

    private MediaPlayer player() {
        // Reads the service's private field by its name "player", so renaming that field breaks
        // every assertNow.
        return ReflectionHelpers.getField(service, "player");
    }

    @Test
    public void songSelectedPlaysThatSongAndPublishesIt() {
        play(2);
        // Index 2 of the library list is Starlight, and the queue keeps library order.
        assertNow("[1, 2, 3, 4]", 2, "Starlight", STATE_PLAYING);
        MediaMetadataCompat m = c.getMetadata();
        assertEquals("Starlight", m.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertEquals("Beta Trio", m.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        assertEquals(songs.get(2).getDuration(), m.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertTrue(m.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).startsWith("content://media/external/audio/albumart/"));
        assertEquals(4, c.getQueue().size());
        // 3 is the numeric value of STATE_PLAYING in the published playback state, at normal speed
        // 1.
        assertEquals(3, c.getPlaybackState().getState());
        assertEquals(1f, c.getPlaybackState().getPlaybackSpeed(), 0);
        // The queue screen's tap: a position of the same queue.
        send(Constant.COMMAND_SONG_SELECTED, Constant.LIST_CHANGE_KEY, false, Constant.SONG_INDEX_KEY, 0);
        assertNow("[1, 2, 3, 4]", 0, "Daylight", STATE_PLAYING);
    }

    @Test
    public void nextAndPreviousWrapAndCompletionFollowsRepeat() {
        // Expected index after Sunrise ends for stored repeat values 0, 1 and 2; only the mode
        // that wraps to the start gives 0.
        int[] index = {3, 0, 3};
        for (int repeat = 0; repeat < 3; repeat++) {
            p.storeRepeat(service, repeat);
            play(3);
            // From the last song, next wraps to index 0 under every repeat mode.
            c.getTransportControls().skipToNext();
            settle();
            assertNow("[1, 2, 3, 4]", 0, "Daylight", STATE_PLAYING);
            // From index 0, previous wraps back to Sunrise at index 3.
            c.getTransportControls().skipToPrevious();
            settle();
            // Sunrise lasts 1070 ms: off stops on it, all wraps, one replays it.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
            settle();
            assertNow("[1, 2, 3, 4]", index[repeat], repeat == Constant.REPEAT_ALL_SONG ? "Daylight" : "Sunrise",
                    repeat == Constant.NO_REPEAT ? STATE_STOPPED : STATE_PLAYING);
        }
    }

    @Test
    public void shuffleKeepsCurrentSongAndOffRestoresOrder() {
        play(1);
        // Shuffle on puts the current song (Moonlight, id 2) first at index 0 and keeps the same
        // four ids in some order.
        send(Constant.COMMAND_SHUFFLE_ON);
        long[] ids = p.loadCurrentSongIdArray(service);
        assertEquals(2, ids[0]);
        // Sorted only to check membership; the shuffled order itself is random.
        Arrays.sort(ids);
        assertEquals("[1, 2, 3, 4]", Arrays.toString(ids));
        assertEquals(0, p.loadSongIndex(service));
        // Shuffle off brings back library order with Moonlight at its own index 1, still playing.
        send(Constant.COMMAND_SHUFFLE_OFF);
        assertNow("[1, 2, 3, 4]", 1, "Moonlight", STATE_PLAYING);
        // Selected while shuffle is on: that song first.
        p.storeShuffle(service, true);
        play(2);
        // Starlight (id 3) goes first; the rest are random, so the queue is compared with itself.
        assertEquals(3, p.loadCurrentSongIdArray(service)[0]);
        assertNow(queue(), 0, "Starlight", STATE_PLAYING);
    }

    @Test
    public void addToQueuePlayNextAndAlbum() {
        // Started without play(), so the queue is empty here.
        c = controller(startMain());
        songs = ListHelper.getInstance().getSongList(service);
        // An empty queue takes the song as current, not playing.
        send(Constant.COMMAND_ADD_TO_QUEUE, Constant.SONG_OBJECT_KEY, songs.get(3));
        assertNow("[4]", 0, "Sunrise", STATE_PAUSED);
        send(Constant.COMMAND_ADD_TO_QUEUE, Constant.SONG_OBJECT_KEY, songs.get(2));
        // Play next inserts right after the current index 0, before the earlier-added Starlight:
        // [4, 2, 3].
        send(Constant.COMMAND_PLAY_NEXT, Constant.SONG_OBJECT_KEY, songs.get(1));
        assertEquals("[4, 2, 3]", queue());
        // Album 1's songs (Daylight 1, Sunrise 4) are appended at the end even though Sunrise is
        // already queued, giving five entries.
        send(Constant.COMMAND_ADD_LIST_TO_QUEUE, Constant.LIST_TYPE_KEY, AlbumAdapter.class.getSimpleName(), Constant.ALBUM_ID_KEY, 1L);
        assertEquals(5, c.getQueue().size());
        // Play starts the song at the stored index 0, Sunrise.
        c.getTransportControls().play();
        settle();
        assertNow("[4, 2, 3, 1, 4]", 0, "Sunrise", STATE_PLAYING);
    }

    @Test
    public void deleteMoveAndRemoveFollowTheCurrentSong() {
        play(1);
        // Deleting Daylight removes id 1; Moonlight moves from index 1 to 0 and keeps playing.
        send(Constant.COMMAND_DELETE_SONG, Constant.SONG_OBJECT_KEY, songs.get(0));
        assertNow("[2, 3, 4]", 0, "Moonlight", STATE_PLAYING);
        // Moving 2 to 0 brings Sunrise to the front: [4, 2, 3], so Moonlight's index goes up to 1.
        send(Constant.COMMAND_MOVE_SONG, Constant.MOVE_FROM_POSITION_KEY, 2, Constant.MOVE_TO_POSITION_KEY, 0);
        assertNow("[4, 2, 3]", 1, "Moonlight", STATE_PLAYING);
        // Moving Moonlight itself from 1 to 2 carries the current index with it: [4, 3, 2], index
        // 2.
        send(Constant.COMMAND_MOVE_SONG, Constant.MOVE_FROM_POSITION_KEY, 1, Constant.MOVE_TO_POSITION_KEY, 2);
        assertNow("[4, 3, 2]", 2, "Moonlight", STATE_PLAYING);
        // Removing index 0, ahead of the current song, shifts the current index down to 1.
        send(Constant.COMMAND_REMOVE_FROM_QUEUE, Constant.SONG_INDEX_KEY, 0);
        assertNow("[3, 2]", 1, "Moonlight", STATE_PLAYING);
        // The current song removed: the next one (the first after the last) plays.
        send(Constant.COMMAND_REMOVE_FROM_QUEUE, Constant.SONG_INDEX_KEY, 1);
        assertNow("[3]", 0, "Starlight", STATE_PLAYING);
    }

    @Test
    public void sleepTimerStopsPlaybackAndService() {
        play(0);
        // The timer is stored as 60000 ms, and the receiver is fired at once rather than after a
        // wait.
        p.storeSleepTimer(service, 60000L);
        new SleepTimerReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        Host.deliverStartedServices();
        settle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Firing clears the stored timer to 0; playback stops on Daylight at index 0 with the
        // queue kept.
        assertEquals(0, p.loadSleepTimer(service));
        assertNow("[1, 2, 3, 4]", 0, "Daylight", STATE_STOPPED);
        // 1 is the numeric value of STATE_STOPPED in the published playback state.
        assertEquals(1, c.getPlaybackState().getState());
    }

    @Test
    public void songChangeUpdatesWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Registers one widget instance of StandardWidget's layout so its views can be read back.
        int id = widgets.createWidget(StandardWidget.class, R.layout.widget_standard);
        play(2);
        TextView title = (TextView) widgets.getViewFor(id).findViewById(R.id.textTitle);
        // The widget shows the text once Glide (own threads) has loaded the art.
        for (int i = 0; i < 20 && !"Starlight".equals(title.getText().toString()); i++) settle();
        assertEquals("Starlight", title.getText().toString());
    }

    @Test
    public void backgroundWhilePlayingPostsNotification() {
        // BaseActivity's static count of started screens outlives each test's application.
        ReflectionHelpers.setStaticField(BaseActivity.class, "sessionDepth", 0);
        // setup() takes the activity to resumed, so the app starts in the foreground.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        c = controller(main.get());
        play(0);
        // Pausing and stopping the only screen sends the app to the background while Daylight
        // plays, which makes the service post a foreground notification.
        main.pause().stop();
        settle();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Daylight", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The third notification action (index 2) carries the next-track intent.
        assertEquals(Constant.ACTION_NEXT, shadowOf(n.actions[2].actionIntent).getSavedIntent().getAction());
        // Bringing the screen back takes the service out of the foreground.
        main.start();
        settle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
