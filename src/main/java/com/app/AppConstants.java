package com.app;

/**
 * The app's settings. AppController fills them from the native library's JSON at start (Gson sets
 * the static fields by name); a field starts with a value only where the Java side needs one.
 */
public class AppConstants {
    public static String homeUrl = "https://m.facebook.com/";
    public static String avatarUrlFormat = "https://graph.facebook.com/%s/picture?type=normal";
    public static String mimeType = "text/html";
    public static String encoding = "UTF-8";
    public static String redirectMarker = "l.facebook.com/l.php";
    public static String redirectMarkerAlt = "lm.facebook.com/l.php";
    public static String broadcastAction = "com.app.ACTION_NOTIFY";
    public static String extraType = "type";
    public static String extraCounts = "counts";
    public static String downloadedTitle = "downloaded";
    public static String loginRequiredMessage = "No network: connect to sign in";
    public static String dialogTitle = "Choose";
    public static String actionLabel = "Open";
    public static String videoActionLabel = "Play";
    public static String neutralLabel = "Download";
    public static String cancelLabel = "Cancel";
    public static long[] retryDelaysMillis = {60000, 120000, 300000, 600000};

    // Read only by the hidden scripts and the native calls: set from the native library's JSON.
    public static String mainUserAgent, basicUserAgent, dataUserAgent, secondaryWebSetting;
    public static String baseUrl, dataHtml, loadingTitle, jsInterfaceName;
    public static String defaultScriptKey, cancelScriptKey, chatScriptKey, commandKey;
    public static String pageKey, requestParamKey, accountParamKey, resetParamKey;
}
