/*
 * Holds one playlist's id, name and song count; the constructor sets them and nothing changes them
 * afterward, as only getters are offered.
 */
package com.melsatro.model;

public class Playlist {
    private long playlistId;
    private String playlistName;
    private int numberOfSong;

    public Playlist(long playlistId, String playlistName, int numberOfSong) {
        this.playlistId = playlistId;
        this.playlistName = playlistName;
        this.numberOfSong = numberOfSong;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public int getNumberOfSong() {
        return numberOfSong;
    }
}
