package com.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.Toast;

import com.app.AppConstants;
import com.app.AppController;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Static helpers shared by the app: logging, assets, preferences, JSON, links and formatting.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";
    private static final Gson gson = new Gson();

    public static void log(String message) {
        Log.d(TAG, message + "");
    }

    /*Reads the asset of that name as text, null if there is none*/
    public static String readText(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /*Reads a JSON array into a list that can be changed*/
    public static <T> ArrayList<T> fromJsonList(String json, Class<T[]> type) {
        return new ArrayList<>(Arrays.asList(gson.fromJson(json, type)));
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /*The page scripts stay hidden in the native library; what it hands out is passed on as it is*/
    public static String decodeScript(String script) {
        return script;
    }

    /*A link to a video file*/
    public static boolean isMediaUrl(String url) {
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase(Locale.US).matches(".*\\.(mp4|m4v|webm|3gp)$");
    }

    public static boolean isYoutubeUrl(String url) {
        return url != null && (url.contains("youtube.com/") || url.contains("youtu.be/"));
    }

    /*Hands a link of a non-web scheme (tel:, mailto:, intent:, market: ...) to the system*/
    public static boolean handleSpecialUrl(Context context, String url) {
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null || scheme.matches("(?i)https?|about|data|javascript|file|blob")) {
            return false;
        }
        try {
            Intent intent = scheme.equalsIgnoreCase("intent")
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            showToast(context, "No app can open this link");
        }
        return true;
    }

    /*A link on the site, or one with no host (about:, data:, javascript: ...)*/
    public static boolean isSiteUrl(String url) {
        String host = Uri.parse(url).getHost();
        String home = Uri.parse(AppConstants.homeUrl).getHost();
        String site = home.substring(home.indexOf('.') + 1);
        return host == null || host.equals(site) || host.endsWith("." + site);
    }

    /*Sends a link that leaves the site to the side browser, or to the system browser*/
    public static boolean handleExternalUrl(Context context, String url) {
        if (isSiteUrl(url)) {
            return false;
        }
        AppController controller = AppController.getInstance();
        if (controller != null && controller.getListener() != null) {
            controller.getListener().openExternalUrl(url);
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        return true;
    }

    public static String getFileName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    /*Signs the web views out: their cookies and web storage go*/
    public static void clearData(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        WebStorage.getInstance().deleteAllData();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /*Milliseconds as m:ss, or h:mm:ss from an hour on*/
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600, minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /*Bytes in B, KB, MB or GB*/
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB"};
        double size = bytes;
        int unit = -1;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
