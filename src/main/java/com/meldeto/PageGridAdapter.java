/*
 * Backs a grid of PageItems that can be narrowed by category and name. allPages holds the caller's
 * list itself, while filteredPages starts as a shallow copy and is what getCount, getPage and
 * getView read. filter rebuilds that copy from allPages and notifies the grid. Each cell shows the
 * item's name, category and Graph API profile picture.
 */
package com.meldeto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.PageItem;
import com.plus.fb.pro.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PageGridAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;
    /**
     * Held by reference, so changes the caller makes to the list show up at the next filter.
     */
    ArrayList<PageItem> allPages = new ArrayList<>();
    ArrayList<PageItem> filteredPages = new ArrayList<>();

    public PageGridAdapter(Context context, ArrayList<PageItem> pages){
        this.allPages = pages;
        this.context = context;

        inflater = LayoutInflater.from(this.context);
        // A clone, so filter's clear() empties the copy and not the caller's list.
        filteredPages = (ArrayList<PageItem>) pages.clone();
    }

    @Override
    public int getCount() {
        return filteredPages.size();
    }

    @Override
    public Object getItem(int i) {
        return getPage(i);
    }

    public PageItem getPage(int index){
        return filteredPages.get(index);
    }

    public void filter(String cat, String text){
        // Name matching ignores case: text NEWS keeps a page named Daily News, provided its
        // categories contain cat.
        text = text.toLowerCase();
        filteredPages.clear();

        for(int i = 0; i < allPages.size(); i++){
            if(allPages.get(i).getCategories().contains(cat) && allPages.get(i).getName().toLowerCase().contains(text)){
                filteredPages.add(allPages.get(i));
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if(view == null){
            view = inflater.inflate(R.layout.grid_for_top_page, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();

        PageItem item = filteredPages.get(i);

        String smallAvatarUrl = String.format("https://graph.facebook.com/%s/picture?type=large", item.getId() + "");
        // The placeholder avatar shows while the picture loads.
        Picasso.with(context).load(smallAvatarUrl).placeholder(R.drawable.ic_default_avatar).into(holder.iconView);
        holder.titleView.setText(item.getName());
        holder.categoryView.setText(item.getCategory());

        return view;
    }

    private class ViewHolder{
        TextView titleView, categoryView;
        ImageView iconView;

        public ViewHolder(View view){
            titleView = (TextView) view.findViewById(R.id.title);
            categoryView = (TextView) view.findViewById(R.id.category);
            iconView = (ImageView) view.findViewById(R.id.icon);
        }
    }
}
