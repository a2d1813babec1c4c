/*
 * Shows the songs of one folder and keeps that list in step with search, sort and refresh
 * requests. onCreate builds the folder path from the intent and shows an empty list. It then loads
 * the songs and a SongAdapter on a background task and attaches the adapter when the task
 * finishes. songList and songAdapter are shared by the search filter, the shuffle button, the sort
 * dialog and update(). songAdapter stays null until the first load completes, which is why the
 * filter and update() check it first.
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

public class FolderDetailActivity extends PlaybackActivity implements SearchView.OnQueryTextListener {
    /**
     * Full, unfiltered list of the folder's songs; search always filters from it, and each reload
     * replaces it.
     */
    private ArrayList<Song> songList;
    /**
     * Built once in onCreate and reused by every reload.
     */
    private String fullPath;
    /**
     * Null until the first background load creates it.
     */
    private SongAdapter songAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // getExtras() is used without a check, so the launching intent must carry both the folder
        // name and the path extras.
        String rootFolderName = getIntent().getExtras().getString(Constant.ROOT_FOLDER_NAME_KEY);
        // The two extras are joined with no separator added: a path extra of "/sdcard/Music/" and
        // a name of "Jazz" give "/sdcard/Music/Jazz", so the path extra must already end with the
        // separator.
        fullPath = getIntent().getExtras().getString(Constant.ROOT_FOLDER_PATH_KEY) + rootFolderName;


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(rootFolderName);

        // From Lollipop on, the toolbar gets a top margin equal to the status bar height so it
        // sits below the bar; the cast requires its parent layout to be a LinearLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
            lp.setMargins(0, Utils.getStatusBarHeight(this), 0, 0);
        }

        final RecyclerView songListView = (RecyclerView) findViewById(R.id.songList);
        songListView.setLayoutManager(new LinearLayoutManager(songListView.getContext()));
        songListView.addItemDecoration(new SimpleDividerItemDecoration(this));


        // Placeholder adapter with zero items, so the list stays empty and no view holder is
        // created until the loaded SongAdapter replaces it.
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
        // Up to 60 core threads and 80 at most, with room for 80 queued tasks; idle threads above
        // the core end after 10 seconds.
        final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, workQueue);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread, so the folder query does not block the UI.
                songList = ListHelper.getInstance().getSongFromFolder(getApplicationContext(), fullPath);
                songAdapter = new SongAdapter(FolderDetailActivity.this, songList);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                songListView.setAdapter(songAdapter);
            }
        }.executeOnExecutor(threadPoolExecutor);
        // shutdown lets the already submitted task finish but rejects new ones, so this executor
        // serves only this one load.
        threadPoolExecutor.shutdown();


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabShuffle);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shuffles the full current list; before the first load finishes, songList is
                // still null and that null is what gets passed.
                ShuffleHelper.shuffleOnClick(FolderDetailActivity.this, songList);
            }
        });

        GlobalVariable.shouldShowRateDialog = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The global flag is only read here, not cleared, so every resume while it is set reloads
        // the list.
        if (GlobalVariable.isShouldRefreshAllList) {
            update();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_sort_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        // Both callbacks return true, which lets the search view expand and collapse.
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
                // Returning false leaves any other item, such as the home-up arrow, unconsumed for
                // the base class and the system.
                handled = false;
                break;
            }
        }

        return handled;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false lets the SearchView perform its default submit action; filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        if (songAdapter != null) {
            // Because the filter starts from the full songList and not from the last result,
            // deleting characters widens the results again.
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
                // songList is replaced on a background thread; the adapter sees the new list only
                // after the swap in onPostExecute.
                songList = ListHelper.getInstance().getSongFromFolder(FolderDetailActivity.this, fullPath);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The reloaded list is swapped in and the view told about it on the main thread.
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
                // Nothing is stored when the list is not loaded yet, is empty, or has no option
                // selected (index -1).
                if (songList != null && songList.size() > 0 && dialog.getSelectedIndex() != -1) {
                    // The first button stores sort type 1 and the second button stores type 2,
                    // each with the chosen index. update() runs only after both values are
                    // written, so the reload starts after the new setting is saved.
                    SortPreferences.getInstance().setSongInFolderSortType(FolderDetailActivity.this, 1);
                    SortPreferences.getInstance().setSongInFolderSort(FolderDetailActivity.this, dialog.getSelectedIndex());
                    update();
                }
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (songList != null && songList.size() > 0 && dialog.getSelectedIndex() != -1) {
                    SortPreferences.getInstance().setSongInFolderSortType(FolderDetailActivity.this, 2);
                    SortPreferences.getInstance().setSongInFolderSort(FolderDetailActivity.this, dialog.getSelectedIndex());
                    update();
                }
            }
        });
    }
}
