/*
 * Builds and shows the app's Material Dialogs for songs, playlists, artists, cover images and
 * sorting, each from a static method that takes a Context plus the caller's callback. No state is
 * kept between calls. Every method fills a fresh MaterialDialog.Builder from string or array
 * resources and shows it at once, so the chosen action is carried out entirely by the callback the
 * caller passes in.
 */
package com.melsatro.dialog;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.R;
import com.melsatro.model.Artist;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;

import java.util.ArrayList;

public class DialogManager {
    /**
     * The content reads as the quoted song title followed by the confirmation text; a song titled
     * Intro gives "Intro" then the delete_song_confirm string. Only the positive Delete button
     * runs buttonCallback, while Cancel just closes the dialog.
     */
    public static void showDeleteSongDialog(Context context, Song song, MaterialDialog.SingleButtonCallback buttonCallback) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_song_ask))
                .content("\"" + song.getTitle() + "\" " + context.getString(R.string.delete_song_confirm))
                .positiveText(context.getString(R.string.delete))
                .negativeText(context.getString(R.string.cancel))
                .onPositive(buttonCallback)
                .show();
    }

    public static void showAddSongToPlaylistDialog(Context context, ArrayList<Playlist> playlistArrayList, MaterialDialog.ListCallback callback) {
        // Names are copied in list order, so the index the ListCallback receives can be used
        // directly with playlistArrayList.get(which). An empty list gives a titled dialog with no
        // items.
        CharSequence[] chars = new CharSequence[playlistArrayList.size()];
        for (int i = 0; i < playlistArrayList.size(); i++)
            chars[i] = playlistArrayList.get(i).getPlaylistName();
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.choose_playlist))
                .items(chars)
                .itemsCallback(callback)
                .show();
    }

    /**
     * This has the same shape as the song delete prompt, quoting the playlist name before the
     * delete_playlist_confirm text.
     */
    public static void showDeletePlaylistDialog(Context context, Playlist playlist, MaterialDialog.SingleButtonCallback callback) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_playlist_ask))
                .content("\"" + playlist.getPlaylistName() + "\" " + context.getString(R.string.delete_playlist_confirm))
                .positiveText(context.getString(R.string.delete))
                .negativeText(context.getString(R.string.cancel))
                .onPositive(callback)
                .show();
    }

    /**
     * The text box shows the playlist_name hint with no prefilled text. inputCallback gets
     * whatever was typed when Save is pressed, so any check for a blank or duplicate name has to
     * happen there.
     */
    public static void showAddNewPlaylistDialog(Context context, MaterialDialog.InputCallback inputCallback) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.new_playlist))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(context.getString(R.string.save))
                .negativeText(context.getString(R.string.cancel))
                .input(context.getString(R.string.playlist_name), "", inputCallback)
                .show();
    }

    /**
     * The title puts the current name in quotes between the rename and to strings. The input
     * starts blank rather than holding the old name, unlike the artist editor.
     */
    public static void showRenamePlaylistDialog(Context context, Playlist playlist, MaterialDialog.InputCallback inputCallback) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.rename) + " \"" + playlist.getPlaylistName() + "\" " + context.getString(R.string.to))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(context.getString(R.string.save))
                .negativeText(context.getString(R.string.cancel))
                .input(context.getString(R.string.playlist_name), "", inputCallback)
                .show();
    }

    /**
     * Items come from the change_cover_image_menu array resource, so the index handed to callback
     * follows that array's order.
     */
    public static void showChangeCoverImageDialog(Context context, MaterialDialog.ListCallback callback) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.change_image))
                .items(R.array.change_cover_image_menu)
                .itemsCallback(callback)
                .show();
    }

    /**
     * This input has no hint and is prefilled with the artist's current name. The input type ORs
     * the text class with the person-name variation so the keyboard treats the entry as a name.
     */
    public static void showArtistTagEditorDialog(Context context, Artist artist, MaterialDialog.InputCallback inputCallback) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.edit_artist))
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                .positiveText(context.getString(R.string.ok))
                .negativeText(context.getString(R.string.cancel))
                .input("", artist.getArtistName(), inputCallback)
                .show();
    }

    /**
     * The sort_song_menu items appear as single-choice rows with none preselected (-1). The two
     * buttons double as the sort direction: Ascending runs ascendingCallback and Descending runs
     * descendingCallback.
     */
    public static void showSortSongDialog(Context context, MaterialDialog.SingleButtonCallback ascendingCallback, MaterialDialog.SingleButtonCallback descendingCallback) {
        new MaterialDialog.Builder(context)
                .title(R.string.sort)
                .items(R.array.sort_song_menu)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    // Returning true accepts the tapped row. The index is ignored here, so the
                    // button callbacks must read the chosen criterion from the dialog they
                    // receive.
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        return true;
                    }
                })
                .positiveText(R.string.ascending)
                .onPositive(ascendingCallback)
                .negativeText(R.string.descending)
                .onNegative(descendingCallback)
                .show();
    }

    /**
     * This uses the same single-choice-plus-direction layout as the song sort, listing
     * sort_album_menu.
     */
    public static void showSortAlbumDialog(Context context, MaterialDialog.SingleButtonCallback ascendingCallback, MaterialDialog.SingleButtonCallback descendingCallback) {
        new MaterialDialog.Builder(context)
                .title(R.string.sort)
                .items(R.array.sort_album_menu)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        return true;
                    }
                })
                .positiveText(R.string.ascending)
                .onPositive(ascendingCallback)
                .negativeText(R.string.descending)
                .onNegative(descendingCallback)
                .show();
    }

    /**
     * This is the same layout again for artists, listing sort_artist_menu.
     */
    public static void showSortArtistDialog(Context context, MaterialDialog.SingleButtonCallback ascendingCallback, MaterialDialog.SingleButtonCallback descendingCallback) {
        new MaterialDialog.Builder(context)
                .title(R.string.sort)
                .items(R.array.sort_artist_menu)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        return true;
                    }
                })
                .positiveText(R.string.ascending)
                .onPositive(ascendingCallback)
                .negativeText(R.string.descending)
                .onNegative(descendingCallback)
                .show();
    }

    /**
     * listType is spliced into the question as given; a listType of playlist gives the
     * confirm_delete_content text, a space, then playlist?. Only Delete runs buttonCallback.
     */
    public static void showDeleteSongListDialog(Context context, String listType, MaterialDialog.SingleButtonCallback buttonCallback) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.confirm_delete))
                .content(context.getString(R.string.confirm_delete_content) + " " + listType + "?")
                .positiveText(context.getString(R.string.delete))
                .negativeText(context.getString(R.string.cancel))
                .onPositive(buttonCallback)
                .show();
    }
}
