/*
 * Keeps the albums tab in step with the stored album list and sort setting. update() fetches the
 * albums on a pool thread through ListHelper and, back on the main thread, creates the
 * AlbumAdapter on its first run and swaps the data into it on later runs; onCreateView calls it
 * once and both sort buttons call it again. albumList holds the last full result, which every
 * search query filters from scratch and which must be non-null before search or sort act. Taps
 * come back from the adapter through onAlbumClick.
 */
package com.melsatro.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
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
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.AlbumDetailActivity;
import com.melsatro.adapter.AlbumAdapter;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Album;
import com.melsatro.preferences.SortPreferences;
import com.melsatro.utils.MusicPlayerUtils;

import java.util.ArrayList;

/**
 * The albums tab: a two-column grid of albums, with search and sort in the tab's toolbar. A tap
 * opens the album's screen.
 */
public class AlbumFragment extends Fragment implements SearchView.OnQueryTextListener,
                                                       AlbumAdapter.ItemListener {
    /**
     * Created in onCreateView, but the adapter is attached only when the first load finishes, so
     * the grid stays empty until then.
     */
    private RecyclerView albumGridView;
    private AlbumAdapter albumAdapter;
    /**
     * The last full list from ListHelper, null until the first load ends; each search filters from
     * it.
     */
    private ArrayList<Album> albumList;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public AlbumFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called, so neither
        // search nor sort would appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);

        albumGridView = (RecyclerView) view.findViewById(R.id.albumList);
        albumGridView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        // Starts the first load and returns at once; the adapter is set later, in onPostExecute.
        update();

        return view;
    }

    /**
     * Loads the albums off the main thread. The first load sets the adapter; later loads swap the
     * new list into it.
     */
    public void update() {
        Log.d("Refresh", getClass().getSimpleName());

        // Read here, on the calling thread, and captured so the background step never calls
        // getActivity itself.
        final Context context = getActivity();
        // THREAD_POOL_EXECUTOR lets this task run beside other AsyncTasks instead of waiting in
        // the serial queue; if two updates overlap, the one that finishes last sets the shown
        // list.
        new AsyncTask<Void, Void, ArrayList<Album>>() {
            @Override
            protected ArrayList<Album> doInBackground(Void... params) {
                return ListHelper.getInstance().getAlbumList(context);
            }

            @Override
            protected void onPostExecute(ArrayList<Album> result) {
                // onPostExecute runs on the main thread, so the fields and the adapter are only
                // changed there.
                albumList = result;
                if (albumAdapter == null) {
                    albumAdapter = new AlbumAdapter(context, albumList, AlbumFragment.this);
                    albumGridView.setAdapter(albumAdapter);
                } else {
                    albumAdapter.swap(albumList);
                    // After swap, the redraw is requested here, which rebinds every cell.
                    albumAdapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAlbumClick(Album album) {
        Intent intent = new Intent(getActivity(), AlbumDetailActivity.class);
        // The album's screen is started with the id and the name under these two keys.
        intent.putExtra(Constant.ALBUM_ID_KEY, album.getAlbumId());
        intent.putExtra(Constant.ALBUM_NAME_KEY, album.getAlbumName());
        startActivity(intent);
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
        // Only the sort item is handled here; returning true consumes it, and any other item goes
        // to the default handling.
        if (item.getItemId() == R.id.action_sort) {
            showSortAlbumDialog();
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
        if (albumList != null) {
            // albumAdapter is set in the same onPostExecute as albumList, so it is not null once
            // albumList is.
            albumAdapter.setFilter(MusicPlayerUtils.filterAlbumList(albumList, newText));
        }
        // true marks the change as handled by this listener.
        return true;
    }

    private void showSortAlbumDialog() {
        // The first button stores sort type 1 (ascending), the second type 2 (descending), each
        // with the selected index. With no albums or no selection (-1) nothing changes.
        DialogManager.showSortAlbumDialog(getActivity(), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // albumList is also null until the first load ends, which this guard covers.
                if (albumList == null || albumList.size() <= 0 || dialog.getSelectedIndex() == -1) {
                    return;
                }

                // The type is stored before the index, and update then reloads the list.
                SortPreferences.getInstance().setAlbumSortType(getActivity(), 1);
                SortPreferences.getInstance().setAlbumSort(getActivity(), dialog.getSelectedIndex());
                update();
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (albumList == null || albumList.size() <= 0 || dialog.getSelectedIndex() == -1) {
                    return;
                }

                SortPreferences.getInstance().setAlbumSortType(getActivity(), 2);
                SortPreferences.getInstance().setAlbumSort(getActivity(), dialog.getSelectedIndex());
                update();
            }
        });
    }
}
