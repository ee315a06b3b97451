/*
 * Lists pages read from a stored JSON array under the key top_25, showing each entry's name, genre
 * and Graph API avatar. Tapping a row loads that page's mobile videos address through
 * AppController and then dismisses the dialog given to setDialog, so setDialog must be called
 * before any row can be tapped. Each bind reads the array directly by position.
 */
package com.meldeto;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.AppController;
import com.common.AvatarTransform;
import com.common.UserAccount;
import com.plus.fb.pro.R;
import com.squareup.picasso.Picasso;
import com.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class TopPagesAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;

    JSONArray pages = new JSONArray();
    private AlertDialog dialog;

    public TopPagesAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(this.context);

        try{
            // If the stored JSON is missing or fails to parse, pages stays empty.
            pages = new JSONArray(AppUtils.readText(context, "top_25"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // Row count is the array length, 0 when loading failed.
        return pages.length();
    }

    @Override
    public Object getItem(int i) {
        return getPage(i);
    }

    public UserAccount getPage(int index){
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if(view == null){
            view = inflater.inflate(R.layout.top_adapter, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();

        // A missing name or genre shows empty; a row missing its id opens nothing.
        try {
            // getJSONObject throws JSONException if the element at i is not an object, which sends
            // control to the catch.
            holder.nameView.setText(pages.getJSONObject(i).optString("name"));
            holder.genreView.setText(pages.getJSONObject(i).optString("genre"));

            final String pageId = pages.getJSONObject(i).getString("id"),
                    url = "https://m.facebook.com/pg/" + pageId + "/videos/",
                    avatarUrl = String.format("https://graph.facebook.com/%s/picture?type=normal", pageId);
            // AvatarTransform is applied to the loaded picture before it is shown.
            Picasso.with(context).load(avatarUrl).transform(new AvatarTransform()).into(holder.avatarView);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppController.getInstance().loadUrl(url);
                    dialog.dismiss();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // Clears any listener a recycled row still carries from an earlier position, so a
            // broken entry opens nothing.
            view.setOnClickListener(null);
        }

        return view;
    }

    /**
     * Stores the dialog that row taps dismiss after loading a page.
     */
    public void setDialog(AlertDialog dialog){
        this.dialog = dialog;
    }

    private class ViewHolder{
        TextView nameView, genreView;
        ImageView avatarView;

        public ViewHolder(View view){
            nameView = (TextView) view.findViewById(R.id.user_name);
            avatarView = (ImageView) view.findViewById(R.id.avatar);
            genreView = (TextView) view.findViewById(R.id.genre);
        }
    }
}
