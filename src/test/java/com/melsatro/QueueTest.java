/*
 * Checks the queue screen and the playlist detail screen against stored state. With shuffle on,
 * the queue list shows the stored play order, and a drag, a row tap and a remove button each reach
 * the service and update the stored queue and index. The playlist test drags and removes rows,
 * then reads the order back from MediaStore through ListHelper. drop() calls the draggable adapter
 * as the drag wrapper would, so no touch gestures are simulated.
 */
package com.melsatro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.melsatro.activity.MainActivity;
import com.melsatro.activity.PlaylistDetailActivity;
import com.melsatro.activity.QueueActivity;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.PlaylistUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils.findWrappedAdapter;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class QueueTest extends AppTestBase {

    @Test
    public void queueShowsPlayOrderAndTapMoveRemoveReachService() {
        MainActivity main = startMain();
        Preferences p = Preferences.getInstance();
        // Shuffle is on before index 3 is selected, so Sunrise goes first in the stored queue.
        p.storeShuffle(main, true);
        p.storeCurrentList(main, ListHelper.getInstance().getSongList(main));
        Bundle b = new Bundle();
        b.putBoolean(Constant.LIST_CHANGE_KEY, true);
        b.putInt(Constant.SONG_INDEX_KEY, 3);
        controller(main).sendCommand(Constant.COMMAND_SONG_SELECTED, b, null);
        settle();

        main.findViewById(R.id.btnPlaylist).performClick();
        // The queue screen is built from the intent the playlist button started.
        QueueActivity queue = Robolectric.buildActivity(QueueActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        RecyclerView list = (RecyclerView) queue.findViewById(R.id.queueList);
        ArrayList<Song> q = p.loadQueue(main);
        assertEquals("Sunrise", q.get(0).getTitle());
        assertEquals(titles(q), rows(list));

        // The playing song moves with its row
        drop(list, 0, 2);
        // The expected queue mirrors the drag: the row at 0 is taken out and put in at 2.
        q.add(2, q.remove(0));
        assertEquals(titles(q), titles(p.loadQueue(main)));
        // The playing song was at 0 and moved with its row to 2.
        assertEquals(2, p.loadSongIndex(main));
        assertEquals(titles(q), rows(list));

        // Tapping row 3 plays that position; the queue order stays the same.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        settle();
        assertEquals(3, p.loadSongIndex(main));
        assertEquals(titles(q), titles(p.loadQueue(main)));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgRemove).performClick();
        settle();
        // Removing row 0 drops that entry from both the stored queue and the list.
        q.remove(0);
        assertEquals(titles(q), titles(p.loadQueue(main)));
        assertEquals(titles(q), rows(list));
    }

    @Test
    public void playlistDragAndRemoveKeepOrderInMediaStore() {
        Context c = startMain();
        long id = PlaylistUtils.addNewPlaylist(c, "Road");
        // Songs 1 to 3 are added in id order: Daylight, Moonlight, Starlight.
        for (long song = 1; song <= 3; song++) {
            PlaylistUtils.addSongToPlaylist(c, song, id);
        }
        Intent intent = new Intent(c, PlaylistDetailActivity.class)
                .putExtra(Constant.PLAYLIST_ID_KEY, id).putExtra(Constant.PLAYLIST_NAME_KEY, "Road");
        PlaylistDetailActivity activity = Robolectric.buildActivity(PlaylistDetailActivity.class, intent).setup().get();
        settle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.songList);
        assertEquals("[Daylight, Moonlight, Starlight]", rows(list));

        // Dragging Daylight from 0 to 2 must be written back to the MediaStore playlist, not only
        // to the rows.
        drop(list, 0, 2);
        assertEquals("[Moonlight, Starlight, Daylight]", titles(ListHelper.getInstance().getSongInPlaylist(c, id)));

        // After the drag, row 1 is Starlight, so that is the song removed.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgMenu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_remove_from_playlist, 0);
        settle();
        assertEquals("[Moonlight, Daylight]", titles(ListHelper.getInstance().getSongInPlaylist(c, id)));
        assertEquals("[Moonlight, Daylight]", rows(list));
    }

    /**
     * What advrecyclerview's wrapper calls on the adapter when a row dragged from one position is dropped on another.
     */
    private static void drop(RecyclerView list, int from, int to) {
        // Unwraps the drag library's adapter to reach the app's own draggable adapter.
        DraggableItemAdapter adapter = findWrappedAdapter(list.getAdapter(), DraggableItemAdapter.class);
        adapter.onMoveItem(from, to);
        // The move is applied first, then the drag is finished with true to confirm the drop, the
        // order the wrapper uses.
        adapter.onItemDragFinished(from, to, true);
        settle();
    }

    /**
     * Formats like List.toString, e.g. "[Daylight, Moonlight]", with spaces, unlike LibraryTest's
     * comma-only titles.
     */
    private static String titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles.toString();
    }

    /**
     * Reads each bound row's textTitle in adapter order, so the comparison covers what is on
     * screen.
     */
    private static String rows(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            titles.add(((TextView) row.findViewById(R.id.textTitle)).getText().toString());
        }
        return titles.toString();
    }
}
