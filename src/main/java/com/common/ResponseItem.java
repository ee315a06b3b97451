package com.common;

/**
 * A media item the page resolves: its url (once known), the key it is cached under, whether it is a
 * video, the mode it was asked for (1 to show, else to download), its title and info.
 */
public class ResponseItem {
    private String url, key, title, info;
    private boolean video;
    private int mode;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public boolean isVideo() {
        return video;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }
}
