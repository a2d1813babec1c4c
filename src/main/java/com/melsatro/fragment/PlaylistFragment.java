/*
 * Builds the playlist list in onCreateView and fills it through update, which reads the list from
 * ListHelper on a pool thread and hands it to the adapter on the main thread. update needs
 * onCreateView to have run first, because onPostExecute sets or refreshes the adapter of
 * playlistListView. addNewPlaylist and the sort order in ListHelper together decide where a new
 * playlist shows up, and a tap hands the playlist's id and name to PlaylistDetailActivity.
 */
package com.melsatro.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.PlaylistDetailActivity;
import com.melsatro.adapter.PlaylistAdapter;
import com.melsatro.custom_view.SimpleDividerItemDecoration;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Playlist;
import com.melsatro.utils.PlaylistUtils;

import java.util.ArrayList;

/**
 * The playlists tab: Recently added first, then the user's playlists. A tap opens the playlist's
 * screen; the tab's button adds a playlist.
 */
public class PlaylistFragment extends Fragment implements PlaylistAdapter.ItemListener {
    private RecyclerView playlistListView;
    /**
     * Null until the first load finishes; onPostExecute checks it to choose between creating the
     * adapter and swapping its data.
     */
    private PlaylistAdapter playlistAdapter;

    public PlaylistFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);

        playlistListView = (RecyclerView) view.findViewById(R.id.playlistList);
        playlistListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        playlistListView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        update();

        return view;
    }

    /**
     * Loads the playlists off the main thread. The first load sets the adapter; later loads swap
     * the new list into it.
     */
    public void update() {
        Log.d("Refresh", getClass().getSimpleName());

        // Captured once before the task starts, so the background query and the adapter both use
        // the activity current at call time.
        final Context context = getActivity();
        // Runs on the thread pool, so several loads can run at once; whichever onPostExecute runs
        // last sets the list shown.
        new AsyncTask<Void, Void, ArrayList<Playlist>>() {
            @Override
            protected ArrayList<Playlist> doInBackground(Void... params) {
                // false: Recently added comes first, then the user's playlists
                return ListHelper.getInstance().getPlayList(context, false);
            }

            @Override
            protected void onPostExecute(ArrayList<Playlist> result) {
                if (playlistAdapter == null) {
                    playlistAdapter = new PlaylistAdapter(context, result, PlaylistFragment.this);
                    playlistListView.setAdapter(playlistAdapter);
                } else {
                    // The adapter keeps this fragment as its ItemListener, so clicks still reach
                    // onPlaylistClick after a swap.
                    playlistAdapter.swap(result);
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The tab's button: asks for a name, creates the playlist and reloads the list.
     */
    public void addNewPlaylist() {
        DialogManager.showAddNewPlaylistDialog(getActivity(), new MaterialDialog.InputCallback() {
            @Override
            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                PlaylistUtils.addNewPlaylist(getActivity(), input.toString());
                // Reloads the whole list, where ListHelper puts user playlists in name order after
                // Recently added.
                update();
            }
        });
    }

    @Override
    public void onPlaylistClick(Playlist playlist) {
        Intent intent = new Intent(getActivity(), PlaylistDetailActivity.class);
        // The id may be Constant.RECENTLY_ADDED_PLAYLIST_ID, which ListHelper.getSongInPlaylist
        // answers with the newest songs instead of stored members.
        intent.putExtra(Constant.PLAYLIST_ID_KEY, playlist.getPlaylistId());
        intent.putExtra(Constant.PLAYLIST_NAME_KEY, playlist.getPlaylistName());
        startActivity(intent);
    }
}
