/*
 * Shows the genres from ListHelper in a divided list. update() loads them on a pool thread and, on
 * the main thread, creates the GenresAdapter the first time and swaps the result into it
 * afterwards. Taps come back through onGenresClick, which opens the genre's screen.
 */
package com.melsatro.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.GenresDetailActivity;
import com.melsatro.adapter.GenresAdapter;
import com.melsatro.custom_view.SimpleDividerItemDecoration;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Genres;

import java.util.ArrayList;

/**
 * The genres tab: every genre in a list. A tap opens the genre's screen.
 */
public class GenresFragment extends Fragment implements GenresAdapter.ItemListener {
    /**
     * The adapter is attached only once the first load finishes, so the list is empty until then.
     */
    private RecyclerView genresListView;
    private GenresAdapter genresAdapter;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public GenresFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_genres, container, false);

        genresListView = (RecyclerView) view.findViewById(R.id.genresList);
        genresListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        genresListView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        update();

        return view;
    }

    /**
     * Loads the genres off the main thread. The first load sets the adapter; later loads swap the
     * new list into it.
     */
    public void update() {
        Log.d("Refresh", getClass().getSimpleName());

        final Context context = getActivity();
        // Overlapping updates may run in parallel on the pool, and the result of the last to
        // finish is the one shown.
        new AsyncTask<Void, Void, ArrayList<Genres>>() {
            @Override
            protected ArrayList<Genres> doInBackground(Void... params) {
                return ListHelper.getInstance().getGenresList(context);
            }

            @Override
            protected void onPostExecute(ArrayList<Genres> result) {
                // The fragment keeps no list of its own; each result goes straight into the
                // adapter.
                if (genresAdapter == null) {
                    genresAdapter = new GenresAdapter(context, result, GenresFragment.this);
                    genresListView.setAdapter(genresAdapter);
                } else {
                    genresAdapter.swap(result);
                    genresAdapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onGenresClick(Genres genres) {
        Intent intent = new Intent(getActivity(), GenresDetailActivity.class);
        // The genre's screen is started with the id and the name under these two keys.
        intent.putExtra(Constant.GENRES_ID_KEY, genres.getGenresId());
        intent.putExtra(Constant.GENRES_NAME_KEY, genres.getGenresName());
        startActivity(intent);
    }
}
