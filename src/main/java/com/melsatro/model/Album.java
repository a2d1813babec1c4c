/*
 * Holds one album's id, album and artist names and song count; the constructor sets all four and
 * only getters are offered, so the values never change afterward.
 */
package com.melsatro.model;

public class Album {
    private long albumId;
    private String albumName;
    private String artistName;
    private int numberOfSong;

    public Album(long albumId, String albumName, String artistName, int numberOfSong) {
        this.albumId = albumId;
        this.albumName = albumName;
        this.artistName = artistName;
        this.numberOfSong = numberOfSong;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getArtistName() {
        return artistName;
    }

    public int getNumberOfSong() {
        return numberOfSong;
    }
}
