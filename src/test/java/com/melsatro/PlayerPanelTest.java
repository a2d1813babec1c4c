/*
 * Exercises MainActivity's full player panel and drawer header against the service: play and
 * pause, next, the repeat button's cycle, the overflow menu's add-to-playlist and go-to-album
 * items, and ACTION_VIEW intents for a file uri and a MediaStore content uri. playing() stores the
 * library list and sends a song-selected command, so each test starts with Daylight playing. State
 * is read from the Preferences singleton and labels from the views.
 */
package com.melsatro;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.activity.AlbumDetailActivity;
import com.melsatro.activity.MainActivity;
import com.melsatro.helper.ListHelper;
import com.melsatro.preferences.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PlayerPanelTest extends AppTestBase {
    /**
     * All stored state (song, index, state, repeat) is read through this singleton.
     */
    private final Preferences p = Preferences.getInstance();

    /** MainActivity playing Daylight, the first of the tracks list. */
    private MainActivity playing() {
        MainActivity main = startMain();
        p.storeCurrentList(main, ListHelper.getInstance().getSongList(main));
        // No SONG_INDEX_KEY is sent; Daylight, the first song, is the one that ends up playing.
        Bundle b = new Bundle();
        b.putBoolean(Constant.LIST_CHANGE_KEY, true);
        controller(main).sendCommand(Constant.COMMAND_SONG_SELECTED, b, null);
        settle();
        return main;
    }

    /**
     * Each click is followed by settle() so the round trip through the service is done before
     * anything is read.
     */
    private void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        settle();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void playPauseNextAndRepeatStates() {
        MainActivity main = playing();
        assertEquals("Daylight", text(main, R.id.textTitleFull));
        assertEquals("Daylight", text(main, R.id.textNavTitle));
        // The same button toggles: the first click pauses, the second resumes.
        click(main, R.id.btnPlayFull);
        assertEquals(STATE_PAUSED, p.loadState(main));
        click(main, R.id.btnPlayFull);
        assertEquals(STATE_PLAYING, p.loadState(main));
        // Next moves from index 0 to 1, and the full panel title follows to Moonlight.
        click(main, R.id.btnNextFull);
        assertEquals(1, p.loadSongIndex(main));
        assertEquals("Moonlight", text(main, R.id.textTitleFull));
        // Each click moves the stored repeat mode one step: all, then this song, then off again.
        for (int repeat : new int[]{Constant.REPEAT_ALL_SONG, Constant.REPEAT_THIS_SONG, Constant.NO_REPEAT}) {
            click(main, R.id.btnRepeat);
            assertEquals(repeat, p.loadRepeat(main));
        }

        // A screen that gets the song before its drawer header is measured still shows it there.
        MainActivity unmeasured = Robolectric.buildActivity(MainActivity.class).create().start().get();
        settle();
        View header = ((NavigationView) unmeasured.findViewById(R.id.navView)).getHeaderView(0);
        assertEquals("Moonlight", ((TextView) header.findViewById(R.id.textNavTitle)).getText().toString());
    }

    @Test
    public void menuAddsToANewPlaylistAndGoesToAlbum() {
        MainActivity main = playing();
        click(main, R.id.btnMenu);
        // performIdentifierAction runs the menu item's handler directly, with no popup touch
        // needed.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_add_to_playlist, 0);
        // The first choice in the playlist picker opens the name prompt that is filled in next.
        pickFirstItem();
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        name.getInputEditText().setText("Mix");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        // With the built-in entry left out, the new "Mix" is the only playlist, at index 0.
        long mix = ListHelper.getInstance().getPlayList(main, true).get(0).getPlaylistId();
        assertEquals("Daylight", ListHelper.getInstance().getSongInPlaylist(main, mix).get(0).getTitle());

        click(main, R.id.btnMenu);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_go_to_album, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumDetailActivity.class.getName(), next.getComponent().getClassName());
        // Daylight belongs to album 1, so that id is passed to the album screen.
        assertEquals(1L, next.getLongExtra(Constant.ALBUM_ID_KEY, -1));
    }

    @Test
    public void viewIntentPlaysTheFile() {
        // A file uri for Starlight, in the "more" subfolder.
        Uri file = Uri.fromFile(new File(musicFolder, "more/starlight.mp3"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, file)).setup().get();
        settle();
        // One second of clock time lets delayed work run before the song is loaded and playing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals("Starlight", p.loadSongObject(main).getTitle());
        assertEquals(STATE_PLAYING, p.loadState(main));
        assertEquals("Starlight", text(main, R.id.textTitleFull));

        // Opened through its MediaStore content uri.
        Uri content = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 4);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, content)).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals("Sunrise", p.loadSongObject(main).getTitle());
    }
}
