/*
 * Holds one genre's id, name and song count, all fixed by the constructor and exposed only through
 * getters.
 */
package com.melsatro.model;

public class Genres {
    private long genresId;
    private String genresName;
    private int numberOfSong;

    public Genres(long genresId, String genresName, int numberOfSong) {
        this.genresId = genresId;
        this.genresName = genresName;
        this.numberOfSong = numberOfSong;
    }

    public long getGenresId() {
        return genresId;
    }

    public String getGenresName() {
        return genresName;
    }

    public int getNumberOfSong() {
        return numberOfSong;
    }
}
