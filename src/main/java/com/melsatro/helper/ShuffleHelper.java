package com.melsatro.helper;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;

import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;

import java.util.ArrayList;
import java.util.Random;

/**
 * Plays a whole list shuffled, for the shuffle buttons of the list screens.
 */
public class ShuffleHelper {

    /**
     * Turns shuffle on, stores the list as the current list and asks the service to play it from
     * a random song. A null or empty list (e.g. one still loading) does nothing. The activity's
     * media controller must be connected.
     */
    public static void shuffleOnClick(Activity activity, ArrayList<Song> songArrayList) {
        if (songArrayList == null || songArrayList.size() == 0) {
            return;
        }

        // Both are stored before the command is sent, so the service builds a shuffled queue from
        // this list when "command_song_selected" arrives.
        Preferences.getInstance().storeShuffle(activity, true);
        Preferences.getInstance().storeCurrentList(activity, songArrayList);

        Bundle bundle = new Bundle();
        bundle.putBoolean("list_change_key", true);
        bundle.putInt("song_index_key", new Random().nextInt(songArrayList.size()));
        MediaControllerCompat.getMediaController(activity).sendCommand("command_song_selected", bundle, null);
    }
}
