package com.melsatro.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.MainActivity;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.widget.StandardWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Plays the queue with a MediaPlayer and publishes it through a MediaSessionCompat. Screens reach
 * it through MediaBrowserCompat (BaseActivity), the widget, the notification and the sleep timer
 * through intent actions in onStartCommand.
 * After every change the queue, index, song and state are stored in Preferences first, because
 * the screens and the widget read them there when the session or the broadcasts tell them.
 */
public class MusicService extends MediaBrowserServiceCompat {

    private static final String TAG = "MusicService";

    private static final String MEDIA_ROOT_ID = "media_root_id";

    private static final String CHANNEL_ID = "music_playback_channel";
    private static final int NOTIFICATION_ID = 101;

    private static final short REQUEST_OPEN_APP = 20;
    private static final short REQUEST_PREV_ACTION = 21;
    private static final short REQUEST_PLAY_PAUSE_ACTION = 22;
    private static final short REQUEST_NEXT_ACTION = 23;

    private static final long PLAYBACK_ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
            | PlaybackStateCompat.ACTION_SEEK_TO
            | PlaybackStateCompat.ACTION_STOP;

    private MediaSessionCompat mediaSession;
    private MediaPlayer player;

    /**
     * The queue in play order; songIndex is the position of the current song in it.
     */
    private ArrayList<Song> queue = new ArrayList<>();
    private int songIndex = 0;
    /**
     * A PlaybackStateCompat state: STATE_NONE, STATE_PLAYING, STATE_PAUSED or STATE_STOPPED.
     */
    private int state = PlaybackStateCompat.STATE_NONE;
    /**
     * True while the player holds the current song prepared (prepared, started, paused or
     * completed). After a stop or a restore it is false and the song is prepared on play.
     */
    private boolean isPrepared = false;
    /**
     * True while the notification is shown in the foreground.
     */
    private boolean isForeground = false;

    private Gson gson = new Gson();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        player = new MediaPlayer();
        player.setOnCompletionListener(onCompletionListener);

        mediaSession = new MediaSessionCompat(this, TAG);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        mediaSession.setCallback(mediaSessionCallback);
        mediaSession.setActive(true);
        setSessionToken(mediaSession.getSessionToken());

        // Since API 26 a notification is only shown through a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        registerReceiver(foregroundBackgroundReceiver, new IntentFilter(Constant.BROADCAST_FOREGROUND_BACKGROUND));

        // The last queue is restored without playing, so the screens show the last song.
        ArrayList<Song> storedQueue = Preferences.getInstance().loadQueue(this);
        if (storedQueue != null && storedQueue.size() != 0) {
            queue = new ArrayList<>(storedQueue);
            songIndex = Preferences.getInstance().loadSongIndex(this);
            if (songIndex < 0 || songIndex >= queue.size()) {
                songIndex = 0;
            }
            state = PlaybackStateCompat.STATE_PAUSED;
            updateAll();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions from the widget, the notification and SleepTimerReceiver.
        if (intent != null && intent.getAction() != null) {
            Log.d(TAG, "onStartCommand: " + intent.getAction());
            switch (intent.getAction()) {
                case Constant.ACTION_PLAY_PAUSE:
                    if (state == PlaybackStateCompat.STATE_PLAYING) {
                        pause();
                    } else {
                        play();
                    }
                    break;
                case Constant.ACTION_NEXT:
                    skipToNext();
                    break;
                case Constant.ACTION_PREVIOUS:
                    skipToPrevious();
                    break;
                case Constant.ACTION_STOP:
                    stopPlaybackAndService();
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        unregisterReceiver(foregroundBackgroundReceiver);
        player.release();
        mediaSession.setActive(false);
        mediaSession.release();
        super.onDestroy();
    }

    /**
     * Every caller of this app gets the root; others get nothing.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        if (getPackageName().equals(clientPackageName) || clientUid == Process.myUid()) {
            return new BrowserRoot(MEDIA_ROOT_ID, null);
        }
        return null;
    }

    /**
     * The root's children are the queue in play order; any other parent has none.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        if (MEDIA_ROOT_ID.equals(parentId)) {
            for (int i = 0; i < queue.size(); i++) {
                mediaItems.add(new MediaBrowserCompat.MediaItem(buildDescription(queue.get(i)),
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        result.sendResult(mediaItems);
    }

    /**
     * Transport controls and commands from the screens' MediaControllerCompat.
     */
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            play();
        }

        @Override
        public void onPause() {
            super.onPause();
            pause();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            skipToPrevious();
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            seekTo(pos);
        }

        @Override
        public void onStop() {
            super.onStop();
            stopPlaybackAndService();
        }

        // The queue item id is the song's position in the queue.
        @Override
        public void onSkipToQueueItem(long id) {
            super.onSkipToQueueItem(id);
            if (id >= 0 && id < queue.size()) {
                playSong((int) id);
            }
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            Log.d(TAG, "onCommand: " + command);
            switch (command) {
                case Constant.COMMAND_SONG_SELECTED:
                    songSelected(extras.getBoolean(Constant.LIST_CHANGE_KEY),
                            extras.getInt(Constant.SONG_INDEX_KEY));
                    break;
                case Constant.COMMAND_ADD_TO_QUEUE:
                    addToQueue(songFromJson(extras.getString(Constant.SONG_OBJECT_KEY)), false);
                    break;
                case Constant.COMMAND_PLAY_NEXT:
                    addToQueue(songFromJson(extras.getString(Constant.SONG_OBJECT_KEY)), true);
                    break;
                case Constant.COMMAND_ADD_LIST_TO_QUEUE:
                    addListToQueue(getSongListByType(extras), false);
                    break;
                case Constant.COMMAND_ADD_LIST_TO_PLAY_NEXT:
                    addListToQueue(getSongListByType(extras), true);
                    break;
                case Constant.COMMAND_DELETE_SONG: {
                    ArrayList<Song> deletedSongs = new ArrayList<>();
                    deletedSongs.add(songFromJson(extras.getString(Constant.SONG_OBJECT_KEY)));
                    deleteSongs(deletedSongs);
                    break;
                }
                case Constant.COMMAND_DELETE_SONG_LIST: {
                    ArrayList<Song> deletedSongs = gson.fromJson(extras.getString(Constant.SONG_LIST_KEY),
                            new TypeToken<ArrayList<Song>>() {
                            }.getType());
                    deleteSongs(deletedSongs);
                    break;
                }
                case Constant.COMMAND_MOVE_SONG:
                    moveSong(extras.getInt(Constant.MOVE_FROM_POSITION_KEY),
                            extras.getInt(Constant.MOVE_TO_POSITION_KEY));
                    break;
                case Constant.COMMAND_REMOVE_FROM_QUEUE: {
                    HashSet<Integer> positions = new HashSet<>();
                    positions.add(extras.getInt(Constant.SONG_INDEX_KEY));
                    removeFromQueue(positions);
                    break;
                }
                case Constant.COMMAND_SHUFFLE_ON:
                    shuffleOn();
                    break;
                case Constant.COMMAND_SHUFFLE_OFF:
                    shuffleOff();
                    break;
                case Constant.COMMAND_START_EQUALIZER:
                    startEqualizer();
                    break;
            }
        }
    };

    /**
     * On completion the repeat mode picks the next song: one replays it, all wraps to the first
     * song, off stops after the last one.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            Log.d(TAG, "onCompletion");
            int repeat = Preferences.getInstance().loadRepeat(MusicService.this);
            if (repeat == Constant.REPEAT_THIS_SONG) {
                playSong(songIndex);
            } else if (songIndex + 1 < queue.size()) {
                playSong(songIndex + 1);
            } else if (repeat == Constant.REPEAT_ALL_SONG) {
                playSong(0);
            } else {
                stopPlayer();
                updateState();
            }
        }
    };

    /**
     * BaseActivity sends true when the last screen stops (background) and false when the first
     * one starts. In the background while playing the notification keeps the service foreground.
     */
    private BroadcastReceiver foregroundBackgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isBackground = intent.getBooleanExtra(Constant.FOREGROUND_BACKGROUND_RESULT_KEY, false);
            Log.d(TAG, "Background: " + isBackground);
            if (isBackground) {
                if (state == PlaybackStateCompat.STATE_PLAYING && getCurrentSong() != null) {
                    startForeground(NOTIFICATION_ID, buildNotification());
                    isForeground = true;
                }
            } else {
                stopForeground(true);
                isForeground = false;
            }
        }
    };

    //playback

    private void play() {
        if (getCurrentSong() == null || state == PlaybackStateCompat.STATE_PLAYING) {
            return;
        }
        // After a restore or a stop the player holds no song yet.
        if (!isPrepared && !prepareCurrentSong()) {
            return;
        }
        startPlayer();
        updateState();
    }

    private void pause() {
        if (state != PlaybackStateCompat.STATE_PLAYING) {
            return;
        }
        player.pause();
        state = PlaybackStateCompat.STATE_PAUSED;
        updateState();
    }

    // Next and previous always move, wrapping at both ends, whatever the repeat mode.
    private void skipToNext() {
        if (queue.size() == 0) {
            return;
        }
        playSong((songIndex + 1) % queue.size());
    }

    private void skipToPrevious() {
        if (queue.size() == 0) {
            return;
        }
        playSong((songIndex - 1 + queue.size()) % queue.size());
    }

    private void seekTo(long position) {
        if (getCurrentSong() == null) {
            return;
        }
        if (!isPrepared && !prepareCurrentSong()) {
            return;
        }
        player.seekTo((int) position);
        if (state != PlaybackStateCompat.STATE_PLAYING) {
            state = PlaybackStateCompat.STATE_PAUSED;
        }
        updateState();
    }

    /**
     * Stops playback, drops the notification and stops the service (ACTION_STOP, the sleep timer).
     */
    private void stopPlaybackAndService() {
        stopPlayer();
        updateState();
        stopForeground(true);
        isForeground = false;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        stopSelf();
    }

    /**
     * Makes the song at that position current and plays it from the start.
     */
    private void playSong(int index) {
        songIndex = index;
        if (prepareCurrentSong()) {
            startPlayer();
        } else {
            state = PlaybackStateCompat.STATE_STOPPED;
        }
        updateAll();
    }

    /**
     * Loads the current song into the player, synchronously.
     */
    private boolean prepareCurrentSong() {
        Song song = getCurrentSong();
        isPrepared = false;
        if (song == null) {
            return false;
        }
        try {
            player.reset();
            player.setDataSource(song.getPath());
            player.prepare();
            isPrepared = true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Cannot play " + song.getPath());
        }
        return isPrepared;
    }

    private void startPlayer() {
        // Started (not only bound), so the service outlives the screens' unbinding in the background.
        startService(new Intent(this, MusicService.class));
        player.start();
        state = PlaybackStateCompat.STATE_PLAYING;
    }

    private void stopPlayer() {
        if (isPrepared) {
            player.stop();
            isPrepared = false;
        }
        state = PlaybackStateCompat.STATE_STOPPED;
    }

    //queue changes

    /**
     * list_change_key true: the queue is rebuilt from the list the screen stored (shuffled with
     * the selected song first when shuffle is on). False: that position of the queue is played.
     */
    private void songSelected(boolean isListChanged, int index) {
        if (isListChanged) {
            ArrayList<Song> currentList = Preferences.getInstance().loadCurrentList(this);
            if (currentList == null || index < 0 || index >= currentList.size()) {
                return;
            }
            queue = new ArrayList<>(currentList);
            if (Preferences.getInstance().loadShuffle(this)) {
                Song selectedSong = queue.remove(index);
                Collections.shuffle(queue);
                queue.add(0, selectedSong);
                index = 0;
            }
            playSong(index);
        } else if (index >= 0 && index < queue.size()) {
            playSong(index);
        }
    }

    private void addToQueue(Song song, boolean isPlayNext) {
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(song);
        addListToQueue(songs, isPlayNext);
    }

    /**
     * Appends the songs, or inserts them right after the current song. An empty queue takes them
     * with the first one current, not playing.
     */
    private void addListToQueue(ArrayList<Song> songs, boolean isPlayNext) {
        if (songs == null || songs.size() == 0) {
            return;
        }
        if (queue.size() == 0) {
            queue.addAll(songs);
            songIndex = 0;
            state = PlaybackStateCompat.STATE_PAUSED;
        } else if (isPlayNext) {
            queue.addAll(songIndex + 1, songs);
        } else {
            queue.addAll(songs);
        }
        updateAll();
    }

    /**
     * The list named by list_type_key, the simple class name of the sending adapter.
     */
    private ArrayList<Song> getSongListByType(Bundle extras) {
        String listType = extras.getString(Constant.LIST_TYPE_KEY);
        if (listType == null) {
            return null;
        }
        switch (listType) {
            case "AlbumAdapter":
                return ListHelper.getInstance().getSongInAlbum(this, extras.getLong(Constant.ALBUM_ID_KEY));
            case "ArtistAdapter":
                return ListHelper.getInstance().getSongInArtist(this, extras.getLong(Constant.ARTIST_ID_KEY));
            case "GenresAdapter":
                return ListHelper.getInstance().getSongInGenres(this, extras.getLong(Constant.GENRES_ID_KEY));
            case "PlaylistAdapter":
                return ListHelper.getInstance().getSongInPlaylist(this, extras.getLong(Constant.PLAYLIST_ID_KEY));
            case "FolderAdapter":
                return ListHelper.getInstance().getSongFromFolder(this, extras.getString(Constant.FULL_FOLDER_PATH_KEY));
        }
        return null;
    }

    /**
     * Deleted songs leave the queue, matched by song id.
     */
    private void deleteSongs(ArrayList<Song> deletedSongs) {
        if (deletedSongs == null) {
            return;
        }
        HashSet<Long> deletedIds = new HashSet<>();
        for (int i = 0; i < deletedSongs.size(); i++) {
            deletedIds.add(deletedSongs.get(i).getSongId());
        }
        HashSet<Integer> positions = new HashSet<>();
        for (int i = 0; i < queue.size(); i++) {
            if (deletedIds.contains(queue.get(i).getSongId())) {
                positions.add(i);
            }
        }
        removeFromQueue(positions);
    }

    /**
     * Removes those positions. The index keeps pointing at the current song; when the current
     * song itself goes, at the one after it (the first when it was the last), played if playing.
     */
    private void removeFromQueue(HashSet<Integer> positions) {
        if (positions.size() == 0) {
            return;
        }
        boolean isCurrentRemoved = positions.contains(songIndex);
        ArrayList<Song> newQueue = new ArrayList<>();
        int newIndex = 0;
        for (int i = 0; i < queue.size(); i++) {
            if (!positions.contains(i)) {
                // Songs kept before the current one shift it down.
                if (i < songIndex) {
                    newIndex++;
                }
                newQueue.add(queue.get(i));
            }
        }
        queue = newQueue;
        songIndex = newIndex < queue.size() ? newIndex : 0;

        if (queue.size() == 0) {
            stopPlayer();
            songIndex = 0;
            state = PlaybackStateCompat.STATE_NONE;
            updateAll();
        } else if (isCurrentRemoved && state == PlaybackStateCompat.STATE_PLAYING) {
            playSong(songIndex);
        } else {
            if (isCurrentRemoved) {
                // The player still holds the removed song; the new one is prepared on play.
                stopPlayer();
                state = PlaybackStateCompat.STATE_PAUSED;
            }
            updateAll();
        }
    }

    /**
     * Moves one song; the index follows the current song.
     */
    private void moveSong(int from, int to) {
        if (from < 0 || from >= queue.size() || to < 0 || to >= queue.size()) {
            return;
        }
        Song song = queue.remove(from);
        queue.add(to, song);
        if (from == songIndex) {
            songIndex = to;
        } else if (from < songIndex && to >= songIndex) {
            songIndex--;
        } else if (from > songIndex && to <= songIndex) {
            songIndex++;
        }
        updateAll();
    }

    /**
     * The current song goes first, the others in random order after it.
     */
    private void shuffleOn() {
        if (queue.size() == 0) {
            return;
        }
        Song currentSong = queue.remove(songIndex);
        Collections.shuffle(queue);
        queue.add(0, currentSong);
        songIndex = 0;
        updateAll();
    }

    /**
     * Back to the order of the list the screen stored, the index on the current song (put first
     * when that list does not hold it).
     */
    private void shuffleOff() {
        ArrayList<Song> currentList = Preferences.getInstance().loadCurrentList(this);
        if (currentList == null || currentList.size() == 0) {
            return;
        }
        Song currentSong = getCurrentSong();
        queue = new ArrayList<>(currentList);
        songIndex = 0;
        if (currentSong != null) {
            int index = -1;
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).getSongId() == currentSong.getSongId()) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                queue.add(0, currentSong);
            } else {
                songIndex = index;
            }
        }
        updateAll();
    }

    /**
     * Opens the system's audio effect panel for the player's audio session.
     */
    private void startEqualizer() {
        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, player.getAudioSessionId());
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (getPackageManager().resolveActivity(intent, 0) == null) {
            Toast.makeText(this, getString(R.string.service_no_equalizer), Toast.LENGTH_SHORT).show();
        } else {
            startActivity(intent);
        }
    }

    //publishing

    /**
     * After a change of the queue or the current song: Preferences first, then the session's
     * queue, metadata and state, then the widget and the notification.
     */
    private void updateAll() {
        Song song = getCurrentSong();

        Preferences.getInstance().storeQueue(this, queue);
        Preferences.getInstance().storeSongIndex(this, songIndex);
        Preferences.getInstance().storeSongObject(this, song);
        Preferences.getInstance().storeState(this, state);

        List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
        for (int i = 0; i < queue.size(); i++) {
            queueItems.add(new MediaSessionCompat.QueueItem(buildDescription(queue.get(i)), i));
        }
        mediaSession.setQueue(queueItems);
        mediaSession.setMetadata(song == null ? null : buildMetadata(song));
        mediaSession.setPlaybackState(buildPlaybackState());

        sendBroadcast(new Intent(Constant.ACTION_UPDATE_WIDGET_METADATA)
                .setComponent(new ComponentName(this, StandardWidget.class)));
        sendBroadcast(new Intent(Constant.ACTION_UPDATE_WIDGET_STATE)
                .setComponent(new ComponentName(this, StandardWidget.class)));

        notifyChildrenChanged(MEDIA_ROOT_ID);
        updateNotification();
    }

    /**
     * After a change of the play state only (play, pause, seek, stop).
     */
    private void updateState() {
        Preferences.getInstance().storeState(this, state);

        mediaSession.setPlaybackState(buildPlaybackState());

        sendBroadcast(new Intent(Constant.ACTION_UPDATE_WIDGET_STATE)
                .setComponent(new ComponentName(this, StandardWidget.class)));

        updateNotification();
    }

    private Song getCurrentSong() {
        if (songIndex >= 0 && songIndex < queue.size()) {
            return queue.get(songIndex);
        }
        return null;
    }

    private Song songFromJson(String json) {
        return gson.fromJson(json, Song.class);
    }

    // The media id is the song id, the subtitle the artist.
    private MediaDescriptionCompat buildDescription(Song song) {
        return new MediaDescriptionCompat.Builder()
                .setMediaId(String.valueOf(song.getSongId()))
                .setTitle(song.getTitle())
                .setSubtitle(song.getArtistName())
                .build();
    }

    // The album art uri is never null: MainActivity parses it.
    private MediaMetadataCompat buildMetadata(Song song) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(song.getSongId()))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, song.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, song.getArtistName())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getArtistName())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.getAlbumName())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song.getDuration())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                        MusicPlayerUtils.getAlbumArtUriFromAlbumId(song.getAlbumId()).toString())
                .build();
    }

    // Position and update time let the screens extrapolate the progress while playing.
    private PlaybackStateCompat buildPlaybackState() {
        long position = isPrepared ? player.getCurrentPosition() : 0;
        float speed = state == PlaybackStateCompat.STATE_PLAYING ? 1.0f : 0f;
        return new PlaybackStateCompat.Builder()
                .setActions(PLAYBACK_ACTIONS)
                .setActiveQueueItemId(songIndex)
                .setState(state, position, speed, SystemClock.elapsedRealtime())
                .build();
    }

    //notification

    /**
     * While foreground the notification follows the song and the play state.
     */
    private void updateNotification() {
        if (!isForeground) {
            return;
        }
        if (getCurrentSong() == null) {
            stopForeground(true);
            isForeground = false;
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        Song song = getCurrentSong();
        boolean isPlaying = state == PlaybackStateCompat.STATE_PLAYING;

        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, REQUEST_OPEN_APP,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_play_arrow_black_48dp)
                .setContentTitle(song.getTitle())
                .setContentText(song.getArtistName())
                .setContentIntent(contentIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                // The three buttons send the same actions as the widget's.
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.service_previous),
                        getActionIntent(REQUEST_PREV_ACTION, Constant.ACTION_PREVIOUS))
                .addAction(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(isPlaying ? R.string.service_pause : R.string.service_play),
                        getActionIntent(REQUEST_PLAY_PAUSE_ACTION, Constant.ACTION_PLAY_PAUSE))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.service_next),
                        getActionIntent(REQUEST_NEXT_ACTION, Constant.ACTION_NEXT))
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
        return builder.build();
    }

    private PendingIntent getActionIntent(int requestCode, String action) {
        Intent intent = new Intent(this, MusicService.class).setAction(action);
        return PendingIntent.getService(this, requestCode, intent, 0);
    }
}
