package com.melsatro.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.R;
import com.melsatro.adapter.SongAdapter;
import com.melsatro.custom_view.SimpleDividerItemDecoration;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.helper.ShuffleHelper;
import com.melsatro.model.Song;
import com.melsatro.preferences.SortPreferences;
import com.melsatro.utils.MusicPlayerUtils;

import java.util.ArrayList;

/**
 * The tracks tab: every song in a fast-scroll list, with search and sort in the tab's toolbar.
 * The toolbar holds every tab's menu; the pager hides this one while another tab is shown.
 */
public class TrackFragment extends Fragment implements SearchView.OnQueryTextListener {
    private RecyclerView songListView;
    private SongAdapter songAdapter;
    private ArrayList<Song> songList;

    public TrackFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track, container, false);

        songListView = (RecyclerView) view.findViewById(R.id.songList);
        songListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        songListView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        update();

        return view;
    }

    /**
     * Loads the songs off the main thread. The first load sets the adapter; later loads swap the
     * new list into it.
     */
    public void update() {
        Log.d("Refresh", getClass().getSimpleName());

        final Context context = getActivity();
        new AsyncTask<Void, Void, ArrayList<Song>>() {
            @Override
            protected ArrayList<Song> doInBackground(Void... params) {
                return ListHelper.getInstance().getSongList(context);
            }

            @Override
            protected void onPostExecute(ArrayList<Song> result) {
                songList = result;
                if (songAdapter == null) {
                    songAdapter = new SongAdapter(context, songList);
                    songListView.setAdapter(songAdapter);
                } else {
                    songAdapter.swap(songList);
                    songAdapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The tab's button: plays all songs shuffled. Before the first load songList is null and
     * nothing happens.
     */
    public void shuffleClick() {
        ShuffleHelper.shuffleOnClick(getActivity(), songList);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_sort_menu, menu);

        // Search
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sort) {
            showSortSongDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each query filters the full list, so deleting characters widens the result again.
        if (songList != null) {
            songAdapter.setFilter(MusicPlayerUtils.filterSongList(songList, newText));
        }
        return true;
    }

    private void showSortSongDialog() {
        // The first button stores sort type 1 (ascending), the second type 2 (descending), each
        // with the selected index. With no songs or no selection (-1) nothing changes.
        DialogManager.showSortSongDialog(getActivity(), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (songList == null || songList.size() <= 0 || dialog.getSelectedIndex() == -1) {
                    return;
                }

                SortPreferences.getInstance().setSongSortType(getActivity(), 1);
                SortPreferences.getInstance().setSongSort(getActivity(), dialog.getSelectedIndex());
                update();
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (songList == null || songList.size() <= 0 || dialog.getSelectedIndex() == -1) {
                    return;
                }

                SortPreferences.getInstance().setSongSortType(getActivity(), 2);
                SortPreferences.getInstance().setSongSort(getActivity(), dialog.getSelectedIndex());
                update();
            }
        });
    }
}
