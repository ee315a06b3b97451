package com.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Opens the system picker for the web page's file input and hands the picked file, or null when
 * nothing was picked, back to the page.
 */
public class FileChooser {
    static final int REQUEST_CODE = 10346;
    private final Activity activity;
    private ValueCallback<Uri> callback;

    public FileChooser(Activity activity) {
        this.activity = activity;
    }

    public void open(ValueCallback<Uri> callback, String acceptType) {
        if (this.callback != null) {
            this.callback.onReceiveValue(null);
        }
        this.callback = callback;
        String[] types = acceptType == null ? new String[0] : acceptType.split(";");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(types.length == 1 && !types[0].isEmpty() ? types[0] : "*/*");
        if (types.length > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        }
        activity.startActivityForResult(Intent.createChooser(intent, "Choose a file"), REQUEST_CODE);
    }

    /*True when the result was the picker's*/
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return false;
        }
        callback.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
        callback = null;
        return true;
    }
}
