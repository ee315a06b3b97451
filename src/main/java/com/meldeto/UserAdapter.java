/*
 * Lists the caller's UserAccount objects with a name, a transformed avatar, an optional delete
 * button and a lock icon. showDelete decides for the whole list whether delete buttons appear.
 * Tapping one hands that row's account to MainActivity.removeUser, so the context must be a
 * MainActivity. The list is held by reference, so changes to it show once the adapter is notified.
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
import com.common.AvatarTransform;
import com.common.UserAccount;
import com.plus.fb.pro.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class UserAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;
    ArrayList<UserAccount> users = new ArrayList<>();
    boolean showDelete;

    public UserAdapter(Context context, ArrayList<UserAccount> users, boolean showDelete){
        this.context = context;
        this.users = users;
        this.showDelete = showDelete;

        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return getUser(i);
    }

    public UserAccount getUser(int index){
        return users.get(index);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if(view == null){
            view = inflater.inflate(R.layout.adapter_user, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();

        final UserAccount user = users.get(i);
        holder.nameView.setText(user.getName());

        // A stored avatar URL takes precedence; otherwise the picture is requested from the Graph
        // API by the account id.
        if(user.getAvatarUrl() != null)
            Picasso.with(context).load(user.getAvatarUrl()).transform(new AvatarTransform()).into(holder.avatarView);
        else{
            String avatarUrl = String.format("https://graph.facebook.com/%s/picture?type=normal", user.getId() + "");
            Picasso.with(context).load(avatarUrl).transform(new AvatarTransform()).into(holder.avatarView);
        }

        // The listener is rebuilt on every bind, so a recycled row deletes the account it now
        // shows, not the one it was first made for.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)context).removeUser(user);
            }
        });

        if(showDelete)
            holder.deleteButton.setVisibility(View.VISIBLE);
        else
            holder.deleteButton.setVisibility(View.GONE);

        // The lock shows for any non-null passcode; visibility is set both ways because rows are
        // recycled.
        if(user.getPasscode() != null)
            holder.lockIcon.setVisibility(View.VISIBLE);
        else
            holder.lockIcon.setVisibility(View.GONE);

        return view;
    }

    private class ViewHolder{
        TextView nameView;
        ImageView avatarView, deleteButton, lockIcon;

        public ViewHolder(View view){
            lockIcon  = (ImageView) view.findViewById(R.id.lock);
            nameView = (TextView) view.findViewById(R.id.user_name);
            avatarView = (ImageView) view.findViewById(R.id.avatar);
            deleteButton = (ImageView) view.findViewById(R.id.delete);
        }
    }
}
