/*
 * Builds a tabbed music-library screen from up to six list pages, each of which the user can show
 * or hide. It reads the open tabs and their saved order from TabPreferences, sorts them, and
 * serves them through a FragmentPagerAdapter in a ViewPager tied to a TabLayout. setTabItem runs
 * in onCreateView, before onActivityCreated builds the adapter, and it turns the six index fields
 * from saved sort keys into real page positions, or -1 for hidden tabs. The floating button,
 * update and updatePlaylist use those positions to find child pages by tag. On Android M and later
 * the fragment asks for storage access, and a grant refreshes the tabs.
 */
package com.melsatro.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.preferences.TabPreferences;
import com.melsatro.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TabFragment extends Fragment {

    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult; the short widens to int for the switch case.
     */
    private static final short REQUEST_READ_EXTERNAL_STORAGE = 14;
    /**
     * The same list object is handed to TabAdapter, so its order after sorting in setTabItem is
     * the page order the pager shows.
     */
    private ArrayList<TabItem> tabItems = new ArrayList<>();
    private FloatingActionButton fab;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Hold the saved sort keys from TabPreferences until setTabItem's last loop replaces them with
     * page positions; -1 marks a tab that is not open.
     */
    private int trackIndex, albumIndex, artistIndex, genreIndex, playlistIndex, folderIndex;

    public TabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up here because the listeners below and onActivityCreated use them
        // through the fields.
        View view = inflater.inflate(R.layout.fragment_tab, container, false);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);

        // Must run before onActivityCreated, which passes tabItems to the adapter and reads the
        // computed positions.
        setTabItem();

        // The button is only shown by the tab listener, and only for the track and playlist tabs.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getSelectedTabPosition is compared with the page positions from setTabItem, so
                // this works for any saved tab order.
                if (tabLayout.getSelectedTabPosition() == trackIndex) {
                    // The page is found by the tag built from the pager's id and its position, the
                    // same pair FragmentPagerAdapter uses to tag the fragments it adds.
                    @SuppressWarnings("ConstantConditions") TrackFragment trackFragment = (TrackFragment) getChildFragmentManager().findFragmentByTag(Utils.getFragmentTag(R.id.viewpager, trackIndex));
                    trackFragment.shuffleClick();
                } else if (tabLayout.getSelectedTabPosition() == playlistIndex) {
                    // On the playlist tab the button opens the new-playlist flow in that child
                    // page instead of shuffling.
                    @SuppressWarnings("ConstantConditions") PlaylistFragment playlistFragment = (PlaylistFragment) getChildFragmentManager().findFragmentByTag(Utils.getFragmentTag(R.id.viewpager, playlistIndex));
                    playlistFragment.addNewPlaylist();
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment's own toolbar becomes the activity's action bar, so this cast needs the
        // host to be an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The drawer belongs to the host activity's layout, not to this fragment's view.
        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawerLayout);
        // The toggle puts the drawer icon on the toolbar and opens or closes the drawer when it is
        // pressed; syncState sets the icon to match the drawer's current state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        TabAdapter tabAdapter = new TabAdapter(getChildFragmentManager(), tabItems);
        viewPager.setAdapter(tabAdapter);
        // Keeps every page alive once created, so the tag lookups in update and the button
        // listener can reach all pages. With 4 tabs the limit is 3. With 0 or 1 tab the value
        // falls below 1, and ViewPager replaces it with its default of 1.
        viewPager.setOffscreenPageLimit(tabItems.size() - 1);
        // Sets the button's icon and visibility for each newly selected tab; tabs other than track
        // and playlist hide it.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                if (position == trackIndex) {
                    // The null check skips drawable loading if the fragment is no longer attached
                    // when the callback fires.
                    if (getActivity() != null) {
                        fab.show();
                        fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_shuffle_black_24dp));
                    }
                } else if (position == playlistIndex) {
                    if (getActivity() != null) {
                        fab.show();
                        fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_add_white_48dp));
                    }
                } else {
                    fab.hide();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Up to three tabs fit side by side in fixed mode; four or more scroll.
        if (tabItems.size() <= 3) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        // Runs after setAdapter so the tabs are filled from the adapter, with titles taken from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // Runtime permission checks exist only from Android M; earlier versions grant storage
        // access at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                //noinspection ConstantConditions
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Handles the answer to the storage permission request made in onActivityCreated or from the
     * snackbar action below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE:
                // An empty result array means the request was interrupted, which is handled the
                // same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With storage now readable, all open tabs are refreshed.
                    update("");
                } else {
                    // The indefinite snackbar stays on screen until dismissed, and its action can
                    // ask again, which returns here with the new answer.
                    Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.allow_storage_warning), Snackbar.LENGTH_INDEFINITE)
                            .setAction(getString(R.string.grant), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Checks again before asking, in case access was granted by
                                    // other means while the snackbar was showing.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        //noinspection ConstantConditions
                                        if (getActivity() != null && getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                                != PackageManager.PERMISSION_GRANTED) {
                                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
                                        }
                                    }
                                }
                            }).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes every open page except the one named by exceptList, compared case-insensitively
     * with page class simple names. The joined names of the genres, playlist and folder classes
     * skip those three pages. Any other string refreshes all open pages. For example,
     * "TrackFragment" refreshes album, artist, genre, playlist and folder, each only if open.
     */
    public void update(String exceptList) {
        if (getActivity() != null) {
            // All six lookups happen before branching; a hidden tab's index is -1, and its result
            // is only used behind that tab's open check.
            @SuppressWarnings("ConstantConditions") TrackFragment trackFragment = (TrackFragment) getChildFragmentManager().findFragmentByTag(Utils.getFragmentTag(R.id.viewpager, trackIndex));
            @SuppressWarnings("ConstantConditions") AlbumFragment albumFragment = (AlbumFragment) getChildFragmentManager().findFragmentByTag(Utils.getFragmentTag(R.id.viewpager, albumIndex));
            @SuppressWarnings("ConstantConditions") ArtistFragment artistFragment = (ArtistFragment) getChildFragmentManager().findFragmentByTag(Utils.getFragmentTag(R.id.viewpager, artistIndex));
            @SuppressWarnings("ConstantConditions") GenresFragment genresFragment = (GenresFragment) getChildFragmentManager().findFragmentByTag(Utils.getFragmentTag(R.id.viewpager, genreIndex));
            @SuppressWarnings("ConstantConditions") PlaylistFragment playlistFragment = (PlaylistFragment) getChildFragmentManager().findFragmentByTag(Utils.getFragmentTag(R.id.viewpager, playlistIndex));
            @SuppressWarnings("ConstantConditions") FolderFragment folderFragment = (FolderFragment) getChildFragmentManager().findFragmentByTag(Utils.getFragmentTag(R.id.viewpager, folderIndex));

            // Matches one string made by joining three class names, so only album, artist and
            // track are refreshed here.
            if (exceptList.equalsIgnoreCase(GenresFragment.class.getSimpleName() + PlaylistFragment.class.getSimpleName() + FolderFragment.class.getSimpleName())) {
                if (TabPreferences.getInstance().isTrackOpen(getActivity())) {
                    trackFragment.update();
                }

                if (TabPreferences.getInstance().isAlbumOpen(getActivity())) {
                    albumFragment.update();
                }

                if (TabPreferences.getInstance().isArtistOpen(getActivity())) {
                    artistFragment.update();
                }
            } else if (exceptList.equalsIgnoreCase(TrackFragment.class.getSimpleName())) {
                if (TabPreferences.getInstance().isAlbumOpen(getActivity())) {
                    albumFragment.update();
                }

                if (TabPreferences.getInstance().isArtistOpen(getActivity())) {
                    artistFragment.update();
                }

                if (TabPreferences.getInstance().isGenreOpen(getActivity())) {
                    genresFragment.update();
                }

                if (TabPreferences.getInstance().isPlaylistOpen(getActivity())) {
                    playlistFragment.update();
                }

                if (TabPreferences.getInstance().isFolderOpen(getActivity())) {
                    folderFragment.update();
                }
            } else if (exceptList.equalsIgnoreCase(AlbumFragment.class.getSimpleName())) {
                if (TabPreferences.getInstance().isTrackOpen(getActivity())) {
                    trackFragment.update();
                }

                if (TabPreferences.getInstance().isArtistOpen(getActivity())) {
                    artistFragment.update();
                }

                if (TabPreferences.getInstance().isGenreOpen(getActivity())) {
                    genresFragment.update();
                }

                if (TabPreferences.getInstance().isPlaylistOpen(getActivity())) {
                    playlistFragment.update();
                }

                if (TabPreferences.getInstance().isFolderOpen(getActivity())) {
                    folderFragment.update();
                }
            } else if (exceptList.equalsIgnoreCase(ArtistFragment.class.getSimpleName())) {
                if (TabPreferences.getInstance().isTrackOpen(getActivity())) {
                    trackFragment.update();
                }

                if (TabPreferences.getInstance().isAlbumOpen(getActivity())) {
                    albumFragment.update();
                }

                if (TabPreferences.getInstance().isGenreOpen(getActivity())) {
                    genresFragment.update();
                }

                if (TabPreferences.getInstance().isPlaylistOpen(getActivity())) {
                    playlistFragment.update();
                }

                if (TabPreferences.getInstance().isFolderOpen(getActivity())) {
                    folderFragment.update();
                }
            } else if (exceptList.equalsIgnoreCase(GenresFragment.class.getSimpleName())) {
                if (TabPreferences.getInstance().isTrackOpen(getActivity())) {
                    trackFragment.update();
                }

                if (TabPreferences.getInstance().isAlbumOpen(getActivity())) {
                    albumFragment.update();
                }

                if (TabPreferences.getInstance().isArtistOpen(getActivity())) {
                    artistFragment.update();
                }

                if (TabPreferences.getInstance().isPlaylistOpen(getActivity())) {
                    playlistFragment.update();
                }

                if (TabPreferences.getInstance().isFolderOpen(getActivity())) {
                    folderFragment.update();
                }
            } else if (exceptList.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                if (TabPreferences.getInstance().isTrackOpen(getActivity())) {
                    trackFragment.update();
                }

                if (TabPreferences.getInstance().isAlbumOpen(getActivity())) {
                    albumFragment.update();
                }

                if (TabPreferences.getInstance().isArtistOpen(getActivity())) {
                    artistFragment.update();
                }

                if (TabPreferences.getInstance().isGenreOpen(getActivity())) {
                    genresFragment.update();
                }

                if (TabPreferences.getInstance().isFolderOpen(getActivity())) {
                    folderFragment.update();
                }
            } else if (exceptList.equalsIgnoreCase(FolderFragment.class.getSimpleName())) {
                if (TabPreferences.getInstance().isTrackOpen(getActivity())) {
                    trackFragment.update();
                }

                if (TabPreferences.getInstance().isAlbumOpen(getActivity())) {
                    albumFragment.update();
                }

                if (TabPreferences.getInstance().isArtistOpen(getActivity())) {
                    artistFragment.update();
                }

                if (TabPreferences.getInstance().isGenreOpen(getActivity())) {
                    genresFragment.update();
                }

                if (TabPreferences.getInstance().isPlaylistOpen(getActivity())) {
                    playlistFragment.update();
                }
            } else {
                // Also taken for names that match no page class, so unknown names refresh every
                // open page.
                if (TabPreferences.getInstance().isTrackOpen(getActivity())) {
                    trackFragment.update();
                }
                if (TabPreferences.getInstance().isAlbumOpen(getActivity())) {
                    albumFragment.update();
                }
                if (TabPreferences.getInstance().isArtistOpen(getActivity())) {
                    artistFragment.update();
                }
                if (TabPreferences.getInstance().isGenreOpen(getActivity())) {
                    genresFragment.update();
                }
                if (TabPreferences.getInstance().isPlaylistOpen(getActivity())) {
                    playlistFragment.update();
                }
                if (TabPreferences.getInstance().isFolderOpen(getActivity())) {
                    folderFragment.update();
                }
            }
        }
    }

    /**
     * Refreshes only the playlist page, and only if that tab is open, so playlistIndex is then a
     * real position.
     */
    public void updatePlaylist() {
        if (getActivity() != null && TabPreferences.getInstance().isPlaylistOpen(getActivity())) {
            @SuppressWarnings("ConstantConditions") PlaylistFragment playlistFragment = (PlaylistFragment) getChildFragmentManager().findFragmentByTag(Utils.getFragmentTag(R.id.viewpager, playlistIndex));
            playlistFragment.update();
        }
    }

    /**
     * Rebuilds tabItems from preferences and rewrites the six index fields. For example, saved
     * keys album 0, track 2 and playlist 5, with the rest closed, sort to album, track, playlist.
     * The fields then become albumIndex 0, trackIndex 1, playlistIndex 2, and the others -1.
     */
    private void setTabItem() {
        // A view made again on this same fragment starts from no tabs.
        tabItems.clear();

        // These values are sort keys only; gaps or large numbers are allowed because the final
        // loop replaces them with list positions.
        trackIndex = TabPreferences.getInstance().loadTrackIndex(getActivity());
        albumIndex = TabPreferences.getInstance().loadAlbumIndex(getActivity());
        artistIndex = TabPreferences.getInstance().loadArtistIndex(getActivity());
        genreIndex = TabPreferences.getInstance().loadGenreIndex(getActivity());
        playlistIndex = TabPreferences.getInstance().loadPlaylistIndex(getActivity());
        folderIndex = TabPreferences.getInstance().loadFolderIndex(getActivity());

        // Each open tab adds one item carrying its saved key; a closed tab adds nothing and gets
        // -1, which the final loop never overwrites.
        if (TabPreferences.getInstance().isTrackOpen(getActivity())) {
            //noinspection ConstantConditions
            tabItems.add(new TabItem(Constant.TRACK_ID, trackIndex, getActivity().getString(R.string.tracks)));
        } else {
            trackIndex = -1;
        }

        if (TabPreferences.getInstance().isAlbumOpen(getActivity())) {
            //noinspection ConstantConditions
            tabItems.add(new TabItem(Constant.ALBUM_ID, albumIndex, getActivity().getString(R.string.albums)));
        } else {
            albumIndex = -1;
        }

        if (TabPreferences.getInstance().isArtistOpen(getActivity())) {
            //noinspection ConstantConditions
            tabItems.add(new TabItem(Constant.ARTIST_ID, artistIndex, getActivity().getString(R.string.artists)));
        } else {
            artistIndex = -1;
        }

        if (TabPreferences.getInstance().isGenreOpen(getActivity())) {
            //noinspection ConstantConditions
            tabItems.add(new TabItem(Constant.GENRE_ID, genreIndex, getActivity().getString(R.string.genres)));
        } else {
            genreIndex = -1;
        }

        if (TabPreferences.getInstance().isPlaylistOpen(getActivity())) {
            //noinspection ConstantConditions
            tabItems.add(new TabItem(Constant.PLAYLIST_ID, playlistIndex, getActivity().getString(R.string.playlists)));
        } else {
            playlistIndex = -1;
        }

        if (TabPreferences.getInstance().isFolderOpen(getActivity())) {
            //noinspection ConstantConditions
            tabItems.add(new TabItem(Constant.FOLDER_ID, folderIndex, getActivity().getString(R.string.folders)));
        } else {
            folderIndex = -1;
        }

        // Sorts by saved key in ascending order. Collections.sort is stable, so tabs with equal
        // keys keep the order in which they were added above.
        Collections.sort(tabItems, new Comparator<TabItem>() {
            @Override
            public int compare(TabItem tabItem, TabItem tabItem2) {
                // Subtraction is safe as a comparator only while the saved keys stay far from the
                // int limits.
                return tabItem.getIndex() - tabItem2.getIndex();
            }
        });

        // After sorting, each item's list slot is its page position, which is written back into
        // the field for its id.
        for (int i = 0; i < tabItems.size(); i++) {
            switch (tabItems.get(i).getId()) {
                case Constant.TRACK_ID:
                    trackIndex = i;
                    break;
                case Constant.ALBUM_ID:
                    albumIndex = i;
                    break;
                case Constant.ARTIST_ID:
                    artistIndex = i;
                    break;
                case Constant.GENRE_ID:
                    genreIndex = i;
                    break;
                case Constant.PLAYLIST_ID:
                    playlistIndex = i;
                    break;
                case Constant.FOLDER_ID:
                    folderIndex = i;
                    break;
                default:

                    break;
            }
        }
    }

    /**
     * Creates each page from the id of the TabItem at its position; page count and titles come
     * from the same list.
     */
    private static class TabAdapter extends FragmentPagerAdapter {

        private ArrayList<TabItem> tabItems = new ArrayList<>();

        TabAdapter(FragmentManager fm, ArrayList<TabItem> tabItems) {
            super(fm);
            // Keeps a reference to the fragment's list, so it reads the sorted order built by
            // setTabItem.
            this.tabItems = tabItems;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment currentFragment;

            switch (tabItems.get(position).getId()) {
                case Constant.TRACK_ID:
                    currentFragment = new TrackFragment();
                    break;
                case Constant.ALBUM_ID:
                    currentFragment = new AlbumFragment();
                    break;
                case Constant.ARTIST_ID:
                    currentFragment = new ArtistFragment();
                    break;
                case Constant.GENRE_ID:
                    currentFragment = new GenresFragment();
                    break;
                case Constant.PLAYLIST_ID:
                    currentFragment = new PlaylistFragment();
                    break;
                case Constant.FOLDER_ID:
                    currentFragment = new FolderFragment();
                    break;
                // setTabItem() only gives the six list-type ids, so this branch is not reached by
                // those items.
                default:
                    currentFragment = null;
                    break;
            }

            return currentFragment;
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabItems.get(position).getTabName();
        }
    }

    /**
     * One open tab: its Constant id, its saved sort key from preferences, and its localized title.
     * The key is only used for sorting; page positions are kept in TabFragment's index fields.
     */
    private static class TabItem {
        private int id;
        private int index;
        private String tabName;

        public TabItem(int id, int index, String tabName) {
            this.id = id;
            this.index = index;
            this.tabName = tabName;
        }

        public int getId() {
            return id;
        }

        public int getIndex() {
            return index;
        }

        public String getTabName() {
            return tabName;
        }
    }
}
