package com.melsatro.model;

/**
 * A folder that holds songs: rootPath is its parent's path ending with the separator, so
 * rootPath + folderName is the folder's full path.
 */
public class Folder {
    private String rootPath;
    private String folderName;
    private int numberOfSong;

    public Folder(String rootPath, String folderName, int numberOfSong) {
        this.rootPath = rootPath;
        this.folderName = folderName;
        this.numberOfSong = numberOfSong;
    }

    public String getRootPath() {
        return rootPath;
    }

    public String getFolderName() {
        return folderName;
    }

    public int getNumberOfSong() {
        return numberOfSong;
    }
}
