package com.app.permission;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

/**
 * Base class to handle permission request's results.
 */
public abstract class PermissionCallback {

    private static final String TAG = PermissionCallback.class.getSimpleName();

    /**
     * Results are always posted to the main looper. Callbacks therefore run on the main thread,
     * after the dispatching call has returned.
     */
    private Looper mainLooper = Looper.getMainLooper();

    /**
     * Decides the outcome for permissions that were not found; true counts them as granted.
     */
    public synchronized boolean shouldShowRationale(String[] permissions) {
        // Returning true by default means NOT_FOUND results reach onPermissionsGranted unless this
        // is overridden.
        return true;
    }

    /**
     * Maps a framework result code to a {@link PermissionResult} and dispatches it.
     */
    @CallSuper
    protected final synchronized boolean onResult(@NonNull String[] permissions, int resultCode) {
        // Only PERMISSION_GRANTED maps to GRANTED, and every other code maps to DENIED.
        return resultCode == PackageManager.PERMISSION_GRANTED ? dispatchResult(permissions, PermissionResult.GRANTED) : dispatchResult(permissions, PermissionResult.DENIED);
    }

    /**
     * Posts the matching callback on the main thread. Returns false if the result is not known.
     */
    @CallSuper
    protected final synchronized boolean dispatchResult(@NonNull String[] permissions, PermissionResult permissionResult) {
        boolean result = true;
        if (permissionResult == PermissionResult.GRANTED) {
            new Handler(mainLooper).post(new Runnable() {
                @Override
                public void run() {
                    onPermissionsGranted();
                }
            });
        } else if (permissionResult == PermissionResult.DENIED) {
            new Handler(mainLooper).post(new Runnable() {
                @Override
                public void run() {
                    onPermissionsDenied();
                }
            });
        } else if (permissionResult == PermissionResult.NOT_FOUND) {
            if (shouldShowRationale(permissions)) {
                new Handler(mainLooper).post(new Runnable() {
                    @Override
                    public void run() {
                        onPermissionsGranted();
                    }
                });
            } else {
                new Handler(mainLooper).post(new Runnable() {
                    @Override
                    public void run() {
                        onPermissionsDenied();
                    }
                });
            }

        } else {
            // Reached only for a null permissionResult, because all three enum values are handled
            // above.
            result = false;
        }

        return result;
    }

    /**
     * Called on the main thread when the permissions have been denied.
     */
    public abstract void onPermissionsDenied();

    /**
     * Called on the main thread for GRANTED, and for NOT_FOUND when shouldShowRationale returns
     * true.
     */
    public abstract void onPermissionsGranted();
}
