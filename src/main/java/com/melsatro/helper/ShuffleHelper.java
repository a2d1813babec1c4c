package com.melsatro.helper;

import android.app.Activity;

import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.MusicPlayerUtils;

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

        // Shuffle is stored before the command is sent, so the service builds a shuffled queue from
        // this list when "command_song_selected" arrives.
        Preferences.getInstance().storeShuffle(activity, true);
        MusicPlayerUtils.playSongList(activity, songArrayList, new Random().nextInt(songArrayList.size()));
    }
}
