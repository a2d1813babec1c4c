/*
 * Shows one artist's songs in a list and albums in a three-column grid, with search, sort and
 * shuffle play. onCreate attaches empty placeholder adapters, then builds both lists and their
 * real adapters on a background task and attaches them when it finishes. update reloads both lists
 * on resume when the shared refresh flag is set, and after a sort choice; onDeleteSong reloads the
 * albums only. songList, albumArrayList and both adapters are fields written by these background
 * tasks and read by the UI callbacks.
 */
package com.melsatro.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.Constant;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.abstract_class.PlaybackActivity;
import com.melsatro.adapter.AlbumInArtistAdapter;
import com.melsatro.adapter.SongAdapter;
import com.melsatro.custom_view.SimpleDividerItemDecoration;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.helper.ShuffleHelper;
import com.melsatro.model.Album;
import com.melsatro.model.Song;
import com.melsatro.preferences.SortPreferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the search box listener and as the item listener for both adapters, so album clicks
 * and song deletions are handled here.
 */
public class ArtistDetailActivity extends PlaybackActivity implements SearchView.OnQueryTextListener,
                                                                      AlbumInArtistAdapter.ItemListener,
                                                                      SongAdapter.ItemListener {
    /**
     * Artist id from the intent extras, used by every reload of the song and album lists.
     */
    private long artistId;

    private SongAdapter songAdapter;
    private AlbumInArtistAdapter albumInArtistAdapter;

    /**
     * Each reload replaces these lists; the adapters receive the new lists through swap.
     */
    private ArrayList<Song> songList;
    private ArrayList<Album> albumArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_detail);

        // The launching intent must carry extras holding the artist name and id.
        String name = getIntent().getExtras().getString(Constant.ARTIST_NAME_KEY);
        artistId = getIntent().getExtras().getLong(Constant.ARTIST_ID_KEY);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(name);

        // From API 21 the toolbar gets a top margin equal to the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
            lp.setMargins(0, Utils.getStatusBarHeight(this), 0, 0);
        }

        // Fill in song/album list
        final RecyclerView songListView = (RecyclerView) findViewById(R.id.songList);
        // Nested scrolling is turned off so this list does not run its own nested scroll handling
        // inside its scrolling parent.
        songListView.setNestedScrollingEnabled(false);
        songListView.setLayoutManager(new LinearLayoutManager(songListView.getContext()));
        songListView.addItemDecoration(new SimpleDividerItemDecoration(this));
        // Placeholder adapter until the real one is built. It reports zero items, so
        // onCreateViewHolder is never called and its null return is never used.
        songListView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        final RecyclerView albumGridView = (RecyclerView) findViewById(R.id.albumList);
        albumGridView.setNestedScrollingEnabled(false);
        // Three columns, vertical, not reversed.
        albumGridView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
        albumGridView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });

        // Thread pool
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(80);
        // Pool for the single load task; shutdown right after submission lets that task finish and
        // then lets the threads end.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, workQueue);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Lists and adapters are built off the UI thread and attached in onPostExecute.
                // Until then songList and songAdapter are null, which the search and sort handlers
                // check for.
                songList = ListHelper.getInstance().getSongInArtist(getApplicationContext(), artistId);
                // The adapters are only constructed here; they are attached to the views on the UI
                // thread in onPostExecute.
                songAdapter = new SongAdapter(ArtistDetailActivity.this, songList, ArtistDetailActivity.this);
                albumArrayList = ListHelper.getInstance().getAlbumInArtist(getApplicationContext(), artistId);
                albumInArtistAdapter = new AlbumInArtistAdapter(ArtistDetailActivity.this, albumArrayList, ArtistDetailActivity.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Set adapter
                songListView.setAdapter(songAdapter);
                albumGridView.setAdapter(albumInArtistAdapter);
                // The line view is revealed only once both lists are attached.
                findViewById(R.id.lineView).setVisibility(View.VISIBLE);
            }
        };

        // Execute
        task.executeOnExecutor(threadPoolExecutor);
        threadPoolExecutor.shutdown();

        // Shuffle play button
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabShuffle);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads songList at tap time, so the shuffle uses whatever the latest load or
                // reload stored.
                ShuffleHelper.shuffleOnClick(ArtistDetailActivity.this, songList);
            }
        });

        GlobalVariable.shouldShowRateDialog = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is set by other screens, for example after tag edits; it is not cleared here,
        // so each later resume reloads again while it stays set.
        if (GlobalVariable.isShouldRefreshAllList) {
            update();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_sort_menu, menu);

        // Search
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Text changes in this search view drive the song filter in onQueryTextChange.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        // Both handlers return true so the search view is allowed to expand and collapse;
        // collapsing does not reset the filter here.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for unhandled items so the menu system can pass them on.
        boolean isProcessed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_sort:
                showSortDialog();
                break;

            default:
                isProcessed = false;
                break;
        }

        return isProcessed;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns false: submit has no action of its own because filtering already follows every
        // text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Guards against typing before the first load has built the adapter.
        if (songAdapter != null) {
            // Filters the full songList rather than the subset shown, so deleting characters
            // widens the results again.
            songAdapter.setFilter(MusicPlayerUtils.filterSongList(songList, newText));
        }

        return true;
    }

    @Override
    protected void onAddSongToPlaylistInPlayback() {
        super.onAddSongToPlaylistInPlayback();
        // After a song is added to a playlist from playback, the shared flag asks playlist screens
        // to reload.
        GlobalVariable.isShouldRefreshPlaylist = true;
    }

    @Override
    public void onAlbumClick(Album album) {
        Intent intent = new Intent(this, AlbumDetailActivity.class);
        // The album detail screen receives the album's id and name as extras.
        intent.putExtra(Constant.ALBUM_ID_KEY, album.getAlbumId());
        intent.putExtra(Constant.ALBUM_NAME_KEY, album.getAlbumName());
        startActivity(intent);
    }

    /**
     * Called when a song is deleted through the song adapter. Only the album grid is reloaded
     * here; the song list is not reread in this method.
     */
    @Override
    public void onDeleteSong() {
        // Update album list
        Log.d("Refresh", "Refresh album: " + getClass().getSimpleName());

        // Thread pool
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(80);
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, workQueue);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a pool thread, and albumArrayList is reassigned before the UI thread
                // swaps it in.
                albumArrayList = ListHelper.getInstance().getAlbumInArtist(
                        ArtistDetailActivity.this, artistId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The data is swapped in and the adapter notified on the UI thread.
                albumInArtistAdapter.swap(albumArrayList);
                albumInArtistAdapter.notifyDataSetChanged();
            }
        };

        // Execute
        task.executeOnExecutor(threadPoolExecutor);
        threadPoolExecutor.shutdown();
    }

    private void update() {
        Log.d("Refresh", getClass().getSimpleName());
        // Before the first load has built the adapters there is nothing to refresh: that load
        // reads the current lists itself.
        if (songAdapter == null || albumInArtistAdapter == null) {
            return;
        }

        // Thread pool
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(80);
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, workQueue);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Both lists are reread in the background and swapped into the adapters only on
                // the UI thread in onPostExecute.
                songList = ListHelper.getInstance().getSongInArtist(ArtistDetailActivity.this, artistId);
                albumArrayList = ListHelper.getInstance().getAlbumInArtist(ArtistDetailActivity.this, artistId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                songAdapter.swap(songList);
                albumInArtistAdapter.swap(albumArrayList);
                songAdapter.notifyDataSetChanged();
                albumInArtistAdapter.notifyDataSetChanged();
            }
        };

        // Execute
        task.executeOnExecutor(threadPoolExecutor);
        threadPoolExecutor.shutdown();
    }

    private void showSortDialog() {
        // Two callbacks are passed: the first saves sort type 1, the second sort type 2, each with
        // the selected index, and both then reload. Nothing is saved when the song list is missing
        // or empty, or when no item is selected (index -1).
        DialogManager.showSortSongDialog(this, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (songList == null || songList.size() <= 0) {
                    return;
                }

                if(dialog.getSelectedIndex() == -1) {
                    return;
                }

                // Type and index are both stored before update rereads the lists.
                SortPreferences.getInstance().setSongInArtistSortType(ArtistDetailActivity.this, 1);
                SortPreferences.getInstance().setSongInArtistSort(ArtistDetailActivity.this, dialog.getSelectedIndex());
                update();
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (songList == null || songList.size() <= 0) {
                    return;
                }

                if(dialog.getSelectedIndex() == -1) {
                    return;
                }

                SortPreferences.getInstance().setSongInArtistSortType(ArtistDetailActivity.this, 2);
                SortPreferences.getInstance().setSongInArtistSort(ArtistDetailActivity.this, dialog.getSelectedIndex());
                update();
            }
        });
    }
}
