/*
 * Shows the songs of one album, whose id and name come from intent extras, and loads the album's
 * art as a collapsing-toolbar cover. onCreate sets up the toolbar and an empty placeholder list.
 * It then loads the songs on a background thread and, back on the UI thread, attaches a
 * SongAdapter and starts the Glide cover load. songList and songAdapter are shared by the shuffle
 * button, the search filter, the sort dialog and update(). update() reloads the list when the
 * global refresh flag is set on resume, or after the user picks a sort order.
 */
package com.melsatro.activity;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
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
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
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
import com.melsatro.preferences.Preferences;
import com.melsatro.preferences.SortPreferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AlbumDetailActivity extends PlaybackActivity implements SearchView.OnQueryTextListener{

    /**
     * Null until the first background load finishes; onQueryTextChange and update() check for this
     * before using it.
     */
    private SongAdapter songAdapter;
    /**
     * Replaced by each load. The shuffle button, the search filter and the sort dialog all read
     * the current reference.
     */
    private ArrayList<Song> songList;
    /**
     * Bundle.getLong returns 0 when the key is absent, so a missing extra loads album id 0.
     */
    private long albumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_detail);
        albumId = getIntent().getExtras().getLong(Constant.ALBUM_ID_KEY);
        String albumName = getIntent().getExtras().getString(Constant.ALBUM_NAME_KEY);

        //set up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(albumName);

        //detect Android version lollipop and higher set frame layout params
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
            lp.setMargins(0, Utils.getStatusBarHeight(this), 0, 0);
        }


        //set recycler view
        final RecyclerView songListView = (RecyclerView) findViewById(R.id.songList);
        songListView.setLayoutManager(new LinearLayoutManager(songListView.getContext()));
        songListView.addItemDecoration(new SimpleDividerItemDecoration(this));

        // A zero-item placeholder, so the RecyclerView has an adapter and shows nothing until the
        // real adapter is attached after loading.
        RecyclerView.Adapter dummySongAdapter = new RecyclerView.Adapter() {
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
        };

        songListView.setAdapter(dummySongAdapter);

        //set the cover
        final ImageView imgAlbum = (ImageView) findViewById(R.id.imgArt);

        //define executor here
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(80);
        // Core 60 threads, max 80, threads idle past 10 seconds end, and at most 80 tasks can wait
        // in the queue. A new executor is built for each load, and it runs only this one task
        // before it shuts down.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, workQueue);

        //Asynctask to load the song list
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on an executor thread, so both the album query and the adapter construction
                // happen off the UI thread.
                songList = ListHelper.getInstance().getSongInAlbum(AlbumDetailActivity.this, albumId);
                songAdapter = new SongAdapter(AlbumDetailActivity.this, songList);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the UI thread, the only place where the view may be given
                // its adapter.
                songListView.setAdapter(songAdapter);

                // getDimension returns pixels; the cast drops the fraction, so for example 240.6
                // becomes 240.
                int coverHeight = (int) getResources().getDimension(R.dimen.cover_height);

                // The signature uses the stored time-modified value. Glide keeps reusing its
                // cached art until that value changes, and then loads the art again. The image is
                // sized to the full screen width by the cover height, and default_art shows while
                // it loads.
                Glide.with(getApplicationContext())
                        .loadFromMediaStore(MusicPlayerUtils.getAlbumArtUriFromAlbumId(albumId))
                        .signature(new MediaStoreSignature("", Preferences.getInstance().loadTimeModified(getApplicationContext()), 0))
                        .override(Resources.getSystem().getDisplayMetrics().widthPixels, coverHeight)
                        .crossFade()
                        .centerCrop()
                        .placeholder(R.drawable.default_art)
                        .into(imgAlbum);
            }
        }.executeOnExecutor(threadPoolExecutor);
        // shutdown() still runs the task already submitted. After that the pool accepts no new
        // work and its threads end.
        threadPoolExecutor.shutdown();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabShuffle);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shuffles whatever songList holds at the moment of the click.
                ShuffleHelper.shuffleOnClick(AlbumDetailActivity.this, songList);
            }
        });

        //indicate gonna show rate dialog
        GlobalVariable.shouldShowRateDialog = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //detect any change in MainActivity
        if (GlobalVariable.isShouldRefreshAllList){
            // The flag is only read here, never cleared, so each resume while it stays true
            // reloads the list.
            update();
        }
    }

    //toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_sort_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        // Both callbacks return true, so the search item expands and collapses normally.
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
        int id = item.getItemId();
        switch (id){

            case R.id.action_sort:
                showSortDialog();
                break;

            case android.R.id.home:
                finish();
                break;

            default:
                // Returning false for any other item leaves it to the default menu handling.
                return false;

        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView apply its default submit action; filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters from the full list each time, so removing characters brings items back. Typing
        // before the first load has built the adapter does nothing.
        if (songAdapter != null)
            songAdapter.setFilter(MusicPlayerUtils.filterSongList(songList, newText));
        return true;
    }

    @Override
    protected void onAddSongToPlaylistInPlayback() {
        super.onAddSongToPlaylistInPlayback();
        // Flags the playlist screens to refresh after a song is added to a playlist from the
        // playback controls.
        GlobalVariable.isShouldRefreshPlaylist = true;
    }

    /***
     * get fresh data list
     */

    private void update(){
        Log.d("Refresh",getClass().getSimpleName());
        // Before the first load has built the adapter there is nothing to refresh: that load
        // reads the current list itself.
        if (songAdapter == null) {
            return;
        }
        // A new executor for each refresh, shut down right after its single task is queued.
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(80);
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, workQueue);

        //Asynctask to load the song list
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Only the list reference changes here. The adapter keeps showing the old list
                // until onPostExecute swaps in the new one.
                songList = ListHelper.getInstance().getSongInAlbum(AlbumDetailActivity.this, albumId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The list is swapped in and the view refreshed on the UI thread.
                songAdapter.swap(songList);
                songAdapter.notifyDataSetChanged();
               }
        }.executeOnExecutor(threadPoolExecutor);
        threadPoolExecutor.shutdown();
    }

    private void showSortDialog(){
        // Both buttons store the chosen index and reload. The first button records sort type 1 and
        // the second sort type 2. Nothing happens when the list is empty or no option is selected,
        // since getSelectedIndex returns -1.
        DialogManager.showSortSongDialog(this,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (songList != null && songList.size() > 0) {
                            if (dialog.getSelectedIndex() != -1) {
                                SortPreferences.getInstance().setSongInAlbumSortType(AlbumDetailActivity.this, 1);
                                SortPreferences.getInstance().setSongInAlbumSort(AlbumDetailActivity.this, dialog.getSelectedIndex());
                                update();
                            }
                        }
                    }
                },
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (songList != null && songList.size() > 0){
                            if (dialog.getSelectedIndex() != -1){
                                SortPreferences.getInstance().setSongInAlbumSortType(AlbumDetailActivity.this, 2);
                                SortPreferences.getInstance().setSongInAlbumSort(AlbumDetailActivity.this, dialog.getSelectedIndex());
                                update();
                            }
                        }
                    }
                });
    }

}
