/*
 * Binds Artist items into list rows and gives each row a popup menu whose actions work from the
 * artist at the row's bound position. Playing and queueing go to the player as media session
 * commands. Playlist and delete actions fetch the artist's songs through ListHelper, and tag
 * editing rewrites the files with jaudiotagger and rescans them. Two lists are kept, the one shown
 * and the tab's whole list; they start as the same list and split once setFilter installs a copy.
 * Actions that change the library end by asking the TabFragment, found by its class name, to
 * refresh.
 */
package com.melsatro.adapter;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.MainActivity;
import com.melsatro.dialog.DialogManager;
import com.melsatro.fragment.ArtistFragment;
import com.melsatro.fragment.TabFragment;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Artist;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.PlaylistUtils;
import com.melsatro.utils.SongUtils;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * List of artists with a per-item popup menu for playback, queueing, playlists, renaming the
 * artist in the files' tags and deletion. The context must be a MainActivity, as for AlbumAdapter.
 */
public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {
    private Context context;
    /**
     * The rows shown. Every position used in this class indexes this list, not the whole list.
     */
    private ArrayList<Artist> artistArrayList;
    // The tab's whole list, which its search filters; a delete removes the artist from it too.
    private ArrayList<Artist> fullArtistArrayList;
    /**
     * May be null, in which case tapping a row does nothing.
     */
    private ArtistAdapter.ItemListener mListener;

    public ArtistAdapter(Context context, ArrayList<Artist> items, ArtistAdapter.ItemListener listener) {
        this.context = context;
        // Both fields start as the caller's own list, so until setFilter runs, swap's clear and
        // refill also change that list.
        this.artistArrayList = items;
        this.fullArtistArrayList = items;
        this.mListener = listener;
    }

    /**
     * Refills the current list in place without notifying the adapter, so the caller has to
     * trigger the refresh. The data becomes the tab's whole list.
     */
    public void swap(ArrayList<Artist> data) {
        artistArrayList.clear();
        artistArrayList.addAll(data);
        fullArtistArrayList = data;
    }

    /**
     * Copies into a fresh list, so the caller's original list is left as it was.
     */
    public void setFilter(ArrayList<Artist> newList) {
        // A new list, so the whole list is no longer the one shown, and a later swap refills only
        // this copy.
        artistArrayList = new ArrayList<>();
        artistArrayList.addAll(newList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return artistArrayList.size();
    }

    @Override
    public ArtistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list, parent, false);
        return new ArtistAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ArtistAdapter.ViewHolder holder, int position) {
        // The menu listener is set again on every bind, so it carries the position from the latest
        // bind.
        holder.setData(artistArrayList.get(position));
        setArtistMenu(holder, position);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // Fast-scroll bubble label: the first character of the artist name.
        String name = artistArrayList.get(position).getArtistName();
        // An empty name gets an empty label rather than failing on charAt(0).
        if (name.length() == 0) {
            return "";
        }
        return Character.toString(name.charAt(0));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Artist artist;
        private TextView textTitle;
        private TextView textSubtitle;
        private ImageView imgMenu;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            textTitle = (TextView) itemView.findViewById(R.id.textTitle);
            textSubtitle = (TextView) itemView.findViewById(R.id.textSubtitle);
            imgMenu = (ImageView) itemView.findViewById(R.id.imgMenu);
        }

        void setData(Artist item) {
            // Kept for the click handler, which reports the artist bound last rather than a
            // position.
            artist = item;
            textTitle.setText(item.getArtistName());
            int numberOfSong = item.getNumberOfSong();
            // The count is passed twice: once to choose the plural form and once as the format
            // argument.
            textSubtitle.setText(context.getResources().getQuantityString(R.plurals.numberOfSongs,
                    numberOfSong,
                    numberOfSong));
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onArtistClick(artist);
            }
        }
    }

    private void setArtistMenu(ArtistAdapter.ViewHolder itemHolder, final int position) {
        itemHolder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new popup, anchored to the menu icon that was tapped.
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_play: {
                                play(position);
                                break;
                            }
                            case R.id.menu_play_next: {
                                sendSongList(Constant.COMMAND_ADD_LIST_TO_PLAY_NEXT, position);
                                break;
                            }
                            case R.id.menu_add_to_queue: {
                                sendSongList(Constant.COMMAND_ADD_LIST_TO_QUEUE, position);
                                break;
                            }
                            case R.id.menu_add_to_playlist: {
                                addToPlaylist(position);
                                break;
                            }
                            case R.id.menu_edit_artist: {
                                editArtist(artistArrayList.get(position));
                                break;
                            }
                            case R.id.menu_delete: {
                                delete(artistArrayList.get(position), position);
                                break;
                            }
                        }
                        return false;
                    }
                });
                popupMenu.inflate(R.menu.artist_menu);
                popupMenu.show();
            }
        });
    }

    private void play(int position) {
        // Songs are looked up by artist id, and playback starts at the first one, index 0.
        MusicPlayerUtils.playSongList((Activity) context, ListHelper.getInstance().getSongInArtist(context, artistArrayList.get(position).getArtistId()), 0);
    }

    /**
     * Only the artist id and the list type are sent; the player gets the songs itself.
     */
    private void sendSongList(String command, int position) {
        Bundle bundle = new Bundle();
        // The list type is this class's simple name, sent together with the artist id under
        // ARTIST_ID_KEY.
        bundle.putString(Constant.LIST_TYPE_KEY, ArtistAdapter.class.getSimpleName());
        bundle.putLong(Constant.ARTIST_ID_KEY, artistArrayList.get(position).getArtistId());
        MediaControllerCompat.getMediaController((Activity) context).sendCommand(command, bundle, null);
    }

    private void addToPlaylist(final int artistPosition) {
        final ArrayList<Playlist> playlistArrayList = ListHelper.getInstance().getPlayList(context, true);
        // Add a create new playlist item at beginning of playlist list
        playlistArrayList.add(0, new Playlist(-101L, context.getString(R.string.create_new_playlist), 0));

        // The placeholder at index 0 makes dialog positions equal list indices. Position 0 opens
        // the new-playlist dialog and never reads that entry's id; any other position names a real
        // playlist.
        DialogManager.showAddSongToPlaylistDialog(context, playlistArrayList, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                // create new playlist option clicked
                if (position == 0) {
                    DialogManager.showAddNewPlaylistDialog(context, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            // The new playlist's id comes from PlaylistUtils.addNewPlaylist. The
                            // playlists tab is refreshed here even when the artist had no songs to
                            // add.
                            addArtistToPlaylist(artistPosition, PlaylistUtils.addNewPlaylist(context, input.toString()));

                            TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
                            tabFragment.updatePlaylist();
                        }
                    });
                }
                // user selected a playlist in list
                else {
                    // For an existing playlist, the refresh is skipped when nothing was added.
                    if (!addArtistToPlaylist(artistPosition, playlistArrayList.get(position).getPlaylistId())) {
                        return;
                    }

                    TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
                    tabFragment.updatePlaylist();
                }
            }
        });
    }

    /**
     * Adds each song of the artist at that position to the playlist; false when it has none.
     */
    private boolean addArtistToPlaylist(int artistPosition, long playlistId) {
        long artistId = artistArrayList.get(artistPosition).getArtistId();
        ArrayList<Song> songArrayList = ListHelper.getInstance().getSongInArtist(context, artistId);
        if (songArrayList == null || songArrayList.size() == 0) {
            return false;
        }

        for (int i = 0; i < songArrayList.size(); i++) {
            // Makes one PlaylistUtils call per song, in the order ListHelper returned them.
            PlaylistUtils.addSongToPlaylist(context, songArrayList.get(i).getSongId(), playlistId);
        }
        return true;
    }

    private void editArtist(final Artist artist) {
        DialogManager.showArtistTagEditorDialog(context, artist, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                // The artist id is the one captured when the dialog opened, and the input is
                // passed on as typed.
                writeArtistTag(artist.getArtistId(), input.toString());
            }
        });
    }

    /**
     * Writes the new artist name into the tag of each of the artist's songs off the main thread,
     * then rescans the files so the media store sees the change. All tabs reload when the last
     * file has been scanned.
     */
    private void writeArtistTag(final long artistId, final String artistName) {
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
        // AsyncTasks instead of queueing behind them on the default serial executor.
        new AsyncTask<Void, Void, String[]>() {
            // Set on the background thread and read in onPostExecute. AsyncTask makes writes made
            // in doInBackground visible there.
            boolean isError = false;

            @Override
            protected String[] doInBackground(Void... params) {
                ArrayList<Song> songArrayList = ListHelper.getInstance().getSongInArtist(context, artistId);
                if (songArrayList == null || songArrayList.size() == 0) {
                    // An empty array, not null, tells onPostExecute that there was nothing to
                    // update.
                    return new String[0];
                }

                String[] songPathArray = new String[songArrayList.size()];
                try {
                    // The first file that fails stops the loop. Files already committed keep their
                    // new tags.
                    for (int i = 0; i < songArrayList.size(); i++) {
                        songPathArray[i] = songArrayList.get(i).getPath();
                        AudioFile audioFile = AudioFileIO.read(new File(songPathArray[i]));
                        // A file without a tag gets a default one created, so setField has
                        // somewhere to write.
                        Tag tag = audioFile.getTagOrCreateAndSetDefault();
                        tag.setField(FieldKey.ARTIST, artistName);
                        audioFile.commit();
                    }
                } catch (CannotReadException | IOException | ReadOnlyFileException | TagException | InvalidAudioFrameException | CannotWriteException e) {
                    e.printStackTrace();
                    // onPostExecute then shows the error toast and neither scans the files nor
                    // refreshes the tabs.
                    isError = true;
                }

                return songPathArray;
            }

            @Override
            protected void onPostExecute(final String[] songPathArray) {
                if (isError) {
                    Toast.makeText(context, context.getString(R.string.write_tag_error), Toast.LENGTH_LONG).show();
                    return;
                }

                if (songPathArray.length == 0) {
                    Toast.makeText(context, context.getString(R.string.no_song_update), Toast.LENGTH_LONG).show();
                    return;
                }

                // Scan the paths of the songs that have been updated
                final String lastPath = songPathArray[songPathArray.length - 1];
                // The callback runs once per scanned path and may arrive off the main thread. Only
                // the call for the array's last path, matched ignoring case, posts the toast and
                // refresh to the UI thread. With 3 songs, lastPath is songPathArray[2] and the
                // toast reports 3 songs.
                MediaScannerConnection.scanFile(context.getApplicationContext(), songPathArray, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.d("Scan", "Finished scanning " + path);
                                if (path.equalsIgnoreCase(lastPath)) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int numCount = songPathArray.length;
                                            String songsFound = context.getResources().getQuantityString(R.plurals.numberOfSongs, numCount, numCount);
                                            Toast.makeText(context, songsFound + " " + context.getString(R.string.has_been_updated), Toast.LENGTH_LONG).show();

                                            // The empty name refreshes every open tab.
                                            TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
                                            tabFragment.update("");
                                        }
                                    });
                                }
                            }
                        });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void delete(final Artist artist, final int position) {
        // The dialog names its target as the artist name followed by the lowercased artist label.
        DialogManager.showDeleteSongListDialog(context, artist.getArtistName() + " " + context.getString(R.string.artist).toLowerCase(), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Runs only after the dialog's button callback fires. The steps below use the
                // captured Artist's id rather than the position, which no longer points at it.
                artistArrayList.remove(position);
                fullArtistArrayList.remove(artist);
                notifyItemRemoved(position);
                // Rebinds the rows after the removed one so their menu listeners pick up the
                // shifted positions.
                notifyItemRangeChanged(position, getItemCount());

                // Songs are looked up after the row is gone. If there are none, the row stays
                // removed, but no command is sent and no tab is refreshed.
                ArrayList<Song> songArrayList = ListHelper.getInstance().getSongInArtist(context, artist.getArtistId());
                if (songArrayList == null || songArrayList.size() == 0) {
                    return;
                }

                for (int i = 0; i < songArrayList.size(); i++) {
                    SongUtils.deleteSong(context, songArrayList.get(i));
                }

                // The deleted songs leave the player's queue.
                Bundle bundle = new Bundle();
                // The whole list of deleted songs is sent as a single Gson JSON string.
                bundle.putString(Constant.SONG_LIST_KEY, new Gson().toJson(songArrayList));
                MediaControllerCompat.getMediaController((Activity) context).sendCommand(Constant.COMMAND_DELETE_SONG_LIST, bundle, null);

                // Update tabs
                TabFragment tabFragment = (TabFragment) ((MainActivity) context).getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
                tabFragment.update(ArtistFragment.class.getSimpleName());
            }
        });
    }

    /**
     * Implemented by whoever owns the list to handle a row tap; it is called with the Artist bound
     * to that row.
     */
    public interface ItemListener {
        void onArtistClick(Artist item);
    }
}
