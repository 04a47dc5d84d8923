package com.mivorio.dev873048.app1064954;

/**
 * The tags of an audio file: its title, artist, album and year, each null when the file has none.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
