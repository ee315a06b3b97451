/*
 * Lists video path strings, each row showing the raw path with a play and a download button. Both
 * buttons call into MainActivity, playVideo or startDownload with the path, and then dismiss its
 * videoDialog. The context must therefore be a MainActivity; the cast in the constructor throws
 * ClassCastException otherwise.
 */
package com.meldeto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.MainActivity;
import com.plus.fb.pro.R;

import java.util.ArrayList;

public class VideoListAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;
    /**
     * Held by reference; getCount and getView read it by position on every call.
     */
    ArrayList<String> paths = new ArrayList<>();
    MainActivity mainActivity;

    public VideoListAdapter(Context context, ArrayList<String> paths){
        this.context = context;
        this.paths = paths;

        inflater = LayoutInflater.from(this.context);
        mainActivity = (MainActivity) context;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int i) {
        return getPath(i);
    }

    public String getPath(int index){
        return paths.get(index);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if(view == null){
            view = inflater.inflate(R.layout.list_video, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();

        final String path = paths.get(i);
        holder.titleView.setText(path);

        // Listeners are replaced on every bind, so a recycled row acts on the path it now shows.
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The video plays before videoDialog is dismissed, which must be non-null
                // by then.
                mainActivity.playVideo(path);
                mainActivity.videoDialog.dismiss();
            }
        });

        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The true flag and the tapped button view go to startDownload as given.
                mainActivity.startDownload(path, true, view);
                mainActivity.videoDialog.dismiss();

            }
        });

        return view;
    }

    private class ViewHolder{
        TextView titleView;
        ImageView playButton, downloadButton;

        public ViewHolder(View view){
            titleView = (TextView) view.findViewById(R.id.title);
            playButton = (ImageView) view.findViewById(R.id.play);
            downloadButton = (ImageView) view.findViewById(R.id.download);
        }
    }
}
