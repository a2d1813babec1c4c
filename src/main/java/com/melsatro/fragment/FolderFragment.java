/*
 * Shows the folders from ListHelper in a divided list. update() loads them on a pool thread and,
 * on the main thread, creates the FolderAdapter the first time and swaps the result into it
 * afterwards. Taps come back through onFolderClick, which opens the folder's screen.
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
import com.melsatro.activity.FolderDetailActivity;
import com.melsatro.adapter.FolderAdapter;
import com.melsatro.custom_view.SimpleDividerItemDecoration;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Folder;

import java.util.ArrayList;

/**
 * The folders tab: every folder that holds songs. A tap opens the folder's screen.
 */
public class FolderFragment extends Fragment implements FolderAdapter.ItemListener {
    /**
     * The adapter is attached only once the first load finishes, so the list is empty until then.
     */
    private RecyclerView folderListView;
    private FolderAdapter folderAdapter;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public FolderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folder, container, false);

        folderListView = (RecyclerView) view.findViewById(R.id.folderList);
        folderListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        folderListView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        update();

        return view;
    }

    /**
     * Loads the folders off the main thread. The first load sets the adapter; later loads swap
     * the new list into it.
     */
    public void update() {
        Log.d("Refresh", getClass().getSimpleName());

        final Context context = getActivity();
        // Overlapping updates may run in parallel on the pool, and the result of the last to
        // finish is the one shown.
        new AsyncTask<Void, Void, ArrayList<Folder>>() {
            @Override
            protected ArrayList<Folder> doInBackground(Void... params) {
                return ListHelper.getInstance().getFolderList(context);
            }

            @Override
            protected void onPostExecute(ArrayList<Folder> result) {
                // The fragment keeps no list of its own; each result goes straight into the
                // adapter.
                if (folderAdapter == null) {
                    folderAdapter = new FolderAdapter(context, result, FolderFragment.this);
                    folderListView.setAdapter(folderAdapter);
                } else {
                    folderAdapter.swap(result);
                    folderAdapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onFolderClick(Folder folder) {
        // The detail screen appends the name to the root path, which ends with the separator.
        Intent intent = new Intent(getActivity(), FolderDetailActivity.class);
        // The path and the name are sent separately under these two keys.
        intent.putExtra(Constant.ROOT_FOLDER_PATH_KEY, folder.getRootPath());
        intent.putExtra(Constant.ROOT_FOLDER_NAME_KEY, folder.getFolderName());
        startActivity(intent);
    }
}
