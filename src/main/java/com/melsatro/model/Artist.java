/*
 * Holds one artist's id, name and song count, set once by the constructor and read through
 * getters; there are no setters.
 */
package com.melsatro.model;

public class Artist {
    private long artistId;
    private String artistName;
    private int numberOfSong;

    public Artist(long artistId, String artistName, int numberOfSong) {
        this.artistId = artistId;
        this.artistName = artistName;
        this.numberOfSong = numberOfSong;
    }

    public long getArtistId() {
        return artistId;
    }

    public String getArtistName() {
        return artistName;
    }

    public int getNumberOfSong() {
        return numberOfSong;
    }
}
