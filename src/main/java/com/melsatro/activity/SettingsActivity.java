/*
 * Reads each library tab's stored position and visibility through TabPreferences, with one getter
 * or setter per tab id, and renders one row per tab into a plain LinearLayout. onCreate must call
 * loadTabOrder before showTabs, since showTabs draws whatever tabOrder holds. tabOrder is the only
 * in-memory state. Moves change it and then write all six positions back, while check box changes
 * go straight to preferences without touching it. Both kinds of change set the same global flag.
 */
package com.melsatro.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.melsatro.Constant;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.abstract_class.BaseActivity;
import com.melsatro.preferences.TabPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the six library tabs in their stored order. A check box shows or hides a tab, and the up
 * and down buttons swap it with its neighbour, after which the whole order is stored again as
 * positions 0 to 5. Any change makes MainActivity recreate its tabs on resume.
 */
public class SettingsActivity extends BaseActivity {
    /**
     * Tab ids as TabFragment numbers them, Constant.TRACK_ID to FOLDER_ID (0 to 5). This holds
     * them in the order shown.
     */
    private ArrayList<Integer> tabOrder = new ArrayList<>();
    /**
     * Holds the rows; showTabs empties and refills it, so it has exactly one row per entry of
     * tabOrder.
     */
    private LinearLayout tabListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.drawer_settings);

        tabListView = (LinearLayout) findViewById(R.id.tabList);

        // loadTabOrder appends to tabOrder without clearing it, so it runs once, here, on the
        // empty list created with the activity.
        loadTabOrder();
        showTabs();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sorts the tab ids by their stored index, the same way TabFragment orders its tabs.
     */
    private void loadTabOrder() {
        // Indexed by tab id, so the comparator below can look up a tab's stored position in one
        // step.
        final int[] storedIndex = new int[6];
        for (int tabId = 0; tabId < 6; tabId++) {
            storedIndex[tabId] = loadTabIndex(tabId);
            tabOrder.add(tabId);
        }

        // Collections.sort is stable, so tabs with equal stored indices keep their id order. For
        // example, stored indices {2, 0, 1, 3, 4, 5} for ids 0 to 5 give the order [1, 2, 0, 3, 4,
        // 5].
        Collections.sort(tabOrder, new Comparator<Integer>() {
            @Override
            public int compare(Integer tabId, Integer tabId2) {
                return storedIndex[tabId] - storedIndex[tabId2];
            }
        });
    }

    //m - One row per tab, rebuilt after every move:
    private void showTabs() {
        // Old rows go first, or each rebuild would add a second set of rows.
        tabListView.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();

        for (int i = 0; i < tabOrder.size(); i++) {
            // The listeners below capture this value. It is valid only until the next move, which
            // is why moveTab rebuilds every row instead of updating them.
            final int position = i;
            final int tabId = tabOrder.get(i);
            View row = inflater.inflate(R.layout.item_setting_tab, tabListView, false);

            CheckBox checkTab = (CheckBox) row.findViewById(R.id.checkTab);
            checkTab.setText(getTabName(tabId));
            // Checked before the listener is set, so showing the row changes nothing.
            checkTab.setChecked(isTabOpen(tabId));
            checkTab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the visibility is stored; tabOrder is not touched, so a hidden tab
                    // keeps its position.
                    setTabOpen(tabId, isChecked);
                    GlobalVariable.isChangeTabOnSetting = true;
                }
            });

            ImageButton btnUp = (ImageButton) row.findViewById(R.id.btnUp);
            ImageButton btnDown = (ImageButton) row.findViewById(R.id.btnDown);
            // The first row cannot go up and the last cannot go down.
            btnUp.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            // INVISIBLE rather than GONE, so the buttons keep their space in the row.
            btnDown.setVisibility(position == tabOrder.size() - 1 ? View.INVISIBLE : View.VISIBLE);

            btnUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first row never gets here, because its up button is hidden, so position
                    // - 1 is at least 0.
                    moveTab(position, position - 1);
                }
            });
            btnDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Likewise, position + 1 stays below tabOrder.size(), because the last row's
                    // down button is hidden.
                    moveTab(position, position + 1);
                }
            });

            tabListView.addView(row);
        }
    }

    /**
     * Swaps two neighbouring tabs and stores every tab's position, so the six indices stay 0 to 5
     * without gaps or repeats.
     */
    private void moveTab(int from, int to) {
        // Example: for the order [0, 1, 2, 3, 4, 5], moveTab(2, 1) gives [0, 2, 1, 3, 4, 5]. The
        // loop then stores index 1 for tab 2 and index 2 for tab 1, and rewrites the other four
        // with their unchanged positions.
        Collections.swap(tabOrder, from, to);
        for (int i = 0; i < tabOrder.size(); i++) {
            setTabIndex(tabOrder.get(i), i);
        }
        GlobalVariable.isChangeTabOnSetting = true;

        // Rebuilds all rows so that each captured position and each button's visibility match the
        // new order.
        showTabs();
    }

    /**
     * Returns a string resource id. Any id other than the first five cases, FOLDER_ID included,
     * falls to the folders name.
     */
    private int getTabName(int tabId) {
        switch (tabId) {
            case Constant.TRACK_ID:
                return R.string.tracks;
            case Constant.ALBUM_ID:
                return R.string.albums;
            case Constant.ARTIST_ID:
                return R.string.artists;
            case Constant.GENRE_ID:
                return R.string.genres;
            case Constant.PLAYLIST_ID:
                return R.string.playlists;
            default:
                return R.string.folders;
        }
    }

    /**
     * Uses the same mapping from id to preference as getTabName, with folders as the default.
     * setTabOpen, loadTabIndex and setTabIndex below follow the same mapping.
     */
    private boolean isTabOpen(int tabId) {
        TabPreferences tabPreferences = TabPreferences.getInstance();
        switch (tabId) {
            case Constant.TRACK_ID:
                return tabPreferences.isTrackOpen(this);
            case Constant.ALBUM_ID:
                return tabPreferences.isAlbumOpen(this);
            case Constant.ARTIST_ID:
                return tabPreferences.isArtistOpen(this);
            case Constant.GENRE_ID:
                return tabPreferences.isGenreOpen(this);
            case Constant.PLAYLIST_ID:
                return tabPreferences.isPlaylistOpen(this);
            default:
                return tabPreferences.isFolderOpen(this);
        }
    }

    private void setTabOpen(int tabId, boolean open) {
        TabPreferences tabPreferences = TabPreferences.getInstance();
        switch (tabId) {
            case Constant.TRACK_ID:
                tabPreferences.setTrackOpen(this, open);
                break;
            case Constant.ALBUM_ID:
                tabPreferences.setAlbumOpen(this, open);
                break;
            case Constant.ARTIST_ID:
                tabPreferences.setArtistOpen(this, open);
                break;
            case Constant.GENRE_ID:
                tabPreferences.setGenreOpen(this, open);
                break;
            case Constant.PLAYLIST_ID:
                tabPreferences.setPlaylistOpen(this, open);
                break;
            default:
                tabPreferences.setFolderOpen(this, open);
                break;
        }
    }

    private int loadTabIndex(int tabId) {
        TabPreferences tabPreferences = TabPreferences.getInstance();
        switch (tabId) {
            case Constant.TRACK_ID:
                return tabPreferences.loadTrackIndex(this);
            case Constant.ALBUM_ID:
                return tabPreferences.loadAlbumIndex(this);
            case Constant.ARTIST_ID:
                return tabPreferences.loadArtistIndex(this);
            case Constant.GENRE_ID:
                return tabPreferences.loadGenreIndex(this);
            case Constant.PLAYLIST_ID:
                return tabPreferences.loadPlaylistIndex(this);
            default:
                return tabPreferences.loadFolderIndex(this);
        }
    }

    /**
     * Only moveTab calls this, once per tab, so all six indices are rewritten together.
     */
    private void setTabIndex(int tabId, int index) {
        TabPreferences tabPreferences = TabPreferences.getInstance();
        switch (tabId) {
            case Constant.TRACK_ID:
                tabPreferences.setTrackIndex(this, index);
                break;
            case Constant.ALBUM_ID:
                tabPreferences.setAlbumIndex(this, index);
                break;
            case Constant.ARTIST_ID:
                tabPreferences.setArtistIndex(this, index);
                break;
            case Constant.GENRE_ID:
                tabPreferences.setGenreIndex(this, index);
                break;
            case Constant.PLAYLIST_ID:
                tabPreferences.setPlaylistIndex(this, index);
                break;
            default:
                tabPreferences.setFolderIndex(this, index);
                break;
        }
    }
}
