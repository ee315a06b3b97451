package com.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Posts the status-bar notification of the page's new items.
 */
public class MyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
