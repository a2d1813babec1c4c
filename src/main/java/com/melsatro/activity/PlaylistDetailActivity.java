/*
 * Shows the songs of one playlist, named by id and title in the intent extras, with
 * drag-to-reorder, search filtering and a shuffle button. onCreate installs an empty placeholder
 * adapter, then loads the songs on a background task, numbers their stable ids and builds the
 * adapter. Back on the main thread, it wraps that adapter with the drag manager. update reloads
 * the list into the same adapter; it runs on resume when GlobalVariable's refresh flags are set
 * and after a song is added from the playback controls. Opening this screen also sets the flag
 * that makes MainActivity check for the rate dialog.
 */
package com.melsatro.activity;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.melsatro.Constant;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.abstract_class.PlaybackActivity;
import com.melsatro.adapter.SongInPlaylistAdapter;
import com.melsatro.custom_view.SimpleDividerItemDecoration;
import com.melsatro.helper.ListHelper;
import com.melsatro.helper.ShuffleHelper;
import com.melsatro.model.Song;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PlaylistDetailActivity extends PlaybackActivity implements SearchView.OnQueryTextListener {
    /**
     * Read once in onCreate, and every load, whether the first one or a later update, queries by
     * it.
     */
    private long playlistId;
    /**
     * Replaced by each load from a background thread. The shuffle button and the search filter
     * read whatever it holds, which is null before the first load finishes.
     */
    private ArrayList<Song> songList;
    private SongInPlaylistAdapter songAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Both extras are read directly from the intent's extras bundle, so the starting intent
        // must carry the playlist id and name.
        playlistId = getIntent().getExtras().getLong(Constant.PLAYLIST_ID_KEY);
        String playlistName = getIntent().getExtras().getString(Constant.PLAYLIST_NAME_KEY);

        //m - Toolbar setup
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //- Show back button
        getSupportActionBar().setTitle(playlistName);

        //m - Push toolbar below the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
            lp.setMargins(0, Utils.getStatusBarHeight(this), 0, 0);
        }

        //m - Song List setup:
        final RecyclerView songListView = (RecyclerView) findViewById(R.id.songList);
        final RecyclerViewDragDropManager dragMgr = new RecyclerViewDragDropManager();
        // A placeholder with zero items, so the RecyclerView has an adapter until the real one is
        // ready; onPostExecute then replaces it.
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override
            public int getItemCount() {
                return 0;
            }
        };

        songListView.addItemDecoration(new SimpleDividerItemDecoration(this));
        songListView.setLayoutManager(new LinearLayoutManager(this));
        // The drag manager is attached now, but dragging works only through the wrapped adapter
        // that createWrappedAdapter returns after the load.
        dragMgr.attachRecyclerView(songListView);
        songListView.setAdapter(adapter);

        //m - Use AsyncTask to collect song list:
        final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(80);
        // Each load builds its own executor with 60 core and 80 maximum threads, a 10-second idle
        // timeout and room for 80 queued tasks. Only one task is submitted to it before it shuts
        // down.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, workQueue);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // songList and songAdapter are assigned off the main thread. Until this finishes,
                // the search listener skips filtering because songAdapter is null.
                songList = ListHelper.getInstance().getSongInPlaylist(getApplicationContext(), playlistId);

                //- Add stable Id:
                if (songList != null && songList.size() > 0) {
                    // Stable ids are the positions in load order: three songs get 0, 1 and 2.
                    // Every load numbers them again.
                    for (int i = 0; i < songList.size(); i++) {
                        songList.get(i).setStableId(i);
                    }
                }

                // The adapter is built in the background with whatever the helper returned,
                // including a null or empty list.
                songAdapter = new SongInPlaylistAdapter(PlaylistDetailActivity.this, songList, playlistId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread and swaps the placeholder for the drag-enabled wrapper
                // around the real adapter.
                songListView.setAdapter(dragMgr.createWrappedAdapter(songAdapter));
            }

        }.executeOnExecutor(threadPoolExecutor);
        // shutdown() accepts no further tasks but lets the submitted one run to completion, after
        // which the pool's threads end.
        threadPoolExecutor.shutdown();

        //m - FloatingActionButton setup:
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabShuffle);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShuffleHelper.shuffleOnClick(PlaylistDetailActivity.this, songList);
            }
        });

        // MainActivity's onResume clears this flag and then runs the rate-dialog check.
        GlobalVariable.shouldShowRateDialog = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flags are only read here; MainActivity's onResume is where they are cleared.
        if (GlobalVariable.isShouldRefreshAllList || GlobalVariable.isShouldRefreshPlaylist) {
            update();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        // Returning true from both callbacks lets the search view expand and collapse normally.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                //m - Doing nothing
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling; filtering
        // already happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (songAdapter != null) {
            // Each change filters the full songList again, not the previous result, so deleting
            // characters widens the matches.
            songAdapter.setFilter(MusicPlayerUtils.filterSongList(songList, newText));
        }
        return true;
    }

    @Override
    protected void onAddSongToPlaylistInPlayback() {
        super.onAddSongToPlaylistInPlayback();

        update();
        // update refreshes this screen, and the flag makes MainActivity reload its playlist tab
        // when it resumes.
        GlobalVariable.isShouldRefreshPlaylist = true;
    }

    //m - Reload the song list of this playlist:
    private void update() {
        Log.d("Refresh", getClass().getSimpleName());
        // Before the first load has built the adapter there is nothing to refresh: that load
        // reads the current list itself.
        if (songAdapter == null) {
            return;
        }

        final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(80);
        // Like the first load, each update builds and then shuts down its own executor with the
        // same sizes.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, workQueue);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Unlike onCreate, the existing adapter is reused through swap. The swap and the
                // notification happen on the main thread in onPostExecute.
                songList = ListHelper.getInstance().getSongInPlaylist(getApplicationContext(), playlistId);

                //- Add stable Id:
                if (songList != null && songList.size() > 0) {
                    for (int i = 0; i < songList.size(); i++) {
                        songList.get(i).setStableId(i);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The swap and the change notification both run on the main thread, after the
                // background reload has replaced songList.
                songAdapter.swap(songList);
                songAdapter.notifyDataSetChanged();
            }

        }.executeOnExecutor(threadPoolExecutor);
        threadPoolExecutor.shutdown();
    }
}
