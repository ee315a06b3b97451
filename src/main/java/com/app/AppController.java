/*
 * Keeps one set of web views alive for the whole process and connects them to whichever screen is
 * attached at the moment. At startup the native library is loaded, constants are parsed from a
 * native string, four web views are created and set up, and three of them load their first page.
 * The main view sits on a mutable context wrapper, so attachView can rebase it onto a host screen
 * and resetState can rebase it back onto the application. Page scripts call back into this object
 * through its JavaScript interface methods and share state through the parameters, stories and
 * postParams maps, with most UI work posted to the main looper. Item resolution runs from
 * selectAction to sendResponse, which either reuses a cached URL or stores the item as a parameter
 * and runs a command in the data or manifest view, whose script answers through response.
 */
package com.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.app.permission.PermissionCallback;
import com.app.permission.PermissionManager;
import com.common.ResponseItem;
import com.common.UserAccount;
import com.utils.AppUtils;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 *         <p>
 *         Application class holding the shared web views and their state
 *         </p>
 */
public class AppController extends Application {
    static {
        // Runs once when the class is loaded, before onCreate, so the native methods getKeyJni,
        // jQuery and build are bound before onCreate calls build.
        System.loadLibrary("app");
    }

    /**
     * The handler that was in place before crashHandler replaced it; it is captured in onCreate.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Set in onCreate and used by showToast, whose runnable runs later on the main thread.
     */
    private static Context appContext;
    /**
     * Index into AppConstants.retryDelaysMillis; incrementRetryCount raises it with no limit, and
     * getRetryDelay pulls it back to the last index.
     */
    private int retryCount = 0;//Current number of times of retries
    /**
     * Bound to the main looper. JavaScript interface calls arrive on a WebView background thread,
     * so work that touches views or dialogs is posted here.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * manifestFailed is set by onReceivedError for the manifest view and cleared by onPageStarted,
     * reloadMbasic, sendResponse and resetState; builtInEnabled is restored from and saved to
     * preferences under builtInKey.
     */
    private boolean manifestFailed = false, builtInEnabled = true;//manifestFailed is set true if there was error loading the manifest page
    /**
     * Base context of mainWebView only; attachView points it at the host screen and resetState
     * points it back at the application, so the one view can move between screens.
     */
    MutableContextWrapper contextWrapper;
    /**
     * main shows pages, manifest and data run resolution commands for non-video and video items,
     * and redirect follows item URLs to their final target.
     */
    private WebView mainWebView, dataWebView, manifestWebView, redirectWebView;
    /**
     * Null while no screen is attached, so each callback checks it before forwarding.
     */
    private ControllerHost listener;//Listener for events needed to be handled by MainActivity
    private boolean darkMode, proBuild;//darkMode is set true if dark mode is enabled
    /**
     * Assigned in onCreate; getInstance returns null until then.
     */
    private static AppController instance;//Instance of this application

    /**
     * Reset in onCreate and again on every attachView.
     */
    private long startTime;
    final String fontKey = "keyFont";//App wide key for shared preference key value pair
    final String builtInKey = "keyBuiltInEnabled";//App wide key for shared preference key value pair
    /**
     * Set by logUser, cleared by logout and applyUserAccount, and handed to each host in
     * attachView.
     */
    private UserAccount userProfile;

    /**
     * Assigned on the main thread inside selectAction's posted runnable; the single-choice
     * listener reads it to change the buttons of the dialog that is showing.
     */
    AlertDialog dialog;//Action selection dialog

    /**
     * Registered in onCreate for the two screen actions; screen off reaches the host as true and
     * screen on as false.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                //Screen goes off
                if (AppController.this.getListener() != null) {
                    AppController.this.getListener().onScreenStateChanged(true);
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                //Screen goes on
                if (AppController.this.getListener() != null) {
                    AppController.this.getListener().onScreenStateChanged(false);
                }
            }
        }
    };


    /**
     * Logs the message, schedules a one-shot restart of MainActivity, then ends the process with
     * exit status 2.
     */
    private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread thread, Throwable ex) {
            AppUtils.log(ex.getMessage());
            // FLAG_ONE_SHOT makes this pending intent usable once, so the restart alarm can launch
            // the activity only a single time.
            PendingIntent mPendingIntent = PendingIntent.getActivity(getBaseContext(), 192837, new Intent(getBaseContext(), MainActivity.class), PendingIntent.FLAG_ONE_SHOT);
            //Schedule a restart of MainActivity
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot and does not wake the device, so the restart fires
            // 15000 ms after the crash, or at the next wake if the device is asleep by then.
            mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 15000L, mPendingIntent);
            System.exit(2);
            defaultExceptionHandler.uncaughtException(thread, ex);
        }
    };

    /**
     * Called when the application is launched
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Hands the text AppUtils reads under the name temp to the native build method, ahead of
        // the getKeyJni call below.
        build(AppUtils.readText(getApplicationContext(), "temp"));

        GsonBuilder builder = new GsonBuilder();
        // Replacing Gson's default exclusion of static and transient fields with transient alone
        // lets fromJson write the static fields of AppConstants, which the rest of this class
        // reads through the class name.
        builder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
        AppConstants constants = builder.create().fromJson(getKeyJni("s"), AppConstants.class);
        builtInEnabled = AppUtils.getBoolean(getApplicationContext(), builtInKey, true);
        // A package name containing ".pro" marks the pro build.
        setProBuild(getPackageName().indexOf(".pro") > -1);
        startService(new Intent(getApplicationContext(), MyService.class));
        startTime = System.currentTimeMillis();
        appContext = getApplicationContext();
        instance = this;
        // Saves the current default handler before replacing it with crashHandler, which then
        // receives every uncaught exception in the process.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts reach only receivers registered in code, so this happens at
        // runtime rather than in the manifest.
        registerReceiver(screenReceiver, filter);
        contextWrapper = new MutableContextWrapper(this);
        // Only the main view is built on the wrapper; the other three hold the application context
        // directly and never move between screens.
        mainWebView = new WebView(contextWrapper);
        manifestWebView = new WebView(this);
        dataWebView = new WebView(this);
        redirectWebView = new WebView(this);
        loadAllPages();
    }

    /*
     * Method to set up all web views and load their first pages
     * our primary page is mainWebView
     * manifestWebView loads the manifest page
     * redirectWebView is used to resolve
     * redirect links
     * dataWebView loads the built in html
     * */
    public void loadAllPages() {
        // setup picks JavaScript by which view is passed: it is turned on for every view and then
        // turned off only for redirectWebView.
        setup(mainWebView, AppConstants.mainUserAgent, true, true);
        setup(manifestWebView, AppConstants.basicUserAgent, false, false);
        setup(redirectWebView, AppConstants.basicUserAgent, false, false);
        setup(dataWebView, AppConstants.dataUserAgent, false, false);
        // An error on this load sets manifestFailed, which makes sendResponse reload this page for
        // non-video items.
        manifestWebView.loadUrl("https://mbasic.facebook.com/data/manifest/");
        // The same URL is used as base and history URL, so the built-in HTML and its scripts run
        // as if they were served from AppConstants.baseUrl.
        dataWebView.loadDataWithBaseURL(AppConstants.baseUrl, AppConstants.dataHtml, AppConstants.mimeType, AppConstants.encoding, AppConstants.baseUrl);
        mainWebView.loadUrl(getHome());
    }

    /**
     * Returns null before onCreate has run.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }


    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /*Javascript interface method, print passed string in debug logs*/
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void log(String str) {
        AppUtils.log("log==" + str);
    }

    /*Javascript interface method, print passed string in debug logs*/
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void debug(String str) {
        AppUtils.log("log==" + str);
    }

    /*Get retry delay, delay increases with retryCount*/
    public long getRetryDelay() {
        // Clamps retryCount to the last table index, so repeated increments keep returning the
        // last delay, and never returns less than 60000 ms: a table entry of 30000 gives 60000,
        // one of 120000 gives 120000.
        long minDelayMillis = 60000;

        if (retryCount >= AppConstants.retryDelaysMillis.length) {
            retryCount = AppConstants.retryDelaysMillis.length - 1;
        }

        long retryDelayMillis = AppConstants.retryDelaysMillis[retryCount];
        return retryDelayMillis >= minDelayMillis ? retryDelayMillis : minDelayMillis;
    }

    /*Increment retry count*/
    public void incrementRetryCount() {
        retryCount++;
    }

    /*Javascript interface method, return true if app
     * is in darkMode
     * */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public boolean isDark() {
        return darkMode;
    }

    /*Javascript interface method, reloads the
     * mbasic.facebook.com/data/manifest page
     * */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void reloadMbasic() {
        //If operation is already scheduled and not executed, do not reschedule.
        if (!reloading) {
            // The flag keeps at most one reload pending: calls made before the posted runnable
            // runs are dropped, and the runnable clears the flag before it loads.
            reloading = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Clears any failure from the earlier load; onReceivedError sets it again if
                    // this load fails too.
                    manifestFailed = false;
                    reloading = false;
                    manifestWebView.loadUrl("https://mbasic.facebook.com/data/manifest/");
                }
            });
        }
    }

    private boolean reloading = false;

    /*Sets up clients, listeners and settings
     * of the passed web view
     * */
    @SuppressLint("AddJavascriptInterface")
    @JavascriptInterface
    public void setup(WebView wb, String userAgent, boolean setMainWebView, boolean jsEnable) {
        // Installs the same chrome client, view client, download listener, settings and touch
        // detector on each view. The callbacks tell the views apart by comparing against the
        // fields, which onCreate assigns before calling loadAllPages.
        wb.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                if (getListener() != null) {
                    getListener().onProgressChanged(webView, newProgress);
                }
            }

            // For Lollipop 5.0+ Devices
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean onShowFileChooser(WebView mWebView, final ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {

                String[] acceptTypes = fileChooserParams.getAcceptTypes();

                String mimeTypes = "";

                for (int i = 0; i < acceptTypes.length; i++) {

                    if (acceptTypes[i] != null && acceptTypes[i].length() != 0) {
                        mimeTypes = mimeTypes + acceptTypes[i] + ";";
                    }
                }

                if (mimeTypes.length() == 0) {
                    mimeTypes = "*/*";
                }

                // Adapts the single-Uri callback the host expects to the array callback: null
                // becomes a null array, which the WebView takes as a cancel, and any Uri becomes a
                // one-element array.
                ValueCallback<Uri> vc = new ValueCallback<Uri>() {

                    @Override
                    public void onReceiveValue(Uri value) {

                        deliver(value);
                    }

                    public void deliver(Uri uri) {

                        Uri[] results = (uri == null) ? null : new Uri[]{uri};

                        callback.onReceiveValue(results);
                    }
                };

                if (getListener() != null) {
                    getListener().showFileChooser(vc, mimeTypes, "filesystem");
                }
                // Returning true tells the WebView that this client owns the callback.
                return true;
            }


            // The one- and two-argument forms reach the three-argument form with an empty accept
            // type and capture "filesystem".
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMessage, String acceptType) {

                openFileChooser(uploadMessage, "", "filesystem");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                if (getListener() != null) {
                    getListener().showFileChooser(uploadMsg, acceptType, capture);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (getListener() != null) {
                    getListener().onTitleReceived();
                }

                //Run the page command once the real title arrives

                if (!title.equals(AppConstants.loadingTitle)) {
                    if (view == mainWebView) {
                        loadCommand(view, codeNone);
                    } else {
                        loadCommand(view, 100);
                    }
                }
                super.onReceivedTitle(view, title);

            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // With a host attached, shows a non-cancelable dialog in the host's context,
                // themed by darkMode, and confirms only on OK. With no host the alert is cancelled
                // at once so the page does not wait. Returning true marks the alert as handled
                // here.
                if (listener != null) {
                    new AlertDialog.Builder(listener.getContext(), isDark() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(null)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                } else {
                    result.cancel();
                }
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The dialog cannot be dismissed by back or outside touch, so the result is
                // resolved only through OK (confirm) or Cancel (cancel).
                if (listener != null) {
                    new AlertDialog.Builder(listener.getContext(), isDark() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(null)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.cancel();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                } else {
                    result.cancel();
                }

                return true;
            }


            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                if (getListener() != null) {
                    // The permission request needs MainActivity, so other host contexts get no
                    // prompt.
                    if (getListener().getContext() instanceof MainActivity) {
                        final MainActivity activity = (MainActivity) getListener().getContext();
                        final String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

                        PermissionManager.getInstance().requestPermissions(activity, permissions, new PermissionCallback() {
                            @Override
                            public void onPermissionsGranted() {
                                //call back for granting a permission
                                callback.invoke(origin, true, true);
                            }

                            @Override
                            public void onPermissionsDenied() {
                                // shouldShowRequestPermissionRationale is false once the user has
                                // chosen not to be asked again, so the denied dialog appears only
                                // then.
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                        permissions[0])) {
                                    activity.showPermissionDeniedDialog();
                                }
                            }
                        });
                    }
                }

            }

        });
        wb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A fresh manifest load starts with the flag clear; onReceivedError sets it if the
                // load fails.
                if (view == manifestWebView) {
                    manifestFailed = false;
                }
                super.onPageStarted(view, url, favicon);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(@NonNull WebView view, @NonNull WebResourceRequest request) {
                // Runs on a WebView background thread for every resource request in every view.
                // Media URLs are passed to MainActivity, and a chat pull request schedules the
                // chat command; returning super's result lets the WebView fetch the resource
                // itself.
                String url = request.getUrl().toString();
                if (getListener() != null) {
                    if (AppUtils.isMediaUrl(url)) {
                        ((MainActivity) getListener().getActivity()).addVideoUrl(url);
                    }
                }
                if (url.contains("chat.facebook.com/pull")) {
                    scheduleChatPull(view);
                }
                return super.shouldInterceptRequest(view, request);
            }

            // Older-API form of the hook above, with the same steps for a plain URL string.
            @Override
            public WebResourceResponse shouldInterceptRequest(@NonNull WebView view, @NonNull String url) {
                if (getListener() != null) {
                    if (AppUtils.isMediaUrl(url)) {
                        ((MainActivity) getListener().getActivity()).addVideoUrl(url);
                    }
                }
                if (url.contains("chat.facebook.com/pull")) {
                    scheduleChatPull(view);
                }
                return super.shouldInterceptRequest(view, url);
            }

            // Only an error in the manifest view sets the flag; errors in the other views leave it
            // as it is.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (view == manifestWebView) {
                    manifestFailed = true;
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (view == mainWebView) {
                    super.onPageFinished(view, url);
                } else {
                    super.onPageFinished(view, url);
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading the URL; handleUrl decides first
                // and super decides otherwise.
                return handleUrl(view, request.getUrl().toString()) || super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url) || super.shouldOverrideUrlLoading(view, url);
            }

            // Returns true when the URL has been handed elsewhere and the WebView must not load
            // it.
            public boolean handleUrl(WebView view, String url) {
                if (getListener() == null) {
                    //No screen to hand it to: the main web view still loads no page off the site
                    return view == mainWebView && !AppUtils.isSiteUrl(url);
                }
                // response loads an item URL here with the item mode as tag; the next navigation
                // the view makes is taken as the final target. The view is cleared to about:blank,
                // then mode 1 opens the target in a new tab and any other mode opens it as media.
                if (view == redirectWebView) {
                    // Unboxes the Integer tag, so response must have set the tag before loading
                    // this view.
                    int tag = (int) redirectWebView.getTag();
                    redirectWebView.loadUrl("about:blank");
                    if (tag == 1) {
                        if (getListener() != null) {
                            getListener().openInNewTab(url);
                        }

                    } else {
                        if (getListener() != null) {
                            getListener().openMedia(url, false);
                        }
                    }
                    return true;
                }
                if (AppUtils.isYoutubeUrl(url)) {
                    openExternal(url);
                    return true;
                }

                // For a redirect link the target is taken from its "u" query parameter and tried
                // in turn as a video link, a special URL, an external URL and, failing those, the
                // host's external opener. true is returned even with no host, and any exception
                // falls through to the last check below.
                if (url.contains(AppConstants.redirectMarker) || url.contains(AppConstants.redirectMarkerAlt)) {
                    hideDialog();
                    try {
                        if (getListener() != null) {
                            String u = Uri.parse(url).getQueryParameter("u");
                            if (AppUtils.isYoutubeUrl(u)) {
                                openExternal(u);
                                return true;
                            }
                            if (AppUtils.handleSpecialUrl(getListener().getContext(), u)) {
                                return true;
                            }
                            if (AppUtils.handleExternalUrl(getListener().getContext(), u)) {
                                return true;
                            }
                            getListener().openExternalUrl(u);
                        }
                        return true;
                    } catch (Exception ignored) {
                    }
                }

                // Lets AppUtils claim special and external URLs; false from both lets the WebView
                // load the page itself.
                return AppUtils.handleSpecialUrl(getListener().getContext(), url) || AppUtils.handleExternalUrl(getListener().getContext(), url);
            }
        });
        wb.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(final String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // The confirmation needs MainActivity for startDownload, so downloads from other
                // host contexts are ignored.
                if (getListener() != null) {
                    if (getListener().getContext() instanceof MainActivity) {
                        final MainActivity activity = (MainActivity) getListener().getContext();
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity, isDark() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                        builder.setTitle(url).setMessage("Do you want to download this file?")
                                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The file name is derived from the URL by AppUtils, and
                                        // the third argument to startDownload is null.
                                        activity.startDownload(url, AppUtils.getFileName(url), null);
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                }

            }
        });

        wb.setHorizontalScrollBarEnabled(true);
        wb.getSettings().setJavaScriptEnabled(true);
        if (wb == redirectWebView) {
            // The redirect view runs no scripts, so only the server moves it on to the final URL.
            wb.getSettings().setJavaScriptEnabled(false);
        }
        wb.getSettings().setSavePassword(false);
        // Exposes every @JavascriptInterface method of this object to pages in each view under
        // AppConstants.jsInterfaceName.
        wb.addJavascriptInterface(this, AppConstants.jsInterfaceName);
        wb.getSettings().setLoadsImagesAutomatically(true);
        wb.getSettings().setUserAgentString(userAgent);
        wb.getSettings().setUseWideViewPort(true);
        wb.getSettings().setLoadWithOverviewMode(true);
        wb.getSettings().setBlockNetworkImage(false);
        wb.getSettings().setGeolocationEnabled(true);
        // Geolocation data is kept in the app's files directory.
        wb.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        // Applies the saved font level to the main view only, whichever view is being set up.
        setTextZoom(AppUtils.getInt(getApplicationContext(), fontKey, 0));
        // Each view gets its own detector and listener, so longPressEnabled is tracked per view.
        final GestureDetector gestureDetector = new GestureDetector(getApplicationContext(),
                new TapGestureListener(wb));

        wb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false leaves the event to the WebView, so scrolling and taps still
                // work; the detector only watches.
                return false;
            }
        });
    }

    /**
     * Opens a video link outside the app. The id comes from the "v" query parameter or, for a URL
     * with exactly one short-link marker, from the text after it: ".../youtu.be/abc" gives "abc".
     */
    private void openExternal(String url) {
        try {
            String videoId = Uri.parse(url).getQueryParameter("v");
            if (videoId == null) {
                if (url.split("youtu.be/").length == 2) {
                    videoId = url.split("youtu.be/")[1];
                }
            }
            if (videoId == null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getListener().getActivity().startActivity(intent);
            } else {
                // The id is opened through the video app's URI scheme; with no id the original URL
                // is opened instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId));
                getListener().getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, such as no activity handling the scheme, falls back to opening the
            // original URL.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getListener().getActivity().startActivity(intent);
        }
    }


    /**
     * Attaches the shared main view to a new screen: the wrapper is rebased onto the host, the
     * host becomes the listener, and the view moves into rootLayout at full size. A view can have
     * only one parent, so it must leave its old one first. Calling resetState when the screen goes
     * away points the wrapper back at the application.
     */
    public WebView attachView(LinearLayout rootLayout, ControllerHost host) {
        contextWrapper.setBaseContext(host.getContext());
        startTime = System.currentTimeMillis();
        setListener(host);
        if (mainWebView.getParent() != null) {
            ((ViewGroup) mainWebView.getParent()).removeView(mainWebView);
        }
        if (rootLayout != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            rootLayout.addView(mainWebView, params);
        }
        if (host != null) {
            host.updateUser(userProfile);
        }
        return mainWebView;
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void logUser(final String json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                userProfile = AppUtils.fromJson(json, UserAccount.class);
                if (getListener() != null) {
                    getListener().updateUser(userProfile);
                }
                Intent intent = new Intent(AppConstants.broadcastAction);
                intent.putExtra(AppConstants.extraType, 2);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        });
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void getFullSize() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadCommand(mainWebView, codeTwelve);
            }
        });
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void checkPassCode(String code) {
        if (getListener() != null) {
            getListener().checkPasscode(code);
        }
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void logout() {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clears the profile, tells the host, and sends broadcast type 1, the same steps
                // resetToHome and applyUserAccount use.
                userProfile = null;
                if (getListener() != null) {
                    getListener().onLogout();
                }
                Intent intent = new Intent(AppConstants.broadcastAction);
                intent.putExtra(AppConstants.extraType, 1);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        });


    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void showNotification(final String[] json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(AppConstants.broadcastAction);
                intent.putExtra(AppConstants.extraType, 0);
                intent.putExtra(AppConstants.extraCounts, json);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        });

    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getScript(String key) {
        // Returns the cached script text from loadScript.
        return loadScript(key);
    }


    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getDarkCss() {
        // Reads the stylesheet text from storage on every call; it is not cached.
        return AppUtils.readText(getApplicationContext(), "dark_css");
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void hideDialog() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getListener() != null) {
                    getListener().hideProgress();
                }
            }
        });
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void showDialog() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getListener() != null) {
                    getListener().showProgress();
                }
            }
        });
    }

    /*Javascript interface method, passes media info
     * to the listener
     * */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void media(final boolean isImage, final String url) {
        if (getListener() != null) {
            getListener().showMediaOptions(isImage, url);
        }
    }

    /*Javascript interface method, handles a resolved
     * media item passed as json
     * */
    @SuppressLint("AddJavascriptInterface")
    @JavascriptInterface
    public void response(final String json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseItem item = AppUtils.fromJson(json, ResponseItem.class);
                    if (item.getUrl() == null) {
                        if (getListener() != null) {
                            getListener().getProgressDialog().dismiss();
                        }
                    } else {
                        if (item.getUrl() != null) {
                            postParams.put(item.getKey(), item.getUrl());
                        }
                        if (item.isVideo()) {
                            if (item.getMode() == 1) {
                                if (getListener() != null) {
                                    getListener().showMedia(item.getUrl());
                                }
                            } else {
                                if (getListener() != null) {
                                    getListener().openMedia(item.getUrl(), item.isVideo());
                                }
                            }
                        } else {
                            //Not video, but an attachment apart from thumbnail image
                            if (item.getUrl().contains(".jpg")) {
                                if (item.getMode() == 1) {
                                    if (getListener() != null) {
                                        getListener().openInNewTab(item.getUrl());
                                    }
                                } else {
                                    if (getListener() != null) {
                                        getListener().openMedia(item.getUrl(), item.isVideo());
                                    }
                                }
                            } else {
                                // The tag is set before loading, so handleUrl can read the mode
                                // when the redirect view navigates.
                                redirectWebView.setTag(item.getMode());
                                redirectWebView.loadUrl(item.getUrl());
                            }
                        }

                    }
                } catch (Exception e) {
                    hideDialog();
                }
            }
        });
    }

    /*Javascript interface method, called to get
     * short toast message from JS
     * */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void showToast(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the application context kept in appContext, so the toast does not depend on
                // an attached screen.
                AppUtils.showToast(appContext, message);
            }
        });
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface

    /*Javascript interface method, loads the passed html in the main web view*/
    public void responseHtml(final String baseUrl, final String html) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The base URL doubles as history URL, so links and scripts in the passed HTML
                // resolve against it.
                mainWebView.loadDataWithBaseURL(baseUrl, html, AppConstants.mimeType, AppConstants.encoding, baseUrl);
            }
        });
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void logDebug(final String message) {
        AppUtils.log(message);
    }

    /*Javascript interface method, shows a dialog
     * to pick one of the passed items
     * */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void selectAction(final String json) throws Exception {
        if (getListener() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getListener().getContext(), isDark() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(AppConstants.dialogTitle);
            ArrayList<ResponseItem> items = AppUtils.fromJsonList(json, ResponseItem[].class);
            // An empty list shows no dialog.
            if (items.size() == 0) {
                return;
            }
            final boolean isMedia = items.get(0).isVideo();
            String[] s = new String[items.size() + (!openInNewTab ? 0 : 1)];
            if (openInNewTab) {
                s[0] = "Open in new tab";
            }
            int x = !openInNewTab ? 0 : 1;
            for (int i = 0; i < items.size(); i++) {
                s[i + x] = items.get(i).getTitle();
            }
            // Row 0 starts checked. Picking the new-tab row hides the neutral button and labels
            // positive "Open"; any item row restores both.
            builder.setSingleChoiceItems(s, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int itemIndex) {
                    if (openInNewTab && itemIndex == 0) {
                        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("Open");
                        return;
                    }
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(isMedia ? AppConstants.videoActionLabel : AppConstants.actionLabel);
                }
            });

            builder.setNegativeButton(AppConstants.cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            // The neutral action opens an item with a URL as media. An item without one is
            // resolved through sendResponse with mode codeNone (0). Exceptions, such as an index
            // out of range, are only printed.
            builder.setNeutralButton(AppConstants.neutralLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    AlertDialog actionDialog = ((AlertDialog) dialog);
                    int which = actionDialog.getListView().getCheckedItemPosition() - x;
                    try {
                        ResponseItem item = items.get(which);
                        AppUtils.log(item.getInfo());
                        if (item.getUrl() != null) {
                            if (getListener() != null) {
                                getListener().openMedia(item.getUrl(), isMedia);
                            }
                        } else {
                            item.setMode(codeNone);
                            sendResponse(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // With the new-tab row checked, requestFocusNodeHref fills msg with the focused link's
            // "url" and sends it to messageHandler. For an item row, a known URL is shown as media
            // or opened in a new tab; otherwise the item is resolved with mode 1, which response
            // later reads.
            builder.setPositiveButton(isMedia ? AppConstants.videoActionLabel : AppConstants.actionLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    AlertDialog actionDialog = ((AlertDialog) dialog);
                    int index = actionDialog.getListView().getCheckedItemPosition();
                    if (openInNewTab && index == 0) {
                        Message msg = messageHandler.obtainMessage();
                        mainWebView.requestFocusNodeHref(msg);
                    } else {
                        int which = index - x;
                        try {
                            ResponseItem item = items.get(which);
                            if (item.getUrl() != null) {
                                if (isMedia) {
                                    if (getListener() != null) {
                                        getListener().showMedia(item.getUrl());
                                    }
                                } else {
                                    if (getListener() != null) {
                                        getListener().openInNewTab(item.getUrl());
                                    }
                                }
                            } else {
                                item.setMode(1);
                                sendResponse(item);
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            });
            // The dialog is created and assigned on the main thread before showing. Row 0 starts
            // checked, so the new-tab layout is applied right after show.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    if (openInNewTab) {
                        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("Open");
                    }
                }
            });
        }

    }

    /**
     * Command 10 runs the cancel script in the given view; sendResponse uses this when its
     * progress dialog is dismissed.
     */
    private void scheduleWebLoad(final WebView webView) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadCommand(webView, codeTen);
            }
        });
    }

    /**
     * Method to resolve an item, from the cache
     * or through the matching web view
     */
    public void sendResponse(final ResponseItem item) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (postParams.containsKey(item.getKey())) {
                        item.setUrl(postParams.get(item.getKey()));
                        response(AppUtils.toJson(item));
                    } else {
                        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                            AppUtils.showToast(getApplicationContext(), "Network Error!");
                            return;
                        }
                        if (!item.isVideo() && manifestFailed) {
                            AppUtils.showToast(getApplicationContext(), "Please retry!");
                            manifestFailed = false;
                            manifestWebView.reload();
                            return;
                        }
                        setParameter(AppConstants.requestParamKey, AppUtils.toJson(item));

                        loadCommand(item.isVideo() ? dataWebView : manifestWebView, codeEleven);
                        showDialog();
                        if (getListener() != null) {
                            final ProgressDialog progressDialog = getListener().getProgressDialog();
                            if (progressDialog != null) {
                                progressDialog.setCancelable(true);
                                // Dismissing the progress dialog hides it and runs the cancel
                                // command in the same view that was resolving.
                                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        hideDialog();
                                        // The listener removes itself and makes the dialog
                                        // non-cancelable again, so it runs once per request.
                                        progressDialog.setOnDismissListener(null);
                                        progressDialog.setCancelable(false);
                                        scheduleWebLoad(item.isVideo() ? dataWebView : manifestWebView);
                                    }
                                });

                            }
                        }

                    }

                } catch (Exception e) {

                }
            }
        });
    }

    /*Javascript interface method, to query stored parameter*/
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getParameter(String key) {
        // getParameter, clearParameter and setParameter are called from JavaScript threads and the
        // main thread, hence the synchronized map behind them.
        return parameters.get(key);
    }

    /*Javascript interface method, to clear parameter thus saving
     * memory
     * */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void clearParameter(String key) {
        parameters.remove(key);
    }

    /*Javascript interface method, to store a parameter*/
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    /*Resetting app to homepage*/
    public void resetToHome() {
        // Clears stored app data, does the same logout steps as logout(), then reloads the home
        // page.
        AppUtils.clearData(getApplicationContext());
        if (getListener() != null) {
            getListener().onLogout();
        }
        Intent intent = new Intent(AppConstants.broadcastAction);
        intent.putExtra(AppConstants.extraType, 1);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        mainWebView.loadUrl(getHome());

    }

    /*Loading corresponding JS command based on supplied command*/
    public void loadCommand(WebView webView, int cmd) {
        if (webView == null) {
            webView = mainWebView;
        }
        setParameter("cmd", cmd + "");
        if (cmd == codeEleven || cmd == codeTwelve) {
            jQuery(webView, AppConstants.commandKey);
        } else {
            webView.loadUrl(loadScript(cmd == codeTen ? AppConstants.cancelScriptKey : (cmd == codeFourteen ? AppConstants.chatScriptKey : AppConstants.defaultScriptKey)));
        }
    }

    /**
     * A plain map, read and written only inside runnables posted to the main thread by response
     * and sendResponse.
     */
    HashMap<String, String> postParams = new HashMap<>();//Resolved urls by item key
    /**
     * Synchronized because JavaScript interface calls write it from WebView threads while the main
     * thread reads it.
     */
    Map<String, String> parameters = Collections.synchronizedMap(new HashMap<String, String>());//Parameters read by the scripts
    /**
     * Holds the long-press coordinates under "x" and "y" plus whatever pages store through
     * setStories.
     */
    Map<String, String> stories = Collections.synchronizedMap(new HashMap<String, String>());


    public boolean getProBuild() {
        return proBuild;
    }

    public void setProBuild(boolean proBuild) {
        this.proBuild = proBuild;
    }

    /*Clearing cache of main webview*/
    public void clearWebCache() {
        if (mainWebView != null) {
            // true also deletes the cached files on disk, and the cache is shared by all WebViews
            // in the app.
            mainWebView.clearCache(true);
        }
    }


    /*Getter method*/
    public ControllerHost getListener() {
        return listener;
    }

    /*Setter method*/
    public void setListener(ControllerHost listener) {
        this.listener = listener;
    }

    /*Enable dark mode*/
    public void setDarkMode(boolean dark) {
        darkMode = dark;
    }


    public boolean isBuiltInEnabled() {
        return builtInEnabled;
    }

    public void setBuiltInEnabled(boolean builtInEnabled) {
        this.builtInEnabled = builtInEnabled;
        // Saved right away, so onCreate restores the value on the next launch.
        AppUtils.putBoolean(getApplicationContext(), builtInKey, builtInEnabled);
    }

    /**
     * Switches accounts: clears the current user as logout does, stores the new account JSON under
     * accountParamKey, and runs command 2 in the main view, which loads the default script.
     */
    public void applyUserAccount(UserAccount userAccount) {
        userProfile = null;
        if (getListener() != null) {
            getListener().onLogout();
        }
        Intent intent = new Intent(AppConstants.broadcastAction);
        intent.putExtra(AppConstants.extraType, 1);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        setParameter(AppConstants.accountParamKey, AppUtils.toJson(userAccount));
        loadCommand(mainWebView, codeTwo);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getHome() {
        // Exposed to pages, and also the URL that onCreate, resetToHome and reloadHome load.
        return AppConstants.homeUrl;
    }

    /*Reload homepage*/
    public void reloadHome() {
        if (mainWebView != null) {
            mainWebView.loadUrl(getHome());
        }
    }


    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getStories(String key) {
        return stories.get(key);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void clearStories(String key) {
        stories.remove(key);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void cclearEvent() {
        // A touch cancel sent to the main view ends any gesture in progress; it is posted because
        // views are touched only on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The cancel event is placed at (0, 0) with no meta state.
                MotionEvent cancelEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 10, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                mainWebView.dispatchTouchEvent(cancelEvent);
            }
        });

    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void setStories(String key, String value) {
        stories.put(key, value);
    }

    /**
     * Created during construction of the application on the main thread, so it handles the
     * requestFocusNodeHref reply there, reading the link under "url".
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            String url = (String) msg.getData().get("url");
            if (url != null && getListener() != null) {
                getListener().openExternalUrl(url);
            }
        }
    };
    /**
     * Set on each long press and read by selectAction to decide whether the new-tab row is added.
     */
    boolean openInNewTab = false;

    /**
     * Turns a long press into a page command. A double tap disables long press until the next
     * onShowPress re-enables it, so a press that follows a double tap does not start a command.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean longPressEnabled = true;
        WebView webView;

        public TapGestureListener(WebView webView) {
            this.webView = webView;

        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (longPressEnabled) {
                // Converts pixels to density-independent units: at density 2.0 a touch at x 300 px
                // is stored as "150".
                float density = getResources().getDisplayMetrics().density;
                final int x = (int) (e.getX() / density);
                final int y = (int) (e.getY() / density);
                setStories("x", x + "");
                setStories("y", y + "");
                // The main view always runs command 5; another view runs 5 when its URL contains
                // the site's domain string, and 8 otherwise.
                if (webView == mainWebView) {
                    loadCommand(webView, codeFive);
                } else {
                    if (webView.getUrl().contains("facebook.com")) {
                        loadCommand(webView, codeFive);
                    } else {
                        loadCommand(webView, codeEight);
                    }
                }
            }
            // Only a long press on a link or an image link in the main view enables the new-tab
            // row; any other press clears it.
            if (webView == mainWebView) {
                WebView.HitTestResult result = webView.getHitTestResult();
                if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
                        result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    openInNewTab = true;
                } else {
                    openInNewTab = false;
                }
            } else {
                openInNewTab = false;
            }
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            longPressEnabled = false;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            longPressEnabled = true;
        }
    }

    /**
     * Maps the saved level to a percent: 1 to 105, 2 to 110, 3 to 120, and 4 or 5 to 140. 0 or any
     * other value stays at zoomBase (100). Only the main view is zoomed.
     */
    public void setTextZoom(int zoom) {
        int defaultZoom = zoomBase;
        if (mainWebView != null) {
            switch (zoom) {
                case 1:
                    defaultZoom = 105;
                    break;
                case 2:
                    defaultZoom = 110;
                    break;
                case 3:
                    defaultZoom = 120;
                    break;
                case 4:
                case 5:
                    defaultZoom = 140;
                    break;
            }
            mainWebView.getSettings().setTextZoom(defaultZoom);
        }
    }

    public void loadUrl(String s) {
        if (mainWebView != null) {
            mainWebView.loadUrl(s);
        }
    }


    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void slideshow(final String url) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.showSlideshow(url);
                }
            }
        });
    }

    /**
     * Interface for fragment/activity to override certain operations
     */
    public interface ControllerHost {
        void onTitleReceived();

        void onScreenStateChanged(boolean screenOff);

        void onLogout();

        void updateUser(UserAccount account);

        void showFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture);

        void onProgressChanged(WebView view, int newProgress);

        void openMedia(String url, boolean isVideo);

        void showMedia(String url);

        void checkPasscode(String cookie);

        void showMediaOptions(boolean isImage, String url);

        void showSlideshow(String url);

        void hideProgress();

        void showProgress();

        Context getContext();

        Activity getActivity();

        void openExternalUrl(String url);

        void openInNewTab(String url);

        ProgressDialog getProgressDialog();
    }


    /*Loading native built in JS scripts*/
    public String loadScript(String key) {
        String script;
        if (jsCache.containsKey(key)) {
            script = jsCache.get(key);
        } else {
            script = AppUtils.decodeScript(getKeyJni(key));
            jsCache.put(key, script);
        }
        return script;
    }

    public native String getKeyJni(String file);

    /**
     * loadCommand calls this for commands 11 and 12 with AppConstants.commandKey.
     */
    public native void jQuery(WebView wb, String command);

    public native void build(String file);

    private HashMap<String, String> jsCache = new HashMap<>();


    /**
     * Built in a field initializer during construction of the application on the main thread, so
     * chat pulls run there; cancelPendingCallbacks and scheduleChatPull share it.
     */
    private Handler handler = new Handler();

    /*Cancel pending scheduled commands*/
    public void cancelPendingCallbacks() {
        // A null token removes every pending runnable and message, including a chat pull waiting
        // to run.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Called from the background request hook. Each pull request drops the pending run and
     * schedules a new one, so a burst of pulls gives one command 14 run 1000 ms after the last
     * pull.
     */
    private void scheduleChatPull(final WebView webView) {
        handler.removeCallbacksAndMessages(null);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                loadCommand(webView, codeFourteen);
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    /*Reset state, detach the listener
     * and run the reset command
     * */
    public void resetState() {
        reloading = false;
        manifestFailed = false;
        setListener(null);
        contextWrapper.setBaseContext(getApplicationContext());
        setParameter(AppConstants.resetParamKey, "400");
        loadCommand(null, 1);
    }

    /**
     * Command codes passed to loadCommand and stored as the "cmd" parameter; zoomBase is the text
     * zoom used when no level matches.
     */
    private final int codeNone = 0;
    private final int zoomBase = 100;
    private final int codeTwo = 2;
    private final int codeFive = 5;
    private final int codeEight = 8;
    private final int codeTen = 10;
    private final int codeEleven = 11;
    private final int codeTwelve = 12;
    final int codeFourteen = 14;
}
