/*
 * Shows the device's shared photos or videos as a grid of thumbnails, newest first, queried from
 * the external MediaStore files table. reloadCursor builds the query from isVideo and swaps in a
 * fresh cursor; notifyDataSetChanged calls it first, so every refresh requeries the store. getView
 * reads the row at the requested position and loads its thumbnail with Picasso. It wires a tap to
 * open the file through DownloadedActivity and a long press to a detail/remove menu. Removing a
 * file, or finding it gone, deletes its MediaStore row and refreshes. The context must be an
 * Activity, and a DownloadedActivity for taps to work.
 */
package com.meldeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.AppController;
import com.app.DownloadedActivity;
import com.plus.fb.pro.R;
import com.squareup.picasso.Picasso;
import com.utils.AppUtils;

import java.io.File;

public class MediaAdapter extends BaseAdapter {

    private Context context;
    private Activity activity;
    /**
     * Current query result; each reloadCursor replaces and closes it, and getView positions it
     * before each read.
     */
    private Cursor cursor;
    private boolean isVideo;

    CursorLoader loader;

    /**
     * Loads synchronously on the calling thread; the next reload closes the cursor it replaces.
     */
    private void reloadCursor() {
        final String[] projection = {  MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, BaseColumns._ID,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE, MediaStore.Files.FileColumns.MEDIA_TYPE};
        // Matches any path containing the standard Movies or Pictures folder name, together with
        // media_type 3 (video) or 1 (image), the MediaStore values for those kinds.
        final String selection = "_data LIKE '%" + (isVideo? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "%' AND " +
                (isVideo ? "media_type=3" : "media_type=1");
        Uri queryUri = MediaStore.Files.getContentUri("external");

        loader = new CursorLoader(context, queryUri, projection, selection, null, "date_added DESC");
        // The old cursor is closed after the new loader is built, just before its replacement is
        // loaded.
        if (cursor != null) cursor.close();
        cursor = loader.loadInBackground();
    }

    public MediaAdapter(Context context, boolean isVideo){
        this.context = context;
        this.isVideo = isVideo;
        // Throws ClassCastException if the context is not an Activity.
        activity = (Activity) context;

        reloadCursor();
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // Requery before notifying so the list views read the new row count and rows.
        reloadCursor();
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = new ViewHolder();

        // A recycled row already carries its holder; only fresh inflations look up the image
        // views.
        if(view == null){
            LayoutInflater mInflater = LayoutInflater.from(context);
            view = mInflater.inflate(R.layout.item_download, viewGroup, false);

            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.playIcon = (ImageView) view.findViewById(R.id.play);

            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();

        if(isVideo)
            holder.playIcon.setVisibility(View.VISIBLE);
        else
            holder.playIcon.setVisibility(View.GONE);

        // Column indexes are looked up by name on each bind; getColumnIndex returns -1 for a
        // column the projection lacks.
        int idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
        int  pathColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA),
                durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION),
                sizeColumn = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);

        // Moves to the requested row; all reads below come from it.
        cursor.moveToPosition(i);
        int id = cursor.getInt(idColumn);
        final String filePath = cursor.getString(pathColumn);

        // The item's URI of its own kind; this URI is also the one deleted by the click handlers.
        final Uri uri = Uri.withAppendedPath(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

        final int duration = cursor.getInt(durationColumn);
        final long size = cursor.getLong(sizeColumn);

        if(isVideo){
            // Video.Media._ID is the same _id column, so this URI equals uri for the row.
            int videoId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            Uri thumbBaseUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId + "");

            Picasso.with(context).load(thumbBaseUri).resize(120,120).into(holder.icon);
        } else {
            Picasso.with(context).load(uri).resize(120,120).into(holder.icon);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(filePath);
                // If the file is gone from disk, its stale MediaStore row is deleted and the list
                // requeried, so the tile disappears.
                if(file.exists())
                    ((DownloadedActivity)context).openMedia(filePath, isVideo);
                else {
                    AppUtils.showToast(context, "This file is deleted!");
                    context.getContentResolver().delete(uri, null, null);
                    notifyDataSetChanged();
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showFileMenu(filePath, uri, isVideo, size, duration);
                return false;
            }
        });

        return view;
    }

    private class ViewHolder{
        public ImageView icon, playIcon;
    }

    public void showFileMenu(final String path, final Uri uri, final boolean isVideo, final long size, final int duration){
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AppController.getInstance().isDark()? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);

        final CharSequence[] options = {getCapitalizedString(R.string.detail), getCapitalizedString(R.string.remove)};
        final int[] which = {0};

        builder.setTitle("").setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                which[0] = item;
            }
        });

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The choice comes from the list view's checked position, starting at 0 (detail).
                // Position 1 (remove) deletes the file on disk, then its store row, then
                // requeries; anything else shows the detail dialog.
                int position = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                if(position == 1){
                    new File(path).delete();
                    context.getContentResolver().delete(uri, null, null);
                    notifyDataSetChanged();
                }
                else
                    showDetailDialog(path, isVideo, size, duration);
            }
        };

        builder.setPositiveButton("Ok", listener);
        // An empty handler: the button only closes the dialog.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.create().show();
    }

    public void showDetailDialog(String path, boolean isVideo, long size, int duration){
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AppController.getInstance().isDark()? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);

        // Five HTML rows of blue label and black value, filled by String.format in the order type,
        // name, folder, duration or resolution, size.
        String txt = "";
        txt += "<font color='#0079ff'>%s: </font><font color='#000000'>%s</font> <br />";
        txt += "<font color='#0079ff'>%s: </font><font color='#000000'>%s</font>   <br />";
        txt += "<font color='#0079ff'>%s: </font><font color='#000000'>%s</font> <br />";
        txt += "<font color='#0079ff'>%s: </font><font color='#000000'>%s</font> <br />";
        txt += "<font color='#0079ff'>%s: </font><font color='#000000'>%s</font> <br />";

        String type = isVideo ? "Video" : "Photo", dimension= "", fileName = new File(path).getName(),
                folderName = isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES,
                dimensionOrDuration = isVideo ? getCapitalizedString(R.string.duration) : getCapitalizedString(R.string.resolution),
                sizeLabel = getCapitalizedString(R.string.size);

        // Any exception here leaves dimension empty, so that row shows a blank value.
        try{
            if(isVideo)
                dimension = AppUtils.formatDuration(duration);
            else {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // Reads only the image header: no pixels are decoded, just outWidth and outHeight.
                // If decoding fails these are -1, giving -1x-1.
                bmOptions.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(path, bmOptions);
                dimension = bmOptions.outWidth + "x" + bmOptions.outHeight;
            }
        }
        catch (Exception e){
        }

        CharSequence options = String.format(txt,
                getCapitalizedString(R.string.type), type,
                getCapitalizedString(R.string.name_file), fileName,
                getCapitalizedString(R.string.directory), folderName,
                dimensionOrDuration, dimension,
                sizeLabel, AppUtils.formatSize(size));

        builder.setTitle("Detail:").setMessage(Html.fromHtml(options.toString()));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.create().show();
    }

    /**
     * Lowercases the string and uppercases its first letter, so FILE SIZE gives File size; an
     * empty string is returned as it is.
     */
    private String getCapitalizedString(int stringId) {
        String str = context.getString(stringId);
        if (str.length() > 0) {
            str = str.toLowerCase();
            char first = str.charAt(0);
            str = first + "";
            str = str.toUpperCase();
            str += context.getString(stringId).toLowerCase().substring(1, context.getString(stringId).length());
        }
        return str;
    }
}
