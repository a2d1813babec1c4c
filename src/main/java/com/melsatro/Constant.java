/*
 * Shared constants for the app: repeat modes, list-type codes, bundle and extra keys, command
 * names and intent actions. The activities read and write these values, for example the album
 * extras and the foreground/background broadcast. Keeping every key in one place means the code
 * that sends a value and the code that reads it use the same string.
 */
package com.melsatro;

public class Constant {

    /**
     * Three repeat modes, numbered 0 to 2, with NO_REPEAT as the zero value.
     */
    public static final short NO_REPEAT = 0;
    public static final short REPEAT_ALL_SONG = 1;
    public static final short REPEAT_THIS_SONG = 2;

    /**
     * A sentinel playlist id of -1, the only negative value among the short constants here.
     */
    public static final short RECENTLY_ADDED_PLAYLIST_ID = -1;

    /**
     * Six distinct codes, from 0 to 5, one for each kind of list.
     */
    public static final short TRACK_ID = 0;
    public static final short ALBUM_ID = 1;
    public static final short ARTIST_ID = 2;
    public static final short GENRE_ID = 3;
    public static final short PLAYLIST_ID = 4;
    public static final short FOLDER_ID = 5;

    /**
     * Keys for bundle and intent-extra values, such as the album id and name that
     * AlbumDetailActivity reads. Each string is its constant's name in lower case, so two keys
     * never share a string.
     */
    public static final String SONG_INDEX_KEY = "song_index_key";
    public static final String SONG_OBJECT_KEY = "song_object_key";
    public static final String AUDIO_SESSION_ID_KEY = "audio_session_id_key";
    public static final String SONG_ID_KEY = "song_id_key";
    public static final String SHUFFLE_KEY = "shuffle_key";

    public static final String LIST_TYPE_KEY = "list_type_key";
    public static final String SONG_LIST_KEY = "song_list_key";
    public static final String SONG_PATH_KEY = "song_path_key";
    public static final String GENRES_ID_KEY = "genres_id_key";
    public static final String GENRES_NAME_KEY = "genres_name_key";
    public static final String ARTIST_ID_KEY = "artist_id_key";
    public static final String ARTIST_NAME_KEY = "artist_name_key";
    public static final String ALBUM_ID_KEY = "album_id_key";
    public static final String ALBUM_NAME_KEY = "album_name_key";
    public static final String PLAYLIST_ID_KEY = "playlist_id_key";
    public static final String PLAYLIST_NAME_KEY = "playlist_name_key";
    public static final String ROOT_FOLDER_PATH_KEY = "root_folder_path_key";
    public static final String ROOT_FOLDER_NAME_KEY = "root_folder_name_key";
    public static final String FULL_FOLDER_PATH_KEY = "full_folder_path_key";

    /**
     * Command names, one distinct string for each queue, delete, equalizer, shuffle and selection
     * request.
     */
    public static final String COMMAND_ADD_TO_QUEUE = "command_add_to_queue";
    public static final String COMMAND_ADD_LIST_TO_QUEUE = "command_add_list_to_queue";
    public static final String COMMAND_ADD_LIST_TO_PLAY_NEXT = "command_add_list_to_play_next";
    public static final String COMMAND_PLAY_NEXT = "command_play_next";
    public static final String COMMAND_DELETE_SONG = "command_delete_song";
    public static final String COMMAND_DELETE_SONG_LIST = "command_delete_song_list";
    public static final String COMMAND_START_EQUALIZER = "command_start_equalizer";

    public static final String COMMAND_SHUFFLE_ON = "command_shuffle_on";
    public static final String COMMAND_SHUFFLE_OFF = "command_shuffle_off";

    public static final String COMMAND_SONG_SELECTED = "command_song_selected";

    /**
     * The move command goes with the two position keys that follow, one for the source index and
     * one for the target index.
     */
    public static final String COMMAND_MOVE_SONG = "command_move_song";
    public static final String MOVE_FROM_POSITION_KEY = "move_from_position_key";
    public static final String MOVE_TO_POSITION_KEY = "move_to_position_key";

    public static final String COMMAND_REMOVE_FROM_QUEUE = "command_remove_from_queue";

    /**
     * Unlike the plain keys above, the action strings carry a dotted package-style prefix, as
     * Android intent actions usually do.
     */
    public static final String ACTION_PLAY_PAUSE = "com.musicplayer.new.ACTION_PLAY_PAUSE";
    public static final String ACTION_NEXT = "com.musicplayer.new.ACTION_NEXT";
    public static final String ACTION_PREVIOUS = "com.musicplayer.new.ACTION_PREVIOUS";
    public static final String ACTION_STOP = "com.musicplayer.new.ACTION_STOP";

    public static final String LIST_CHANGE_KEY = "list_change_key";

    public static final String ACTION_UPDATE_WIDGET_METADATA = "com.musicplayer.new.update.metadata";
    public static final String ACTION_UPDATE_WIDGET_STATE = "com.musicplayer.new.update.state";

    /**
     * The action that BaseActivity broadcasts when the app as a whole goes to the foreground or
     * the background.
     */
    public static final String BROADCAST_FOREGROUND_BACKGROUND = "com.musicplayer.new.broadcast_foreground_background";

    /**
     * A boolean extra: true when the last started activity stops (background), false when the
     * first one starts (foreground).
     */
    public static final String FOREGROUND_BACKGROUND_RESULT_KEY = "foreground_background_result_key";
}
