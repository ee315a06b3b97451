package com.app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class to manage permissions for the clients.
 *
 * This class does not verify if a permission is correctly set in the AndroidManifest.
 */
public class PermissionManager {

    private static final String TAG = PermissionManager.class.getSimpleName();

    /**
     * Created lazily on the first getInstance call.
     */
    private static PermissionManager instance = null;
    private final Set<String> manifestPermissions = new HashSet<>(1);
    PermissionCallback callback;

    private PermissionManager() {
        loadManifestPermissions();
    }

    public static PermissionManager getInstance() {
        if (instance == null)
            instance = new PermissionManager();
        return instance;
    }

    /**
     * Collects the value of every public constant in Manifest.permission. field.get ignores its
     * argument for static fields. If a field cannot be read, null is added to the set.
     */
    private synchronized void loadManifestPermissions() {
        for (Field field : Manifest.permission.class.getFields()) {
            String permission = null;
            try {
                permission = (String) field.get("");
            } catch (IllegalAccessException | IllegalArgumentException e) {
                Log.e(TAG, "Could not access field", e);
            }
            manifestPermissions.add(permission);
        }
    }

    /**
     * Request the given permissions on the specified {@link PermissionCallback}
     * @param activity the current activity
     * @param permissions the requested permissions
     * @param callback the request's callback to dispatch the result
     */
    public synchronized void requestPermissions(@Nullable Activity activity, @NonNull String[] permissions, @Nullable PermissionCallback callback) {
        if (activity == null) {
            return;
        }
        // Stored so onRequestPermissionsResult can reach it. A newer request replaces the previous
        // callback.
        this.callback = callback;

        // Below M the callback gets GRANTED without any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Permission is automatically granted on sdk < 23 upon installation
            callback.dispatchResult(permissions, PermissionResult.GRANTED);
        } else {
            // Filter permissions
            List<String> deniedPermissions = findDeniedPermissions(activity, permissions, callback);

            // Names not found among the Manifest.permission values are skipped by
            // findDeniedPermissions. A request holding only those, or only already-granted ones,
            // is therefore reported as GRANTED.
            if (deniedPermissions.isEmpty()) {
                callback.dispatchResult(permissions, PermissionResult.GRANTED);
            } else {
                // Asks only for the missing permissions, with request code 1. The framework
                // delivers the answer to the activity, and it reaches the callback only through
                // onRequestPermissionsResult below.
                ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), 1);
            }
        }
    }

    /**
     * Passes the result of the current permission request on to its callback.
     */
    public synchronized void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // All or nothing: any single denial makes the whole request DENIED. An empty grantResults
        // (the request was cancelled) is DENIED too.
        boolean granted = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            granted = granted && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        callback.onResult(permissions, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    }

    @NonNull
    private List<String> findDeniedPermissions(@NonNull Activity activity, @NonNull String[] permissions,
                                               @Nullable PermissionCallback callback) {
        List<String> out = new ArrayList<>(permissions.length);
        for (String permission : permissions) {
            // skip permissions the framework does not know
            if (!manifestPermissions.contains(permission)) {
                continue;
            }

            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                out.add(permission);
            }
        }

        return out;
    }
}
