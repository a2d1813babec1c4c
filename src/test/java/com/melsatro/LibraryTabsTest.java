/*
 * Drives the library tabs, detail screens and tag editors of MainActivity over the copied samples.
 * Checks go against the rows as laid out, the stored queue and current song, the stored playlists,
 * the files on disk and the tags written into them. Loads and tag writes finish on other threads,
 * so every read of a list, toast or count goes through eventually, which settles the main looper
 * between tries until the value matches. UI steps go through the helpers at the end: a row's popup
 * menu, the latest dialog's input, and building the activity that a tap started. Some tests also
 * compare live pool threads against a snapshot to see that the loads shut their executors down.
 */
package com.melsatro;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.melsatro.activity.AlbumDetailActivity;
import com.melsatro.activity.AlbumTagEditorActivity;
import com.melsatro.activity.MainActivity;
import com.melsatro.activity.PlaylistDetailActivity;
import com.melsatro.activity.SongTagEditorActivity;
import com.melsatro.fragment.AlbumFragment;
import com.melsatro.fragment.ArtistFragment;
import com.melsatro.fragment.TabFragment;
import com.melsatro.fragment.TrackFragment;
import com.melsatro.helper.ListHelper;
import com.melsatro.host.MediaStoreProvider;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.preferences.TabPreferences;
import com.melsatro.utils.PlaylistUtils;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library tabs and the tag editors, from MainActivity over the samples.
 * Tab positions: tracks 0, albums 1, artists 2, (genres 3 when opened,) playlists, folders.
 */
public class LibraryTabsTest extends AppTestBase {

    @Test
    public void tracksTabPlaysTappedSongAndShufflesAll() throws Exception {
        MainActivity a = startMain();
        // The tracks tab lists the four samples by title.
        RecyclerView list = list(a, 0);
        rows("Daylight,Moonlight,Starlight,Sunrise,", list);
        // Child 2 is Starlight in that order. Tapping it plays it and stores it as the current
        // song.
        list.getChildAt(2).performClick();
        settle();
        assertEquals("Starlight", Preferences.getInstance().loadSongObject(a).getTitle());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller(a).getPlaybackState().getState());

        // On the tracks tab, the floating button shuffles all songs: shuffle is stored as on and
        // the queue holds all four.
        a.findViewById(R.id.fab).performClick();
        settle();
        assertTrue(Preferences.getInstance().loadShuffle(a));
        assertEquals(4, Preferences.getInstance().loadQueue(a).size());
    }

    @Test
    public void tracksSearchNarrowsAndSortReverses() throws Exception {
        MainActivity a = startMain();
        RecyclerView list = list(a, 0);
        // The search view is in TabFragment's own toolbar, not in the activity's, so it is reached
        // through the fragment's view.
        Toolbar toolbar = (Toolbar) a.getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName()).getView().findViewById(R.id.toolbar);
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        search.setQuery("light", false);
        rows("Daylight,Moonlight,Starlight,", list);
        // Each query filters the whole list again.
        search.setQuery("moon", false);
        rows("Moonlight,", list);
        // An empty query brings back the full list.
        search.setQuery("", false);
        rows("Daylight,Moonlight,Starlight,Sunrise,", list);

        // Descending order by the first sort field reverses the four rows.
        sortDescending(a);
        rows("Sunrise,Starlight,Moonlight,Daylight,", list);
    }

    @Test
    public void songMenuQueuesAndDeletes() throws Exception {
        MainActivity a = startMain();
        RecyclerView list = list(a, 0);
        // Tapping Daylight queues all four songs in title order and plays from Daylight.
        row(list, 0).performClick();
        settle();
        menu(list.getChildAt(3), R.id.menu_play_next);
        menu(list.getChildAt(1), R.id.menu_add_to_queue);
        // Play next on Sunrise (child 3) inserts it right after the playing Daylight, and add to
        // queue on Moonlight (child 1) appends it at the end. That is why Sunrise and Moonlight
        // each appear twice.
        assertEquals("Daylight,Sunrise,Moonlight,Starlight,Sunrise,Moonlight,", queue());

        // Deleted from a filtered list, it stays gone when the filter is cleared.
        TrackFragment tracks = (TrackFragment) tab(a, 0);
        // The query is given straight to the fragment's listener, which leaves only Starlight, at
        // row 0.
        tracks.onQueryTextChange("star");
        menu(row(list, 0), R.id.menu_delete);
        // No text is typed, so this only confirms the delete prompt.
        input(null);
        tracks.onQueryTextChange("");
        rows("Daylight,Moonlight,Sunrise,", list);
        // Starlight lives in the more subfolder, and the delete removes the file from disk as well
        // as from the queue.
        assertFalse(new File(musicFolder, "more/starlight.mp3").exists());
        assertFalse(queue().contains("Starlight"));
        // The other tabs reload: the folder that held only that song is gone.
        rows("music,", list(a, 4));
    }

    @Test
    public void eachTabOpensItsScreenWithItsSongs() throws Exception {
        // A snapshot of the threads alive before the activity starts, so that poolThreads reports
        // only the threads this test began.
        final Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // With genres open, playlists move to position 4 and folders to position 5.
        TabPreferences.getInstance().setGenreOpen(RuntimeEnvironment.getApplication(), true);
        MainActivity a = startMain();
        rows("Morning,Night,", list(a, 1));
        rows("Alpha Band,Beta Trio,", list(a, 2));
        rows("Jazz,Rock,", list(a, 3));
        rows("Recently added,", list(a, 4));
        rows("more,music,", list(a, 5));

        // open taps the row, builds the screen it starts and checks its songs. The returned intent
        // carries the keys that the row passed.
        Intent intent = open(a, 1, 0, "Daylight,Sunrise,");
        assertEquals(1L, intent.getLongExtra(Constant.ALBUM_ID_KEY, 0));
        assertEquals("Morning", intent.getStringExtra(Constant.ALBUM_NAME_KEY));
        intent = open(a, 2, 1, "Moonlight,Starlight,");
        assertEquals("Beta Trio", intent.getStringExtra(Constant.ARTIST_NAME_KEY));
        intent = open(a, 3, 1, "Daylight,Sunrise,");
        assertEquals("Rock", intent.getStringExtra(Constant.GENRES_NAME_KEY));
        // Null songs means Recently added, which is checked by its count of four.
        intent = open(a, 4, 0, null);
        assertEquals(Constant.RECENTLY_ADDED_PLAYLIST_ID, intent.getLongExtra(Constant.PLAYLIST_ID_KEY, 0));
        intent = open(a, 5, 0, "Starlight,");
        // The root folder path is the copied music folder with a trailing separator.
        assertEquals(musicFolder.getPath() + File.separator, intent.getStringExtra(Constant.ROOT_FOLDER_PATH_KEY));
        assertEquals("more", intent.getStringExtra(Constant.ROOT_FOLDER_NAME_KEY));
        // Passes once no new pool-named thread is alive, meaning every executor the loads used has
        // ended.
        eventually("", () -> poolThreads(before));
    }

    @Test
    public void listMenusSendTheirSongsToTheQueue() throws Exception {
        MainActivity a = startMain();
        // Genres are closed here, so position 3 is playlists, and its row 0, Recently added, plays
        // all four songs.
        menu(row(list(a, 3), 0), R.id.menu_play);
        assertEquals(4, Preferences.getInstance().loadQueue(a).size());
        // Artists row 0 is Alpha Band. Play replaces the queue with its two songs.
        menu(row(list(a, 2), 0), R.id.menu_play);
        assertEquals("Daylight,Sunrise,", queue());
        // Folders row 0 is more. Add to queue appends its one song, Starlight.
        menu(row(list(a, 4), 0), R.id.menu_add_to_queue);
        assertEquals("Daylight,Sunrise,Starlight,", queue());
    }

    @Test
    public void playlistAddedRenamedAndDeleted() throws Exception {
        MainActivity a = startMain();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(3).select();
        // With the playlists tab selected, the floating button asks for a new playlist's name.
        a.findViewById(R.id.fab).performClick();
        input("Mix");
        RecyclerView list = list(a, 3);
        rows("Recently added,Mix,", list);
        // Recently added can be neither renamed nor deleted.
        list.getChildAt(0).findViewById(R.id.imgMenu).performClick();
        // The popup for the built-in list has no rename item.
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_rename));

        menu(list.getChildAt(1), R.id.menu_rename);
        input("Road");
        rows("Recently added,Road,", list);
        menu(list.getChildAt(1), R.id.menu_delete);
        input(null);
        rows("Recently added,", list);
        // The stored playlists read back empty, even though the tab still shows Recently added.
        assertEquals(0, ListHelper.getInstance().getPlayList(a, true).size());

        // An album's menu puts its songs in a playlist it creates.
        menu(row(list(a, 1), 0), R.id.menu_add_to_playlist);
        // The first choice in the playlist list dialog asks for a new name, which input then
        // gives.
        pickFirstItem();
        input("Morning mix");
        long mix = ListHelper.getInstance().getPlayList(a, true).get(0).getPlaylistId();
        // Morning's two songs are both in the new playlist.
        assertEquals(2, ListHelper.getInstance().getSongInPlaylist(a, mix).size());
    }

    @Test
    public void artistRenamedInTheFilesTagsAndDeleted() throws Exception {
        MainActivity a = startMain();
        RecyclerView list = list(a, 2);
        // Artists row 0 is Alpha Band. Editing it rewrites the artist tag in both its files.
        menu(row(list, 0), R.id.menu_edit_artist);
        input("New");
        // The tags are written in the background, and the work ends with a count toast, so the
        // test waits for that toast.
        eventually("2 songs updated", ShadowToast::getTextOfLatestToast);
        assertEquals("New", tag("sunrise.mp3", FieldKey.ARTIST));
        assertEquals("New", tag("daylight.mp3", FieldKey.ARTIST));
        // Files of the other artist keep their tag.
        assertEquals("Beta Trio", tag("moonlight.mp3", FieldKey.ARTIST));
        rows("Beta Trio,New,", list);

        // Deleted from a filtered list, the artist and its files stay gone.
        ArtistFragment artists = (ArtistFragment) tab(a, 2);
        // The filter leaves only Beta Trio at row 0.
        artists.onQueryTextChange("beta");
        menu(row(list, 0), R.id.menu_delete);
        input(null);
        artists.onQueryTextChange("");
        rows("New,", list);
        // Deleting the artist also removes its file from disk.
        assertFalse(new File(musicFolder, "moonlight.mp3").exists());
    }

    @Test
    public void changesMadeWhileFilteredHoldOnceTheFilterIsCleared() throws Exception {
        // The playlist is made before the activity starts and holds song ids 4, 1 and 2 in that
        // order, which the detail screen lists as Sunrise, Daylight and Moonlight.
        long id = PlaylistUtils.addNewPlaylist(RuntimeEnvironment.getApplication(), "Road");
        for (long song : new long[]{4, 1, 2}) {
            PlaylistUtils.addSongToPlaylist(RuntimeEnvironment.getApplication(), song, id);
        }
        MainActivity a = startMain();

        // A drag in the filtered playlist moves the two songs' places in the whole playlist.
        row(list(a, 3), 1).performClick();
        // Row 1 of the playlists tab is Road, after Recently added.
        PlaylistDetailActivity playlist = (PlaylistDetailActivity) next(a);
        RecyclerView list = (RecyclerView) playlist.findViewById(R.id.songList);
        rows("Sunrise,Daylight,Moonlight,", list);
        // The filter leaves Daylight and Moonlight at filtered positions 0 and 1, while in the
        // whole playlist they sit at 1 and 2.
        playlist.onQueryTextChange("light");
        DraggableItemAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), DraggableItemAdapter.class);
        // Moving filtered item 1 to 0 puts Moonlight before Daylight. Mapped back, whole positions
        // 1 and 2 swap, giving Sunrise, Moonlight, Daylight both on screen and in storage.
        adapter.onMoveItem(1, 0);
        adapter.onItemDragFinished(1, 0, true);
        playlist.onQueryTextChange("");
        rows("Sunrise,Moonlight,Daylight,", list);
        assertEquals("Sunrise", ListHelper.getInstance().getSongInPlaylist(a, id).get(0).getTitle());
        assertEquals("Moonlight", ListHelper.getInstance().getSongInPlaylist(a, id).get(1).getTitle());

        // A song removed from the filtered playlist.
        playlist.onQueryTextChange("moon");
        // Removing asks for no confirmation, which leaves two entries in storage once the filter
        // is cleared.
        menu(row(list, 0), R.id.menu_remove_from_playlist);
        playlist.onQueryTextChange("");
        rows("Sunrise,Daylight,", list);
        assertEquals(2, ListHelper.getInstance().getSongInPlaylist(a, id).size());

        // A song deleted on a detail screen while filtered.
        row(list(a, 1), 0).performClick();
        // Albums row 0 is Morning, with Daylight and Sunrise. The filter "day" leaves Daylight at
        // row 0.
        AlbumDetailActivity album = (AlbumDetailActivity) next(a);
        list = (RecyclerView) album.findViewById(R.id.songList);
        album.onQueryTextChange("day");
        menu(row(list, 0), R.id.menu_delete);
        input(null);
        album.onQueryTextChange("");
        rows("Sunrise,", list);

        // An album deleted on the Albums tab while filtered.
        AlbumFragment albums = (AlbumFragment) tab(a, 1);
        // The filter leaves only Night, so the delete removes that album.
        albums.onQueryTextChange("night");
        menu(row(list(a, 1), 0), R.id.menu_delete);
        input(null);
        albums.onQueryTextChange("");
        rows("Morning,", list(a, 1));
    }

    @Test
    public void albumTagEditorWritesCoverAndNameToEachFile() throws Exception {
        // One of the album's files has no tag.
        AudioFileIO.delete(AudioFileIO.read(new File(musicFolder, "sunrise.mp3")));
        // A 4 by 4 PNG written into the music folder serves as the new cover.
        File cover = new File(musicFolder, "cover.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", cover);
        MainActivity a = startMain();
        // Read before the edit, so the comparison below can show that the save changed it.
        long artTime = Preferences.getInstance().loadTimeModified(a);
        menu(row(list(a, 1), 0), R.id.menu_edit_tags);
        AlbumTagEditorActivity editor = (AlbumTagEditorActivity) next(a);
        // Tapping the cover opens a source choice. The first choice starts a picker, whose result
        // is fed back with a content Uri that MediaStoreProvider makes for the PNG.
        editor.coverClick(null);
        pickFirstItem();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(MediaStoreProvider.addImage(cover)));
        editor.saveClick(null);
        eventually("2 songs updated", ShadowToast::getTextOfLatestToast);
        // sunrise.mp3 had no tag before, yet it now holds artwork, so the save also covers a file
        // whose tag is missing.
        assertNotNull(AudioFileIO.read(new File(musicFolder, "sunrise.mp3")).getTag().getFirstArtwork());
        // Art cached under the old signature is not shown again.
        assertNotEquals(artTime, Preferences.getInstance().loadTimeModified(a));

        // A change of letter case alone is written too.
        ShadowToast.reset();
        // A new editor built from the same intent, so that the album field is reloaded after the
        // first save.
        editor = Robolectric.buildActivity(AlbumTagEditorActivity.class, editor.getIntent()).setup().get();
        ((EditText) editor.findViewById(R.id.editTextAlbum)).setText("MORNING");
        editor.saveClick(null);
        eventually("2 songs updated", ShadowToast::getTextOfLatestToast);
        assertEquals("MORNING", tag("sunrise.mp3", FieldKey.ALBUM));
        assertEquals("MORNING", tag("daylight.mp3", FieldKey.ALBUM));
    }

    @Test
    public void detailScreenSortsAndItsLoadsLeaveNoThreadBehind() throws Exception {
        final Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        MainActivity a = startMain();
        row(list(a, 1), 0).performClick();
        AlbumDetailActivity album = (AlbumDetailActivity) next(a);
        RecyclerView list = (RecyclerView) album.findViewById(R.id.songList);
        rows("Daylight,Sunrise,", list);
        // Descending order reverses the album's two rows.
        sortDescending(album);
        rows("Sunrise,Daylight,", list);
        eventually("", () -> poolThreads(before));
    }

    @Test
    public void songTagEditorRetitlesTheFile() throws Exception {
        MainActivity a = startMain();
        // Row 3 of the tracks tab is Sunrise.
        menu(row(list(a, 0), 3), R.id.menu_edit_tags);
        SongTagEditorActivity editor = (SongTagEditorActivity) next(a);
        // A change of letter case alone is written.
        ((EditText) editor.findViewById(R.id.editTextTitle)).setText("SUNRISE");
        editor.saveClick(null);
        eventually("1 song updated", ShadowToast::getTextOfLatestToast);
        assertEquals("SUNRISE", tag("sunrise.mp3", FieldKey.TITLE));
        // The genre survives a save that only changes the title.
        assertEquals("Rock", tag("sunrise.mp3", FieldKey.GENRE));
    }

    /**
     * The names of the pool threads alive now that were not before.
     */
    private static String poolThreads(Set<Thread> before) {
        // Executors' default thread factory names its threads pool-N-thread-M, so this prefix
        // picks out executor threads. Threads in the before set are skipped, so an empty result
        // means none of this test's executor threads is alive.
        StringBuilder names = new StringBuilder();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                names.append(thread.getName()).append(',');
            }
        }
        return names.toString();
    }

    private static RecyclerView list(MainActivity a, int position) {
        // The tab fragment's root view is the RecyclerView itself.
        return (RecyclerView) tab(a, position).getView();
    }

    /**
     * Settles (at most 50 times) until the value is as expected: background loads take their time.
     */
    private static void eventually(String expected, Callable<String> actual) throws Exception {
        String value = actual.call();
        // Up to 50 settles of about 600 ms each, so a value not reached within about 30 seconds
        // fails, and the assertion shows the last value read.
        for (int i = 0; i < 50 && !expected.equals(value); i++) {
            settle();
            value = actual.call();
        }
        assertEquals(expected, value);
    }

    /**
     * Checks the list's rows by their titles, each followed by a comma.
     */
    private static void rows(String titles, final RecyclerView list) throws Exception {
        eventually(titles, () -> shown(list));
    }

    private static View row(final RecyclerView list, final int position) throws Exception {
        // Waits until the list shows some titles and has a child at the position, then returns
        // that child from the last layout.
        eventually("true", () -> String.valueOf(shown(list).length() > 0 && list.getChildCount() > position));
        return list.getChildAt(position);
    }

    /**
     * Lays the list out in full and returns its rows' titles.
     */
    private static String shown(RecyclerView list) {
        // Measuring at 1080 by 4000 px gives room to lay out every sample row, so rows the view
        // would not fit at its own size still get child views to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i).findViewById(R.id.textTitle)).getText()).append(',');
        }
        return titles.toString();
    }

    /**
     * Sorts the screen's list by the first choice of its sort dialog, descending.
     */
    private static void sortDescending(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Chooses the first sort field. Negative then applies it in descending order, as the
        // reversed rows in the tests show.
        dialog.setSelectedIndex(0);
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
    }

    private static void menu(View row, int id) {
        // Opens the popup through the row's menu icon, performs the item on the latest popup's
        // menu, then settles for the work the item starts.
        row.findViewById(R.id.imgMenu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /**
     * Types the text (if any) into the latest dialog and presses its positive button.
     */
    private static void input(String text) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Null leaves a confirmation dialog untouched, so the same call also answers delete
        // prompts.
        if (text != null) {
            dialog.getInputEditText().setText(text);
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
    }

    private static String queue() {
        StringBuilder titles = new StringBuilder();
        // The stored queue's titles, each followed by a comma, in the same format that rows
        // compares.
        for (Song song : Preferences.getInstance().loadQueue(RuntimeEnvironment.getApplication())) {
            titles.append(song.getTitle()).append(',');
        }
        return titles.toString();
    }

    @SuppressWarnings("unchecked")
    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Builds whichever activity the last tap started, taking its class name from the popped
        // intent, and runs it through setup with that intent.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /**
     * Taps the tab's row and checks the screen it opens lists those songs (null: any four).
     */
    private static Intent open(MainActivity a, int position, int row, String songs) throws Exception {
        // The row is awaited first, so the tap only happens once the tab has finished loading.
        row(list(a, position), row).performClick();
        Activity detail = next(a);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.songList);
        if (songs == null) {
            // Recently added: newest first, so the order depends on the scan's clock.
            eventually("4", () -> String.valueOf(list.getAdapter().getItemCount()));
        } else {
            rows(songs, list);
        }
        return detail.getIntent();
    }

    private String tag(String file, FieldKey key) throws Exception {
        // Reads the file again each time, so the value is the one written to disk, not one held by
        // an editor.
        return AudioFileIO.read(new File(musicFolder, file)).getTag().getFirst(key);
    }
}
