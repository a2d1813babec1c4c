/*
 * Starts MainActivity and checks that a media controller exists, that the first tab reads Tracks
 * with four rows, and that rebuilding the library fragment's view keeps five tabs rather than
 * adding them twice.
 */
package com.melsatro;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;

import com.melsatro.activity.MainActivity;
import com.melsatro.fragment.TabFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsWithServiceConnectedAndTracksListed() {
        MainActivity activity = startMain();

        assertNotNull(controller(activity));
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals("Tracks", tabs.getTabAt(0).getText().toString());
        RecyclerView tracks = (RecyclerView) tab(activity, 0).getView().findViewById(R.id.songList);
        assertEquals(4, tracks.getAdapter().getItemCount());

        // The library's view made again on the same fragment lists each tab once.
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment library = manager.findFragmentByTag(TabFragment.class.getSimpleName());
        // Detach then attach destroys and recreates the fragment's view on the same instance, and
        // commitNow runs each step at once, so the tab count is read after both.
        manager.beginTransaction().detach(library).commitNow();
        manager.beginTransaction().attach(library).commitNow();
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
    }
}
