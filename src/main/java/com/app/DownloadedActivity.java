package com.app;

/**
 * Gallery of the downloaded photos and videos.
 */
public class DownloadedActivity extends BaseActivity {
    public void openMedia(String path, boolean isVideo) {
    }
}
