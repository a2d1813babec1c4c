/*
 * Shows the songs of one genre, with search filtering, shuffle and sorting. onCreate reads the
 * genre id and name from the intent, shows an empty placeholder list, and loads the genre's songs
 * plus a SongAdapter on a background task. The adapter is attached on the main thread once that
 * task ends. songList and songAdapter are the shared state. Search and shuffle read songList, and
 * update() reloads it and swaps it into the existing adapter. Sort choices are written to
 * SortPreferences before each reload.
 */
package com.melsatro.activity;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.Constant;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.abstract_class.PlaybackActivity;
import com.melsatro.adapter.SongAdapter;
import com.melsatro.custom_view.SimpleDividerItemDecoration;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.helper.ShuffleHelper;
import com.melsatro.model.Song;
import com.melsatro.preferences.SortPreferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GenresDetailActivity extends PlaybackActivity implements SearchView.OnQueryTextListener {
    /**
     * Genre key passed to every query of its songs.
     */
    private long genresId;
    /**
     * Unfiltered songs of the genre; the search filter and the shuffle button both read it.
     */
    private ArrayList<Song> songList;
    /**
     * Stays null until the first load builds it, so code that uses it checks for null.
     */
    private SongAdapter songAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Bundle.getLong returns 0 when the key is missing; the name extra supplies only the
        // toolbar title.
        genresId = getIntent().getExtras().getLong(Constant.GENRES_ID_KEY);
        String name = getIntent().getExtras().getString(Constant.GENRES_NAME_KEY);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(name);

        // On Lollipop and later, the status bar height is added as a top margin so the toolbar is
        // not drawn under the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
            lp.setMargins(0, Utils.getStatusBarHeight(this), 0, 0);
        }

        final RecyclerView songListView = (RecyclerView) findViewById(R.id.songList);
        songListView.setLayoutManager(new LinearLayoutManager(songListView.getContext()));
        songListView.addItemDecoration(new SimpleDividerItemDecoration(this));


        // An empty adapter is set so the list has an adapter before the real one exists; with a
        // count of 0, it never creates holders.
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


        final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(80);
        // Pool of 60 core and 80 maximum threads with an 80-slot queue, created just for this
        // load.
        final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, workQueue);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                songList = ListHelper.getInstance().getSongInGenres(getApplicationContext(), genresId);
                // The adapter is built on the worker thread together with the list; onPostExecute
                // only attaches it.
                songAdapter = new SongAdapter(GenresDetailActivity.this, songList);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                songListView.setAdapter(songAdapter);
            }
        }.executeOnExecutor(threadPoolExecutor);
        // Shutting down right after submission still runs the queued load, and the pool's threads
        // end once it is done.
        threadPoolExecutor.shutdown();


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabShuffle);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes whatever songList holds at tap time, which is null until the first load
                // completes.
                ShuffleHelper.shuffleOnClick(GenresDetailActivity.this, songList);
            }
        });

        GlobalVariable.shouldShowRateDialog = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (GlobalVariable.isShouldRefreshAllList) {
            // Each resume reloads while the global refresh flag is set, because this class never
            // resets it.
            update();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_sort_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Text typed in the search view reaches onQueryTextChange below.
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_sort: {
                showSortDialog();
                break;
            }
            default: {
                // Items other than sort are reported as not handled.
                handled = false;
                break;
            }
        }

        return handled;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        if (songAdapter != null) {
            // Each change filters the full genre list again, so an edited query is never narrowed
            // by a previous result.
            songAdapter.setFilter(MusicPlayerUtils.filterSongList(songList, s));
        }
        return true;
    }

    @Override
    protected void onAddSongToPlaylistInPlayback() {
        super.onAddSongToPlaylistInPlayback();

        GlobalVariable.isShouldRefreshPlaylist = true;
    }

    private void update() {
        Log.d("Refresh", getClass().getSimpleName());
        // Before the first load has built the adapter there is nothing to refresh: that load
        // reads the current list itself.
        if (songAdapter == null) {
            return;
        }
        final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(80);
        final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, workQueue);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The reload only replaces the list; the existing adapter is reused and not
                // recreated.
                songList = ListHelper.getInstance().getSongInGenres(GenresDetailActivity.this, genresId);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // swap and notifyDataSetChanged run in onPostExecute so that they happen on the
                // main thread.
                songAdapter.swap(songList);
                songAdapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(threadPoolExecutor);
        threadPoolExecutor.shutdown();
    }

    private void showSortDialog() {
        DialogManager.showSortSongDialog(this, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // The guard skips saving when no songs are loaded, the genre is empty, or the
                // dialog has no selection (index -1).
                if (songList != null && songList.size() > 0 && dialog.getSelectedIndex() != -1) {
                    // This button records sort type 1, the other one type 2, each stored with the
                    // selected index before update() reloads the list.
                    SortPreferences.getInstance().setSongInGenresSortType(GenresDetailActivity.this, 1);
                    SortPreferences.getInstance().setSongInGenresSort(GenresDetailActivity.this, dialog.getSelectedIndex());
                    update();
                }
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (songList != null && songList.size() > 0 && dialog.getSelectedIndex() != -1) {
                    SortPreferences.getInstance().setSongInGenresSortType(GenresDetailActivity.this, 2);
                    SortPreferences.getInstance().setSongInGenresSort(GenresDetailActivity.this, dialog.getSelectedIndex());
                    update();
                }
            }
        });
    }
}
