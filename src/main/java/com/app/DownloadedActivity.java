package com.app;

import android.os.Bundle;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.meldeto.MediaAdapter;
import com.plus.fb.pro.R;

/**
 * Gallery of the downloaded photos and videos.
 */
public class DownloadedActivity extends BaseActivity {
    GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded);
        gridView = (GridView) findViewById(R.id.media_grid);
        gridView.setAdapter(new MediaAdapter(this, false));

        // The switch replaces the grid's adapter with one of the other kind.
        ((RadioGroup) findViewById(R.id.media_switch)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                gridView.setAdapter(new MediaAdapter(DownloadedActivity.this, checkedId == R.id.videos));
            }
        });
    }

    /*A tap on a grid item whose file exists*/
    public void openMedia(String path, boolean isVideo) {
        if (isVideo) playVideo(path);
        else viewPhoto(path);
    }
}
