package com.melsatro.activity;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.abstract_class.BaseActivity;
import com.melsatro.custom_view.SimpleDividerItemDecoration;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the play queue in play order, as the service last stored it, with the playing song in the
 * accent colour. Rows are dragged by their handle to move a song, tapped to play it, and removed
 * with their remove button. Every change goes to the service as a session command; the list is
 * reloaded whenever the service reports a new queue or song.
 */
public class QueueActivity extends BaseActivity {
    private ArrayList<Song> songList = new ArrayList<>();
    private int currentIndex;
    private QueueAdapter queueAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.drawer_play_queue);

        //m - Queue list setup, the drag manager wraps the adapter as in PlaylistDetailActivity
        RecyclerView queueListView = (RecyclerView) findViewById(R.id.queueList);
        RecyclerViewDragDropManager dragMgr = new RecyclerViewDragDropManager();
        queueAdapter = new QueueAdapter();

        queueListView.addItemDecoration(new SimpleDividerItemDecoration(this));
        queueListView.setLayoutManager(new LinearLayoutManager(this));
        dragMgr.attachRecyclerView(queueListView);
        queueListView.setAdapter(dragMgr.createWrappedAdapter(queueAdapter));

        // The stored queue shows at once; the hooks below refresh it once the service is reached.
        updateQueue();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void serviceConnected(MediaControllerCompat mediaControllerCompat) {
        updateQueue();
    }

    @Override
    protected void metadataChanged(MediaMetadataCompat metadata) {
        updateQueue();
    }

    @Override
    protected void queueChanged(List<MediaSessionCompat.QueueItem> queue) {
        updateQueue();
    }

    //m - Reload the queue and the current position from Preferences (the service writes both):
    private void updateQueue() {
        songList.clear();
        ArrayList<Song> queue = Preferences.getInstance().loadQueue(this);
        if (queue != null) {
            songList.addAll(queue);
        }

        //- Add stable Id: positions, renumbered on each reload (one song may be queued twice)
        for (int i = 0; i < songList.size(); i++) {
            songList.get(i).setStableId(i);
        }

        currentIndex = Preferences.getInstance().loadSongIndex(this);
        queueAdapter.notifyDataSetChanged();
    }

    private void sendCommand(String command, Bundle bundle) {
        // No controller before the browser is connected; serviceConnected reloads the list then.
        if (MediaControllerCompat.getMediaController(this) != null) {
            MediaControllerCompat.getMediaController(this).sendCommand(command, bundle, null);
        }
    }

    /**
     * The rows of the queue. Positions are read from the holder at click time, since drags and
     * removes shift them.
     */
    private class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.ViewHolder>
            implements DraggableItemAdapter<QueueAdapter.ViewHolder> {

        QueueAdapter() {
            // The drag manager's wrapper refuses an adapter without stable ids.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return songList.size();
        }

        @Override
        public long getItemId(int position) {
            return songList.get(position).getStableId();
        }

        @Override
        public QueueAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_queue, parent, false);
            return new QueueAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(QueueAdapter.ViewHolder holder, int position) {
            Song song = songList.get(position);
            holder.textTitle.setText(song.getTitle());
            holder.textSubtitle.setText(song.getArtistName());

            // The playing song: title bold in the accent colour
            if (position == currentIndex) {
                holder.textTitle.setTextColor(Utils.getThemeColor(QueueActivity.this, R.attr.colorAccent));
                holder.textTitle.setTypeface(null, Typeface.BOLD);
            } else {
                holder.textTitle.setTextColor(holder.defaultTitleColor);
                holder.textTitle.setTypeface(null, Typeface.NORMAL);
            }
        }

        /**
         * A drag starts only from the handle, whose bounds are relative to the row like x and y.
         */
        @Override
        public boolean onCheckCanStartDrag(QueueAdapter.ViewHolder holder, int position, int x, int y) {
            View handle = holder.imgDragHandle;
            return x >= handle.getLeft() && x <= handle.getRight()
                    && y >= handle.getTop() && y <= handle.getBottom();
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(QueueAdapter.ViewHolder holder, int position) {
            // null means the whole list
            return null;
        }

        /**
         * Called once when the drop ends. The wrapper adapter moves the row itself; the list is
         * moved here and the service moves its queue.
         */
        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            Song song = songList.remove(fromPosition);
            songList.add(toPosition, song);

            Bundle bundle = new Bundle();
            bundle.putInt(Constant.MOVE_FROM_POSITION_KEY, fromPosition);
            bundle.putInt(Constant.MOVE_TO_POSITION_KEY, toPosition);
            sendCommand(Constant.COMMAND_MOVE_SONG, bundle);
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            return true;
        }

        @Override
        public void onItemDragStarted(int position) {
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            notifyDataSetChanged();
        }

        class ViewHolder extends AbstractDraggableItemViewHolder implements View.OnClickListener {
            private TextView textTitle;
            private TextView textSubtitle;
            private ImageView imgDragHandle;
            private ImageView imgRemove;
            private ColorStateList defaultTitleColor;

            ViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                textTitle = (TextView) itemView.findViewById(R.id.textTitle);
                textSubtitle = (TextView) itemView.findViewById(R.id.textSubtitle);
                imgDragHandle = (ImageView) itemView.findViewById(R.id.imgDragHandle);
                imgRemove = (ImageView) itemView.findViewById(R.id.imgRemove);
                // Kept to restore a row that no longer holds the playing song
                defaultTitleColor = textTitle.getTextColors();

                imgRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }

                        songList.remove(position);
                        notifyItemRemoved(position);

                        Bundle bundle = new Bundle();
                        bundle.putInt(Constant.SONG_INDEX_KEY, position);
                        sendCommand(Constant.COMMAND_REMOVE_FROM_QUEUE, bundle);
                    }
                });
            }

            /**
             * Plays this song of the queue; the queue itself stays as it is.
             */
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean(Constant.LIST_CHANGE_KEY, false);
                bundle.putInt(Constant.SONG_INDEX_KEY, position);
                sendCommand(Constant.COMMAND_SONG_SELECTED, bundle);
            }
        }
    }
}
