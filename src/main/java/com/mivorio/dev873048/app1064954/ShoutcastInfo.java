package com.mivorio.dev873048.app1064954;

/**
 * A stream server's status, as its SHOUTcast status page /7.html gives it:
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";

    /** The shared "no info" value, compared by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /** Reads the status page's body; null when it holds no status line. */
    public static ShoutcastInfo parse(String html) {
        String text = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.streamTitle = fields[6].trim();
        return info;
    }
}
