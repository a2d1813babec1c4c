/*
 * Ties every subclass activity to MusicService through a MediaBrowserCompat while the activity is
 * visible, and passes media controller events to empty hook methods that subclasses override. The
 * browser is built in onCreate, connected in onStart and disconnected in onStop. Once connected,
 * onConnected builds a controller from the session token, registers the callback, stores the
 * controller on the activity and only then calls serviceConnected. A static counter shared by all
 * subclasses counts started activities, and a broadcast goes out only when that count moves
 * between 0 and 1.
 */
package com.melsatro.abstract_class;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.melsatro.Constant;
import com.melsatro.service.MusicService;

import java.util.List;

/**
 * if use new service, change it here
 */

public class BaseActivity extends AppCompatActivity{

    private String TAG = "BaseActivity";

    /**
     * Built once in onCreate, so it is non-null in onStart and onStop.
     */
    private MediaBrowserCompat mediaBrowserCompat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null root-hints argument means the connection asks the service for no extra options.
        mediaBrowserCompat = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class),
                connectionCallback, null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mediaBrowserCompat != null)
            mediaBrowserCompat.connect();
        // When one activity opens another, Android runs the new activity's onStart before the old
        // one's onStop. The count therefore goes 1 to 2 and back to 1, and neither broadcast
        // fires.
        sessionDepth++;
        // Only the first started activity, when the count goes from 0 to 1, announces the
        // foreground (false).
        if (sessionDepth == 1) {
            Intent intent = new Intent(Constant.BROADCAST_FOREGROUND_BACKGROUND);
            intent.putExtra(Constant.FOREGROUND_BACKGROUND_RESULT_KEY, false);
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregistering here stops the hooks from firing while the activity is stopped. The next
        // onConnected creates a new controller and registers the callback again.
        if (MediaControllerCompat.getMediaController(this) != null)
            MediaControllerCompat.getMediaController(this).unregisterCallback(mediaControllerCompatCallback);

        if (mediaBrowserCompat != null)
            mediaBrowserCompat.disconnect();

        // The guard keeps the shared count from going below zero.
        if (sessionDepth > 0) sessionDepth--;
        // Only when no started activity remains is the background (true) broadcast.
        if (sessionDepth == 0) {
            Intent intent = new Intent(Constant.BROADCAST_FOREGROUND_BACKGROUND);
            intent.putExtra(Constant.FOREGROUND_BACKGROUND_RESULT_KEY, true);                  //background
            sendBroadcast(intent);
        }
    }

    /**
     * Runs after connect() succeeds. If the controller constructor throws RemoteException, the
     * error is only logged and serviceConnected is not called.
     */
    private MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback(){
        @Override
        public void onConnected() {
            super.onConnected();
            Log.d(TAG, "MediaBrowserCompat connected");
            try {
                //create a MediaControllerCompat from the session token
                MediaControllerCompat mediaControllerCompat = new MediaControllerCompat(BaseActivity.this,
                        mediaBrowserCompat.getSessionToken());

                //register callback
                mediaControllerCompat.registerCallback(mediaControllerCompatCallback);

                //saving the controller
                MediaControllerCompat.setMediaController(BaseActivity.this, mediaControllerCompat);

                // Called last, so inside the hook MediaControllerCompat.getMediaController(this)
                // already returns this controller and its callbacks are live.
                serviceConnected(mediaControllerCompat);
            }
            catch (RemoteException e){
                e.printStackTrace();
                Log.e(TAG, "Error when onConnected in MediaBrowserCompat.ConnectionCallback call");
            }
        }
    };


    /**
     * Each override calls super and then forwards the event unchanged to the matching hook below.
     */
    private MediaControllerCompat.Callback mediaControllerCompatCallback = new MediaControllerCompat.Callback(){
        @Override                       //sync with control panel
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            playbackStateChanged(state);                //method in this object
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            metadataChanged(metadata);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
            queueChanged(queue);
        }
    };

    //hooks for subclasses, empty by default

    protected void serviceConnected(MediaControllerCompat mediaControllerCompat){}

    protected void playbackStateChanged(PlaybackStateCompat state){}

    protected void metadataChanged(MediaMetadataCompat metadata){}

    protected void queueChanged(List<MediaSessionCompat.QueueItem> queue){}

    /**
     * Static, so one count is shared across all BaseActivity subclasses in the process. It changes
     * only in onStart and onStop, which run on the main thread.
     */
    private static int sessionDepth = 0;
}
