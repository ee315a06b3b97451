/*
 * Hosts the main screen: a primary web view in the content area, a start-side navigation drawer
 * with account header and settings menu, and an end-side drawer holding a second web view for
 * external links. Saved accounts live in users, stored as JSON in preferences under userPrefKey,
 * and the signed-in one is shown in the header through setCurrentUser. The anonymous
 * ControllerHost given to appController.attachView is how the web layer reports progress, user
 * changes, passcode checks, links and media back to this activity. Every lock screen launch in
 * this class starts LockScreenActivity with LOCK_REQUEST, an int "type" extra and the user as
 * JSON, and the overridden onLockScreenResult applies the returned type to users, selectedUser and
 * currentUser.
 */
package com.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.DordeNia.AnimatedProgressBar;
import com.meldeto.UserAdapter;
import com.meldeto.VideoListAdapter;
import com.app.permission.PermissionCallback;
import com.app.permission.PermissionManager;
import com.common.AvatarTransform;
import com.common.UserAccount;
import com.plus.fb.pro.R;
import com.squareup.picasso.Picasso;
import com.utils.AppUtils;

import java.util.ArrayList;

/**
 * Lock screen types sent here: 1 to create a passcode, 0 to change one, 2 to verify on screen off,
 * new intent or cookie check, and 3 to verify before switching accounts; type 4 is handled only on
 * return.
 */
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Set to this activity in onCreate before the preference read and all later Picasso, toast and
     * inflater calls that use it.
     */
    Context context;
    /**
     * progressBar follows the main web view and webProgressBar the second one; onProgressChanged
     * picks between them by view reference.
     */
    AnimatedProgressBar progressBar, webProgressBar;
    /**
     * Saved accounts, matched through UserAccount.equals in indexOf and remove; updates remove the
     * old entry and append, so the most recently updated account sits last.
     */
    ArrayList<UserAccount> users = new ArrayList<UserAccount>();
    /**
     * selectedUser is the account from the latest lock screen result and is cleared when the
     * screen turns off; currentUser is the account shown in the header, null when signed out.
     */
    UserAccount selectedUser, currentUser;
    View navHeader;
    TextView userNameView;
    ImageView keyView;
    /**
     * Preference key under which saveUsers writes the whole users list as one JSON string.
     */
    String userPrefKey = "key_user";
    /**
     * Created lazily on the first showProgress, so it is null before then; hideProgress and
     * getProgressDialog both see that null.
     */
    ProgressDialog loadingDialog;
    WebView webView2;
    PopupWindow accountPopup;
    /**
     * Rebuilt on each showPasscodeOptions call; one entry means the user has no passcode, two mean
     * remove or change.
     */
    CharSequence[] passcodeOptions;
    /**
     * Collected video links, newest first and without duplicates; read by showVideoLinks.
     */
    public ArrayList<String> videoUrls = new ArrayList<String>();
    public AlertDialog videoDialog;
    /**
     * Bound to the main looper so work posted from a background thread, such as a
     * JavascriptInterface call, runs on the UI thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True while the settings group items are shown; toggleAdvanced flips it and updateArrowIcon
     * reads it to pick the up or down arrow.
     */
    boolean advancedExpanded = false;
    /**
     * True from openExternalUrl until close_web2 is tapped; onDrawerClosed uses it to decide
     * whether the end drawer may be swiped open again.
     */
    boolean webOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appController.clearParameter("c_user");
        prepareWindow();
        context = this;
        fileChooser = new FileChooser(this);
        setContentView(R.layout.activity_main);
        // Inflated with no parent because it is attached later through
        // navigationView.addHeaderView.
        navHeader =
                LayoutInflater.from(this).inflate(R.layout.nav_header_main, null);
        // An empty default means nothing was saved yet, so users keeps its empty list instead of
        // being parsed.
        String json = AppUtils.getString(context, userPrefKey, "");
        if (!json.isEmpty()) {
            users = AppUtils.fromJsonList(json, UserAccount[].class);
        }
        userNameView = (TextView) navHeader.findViewById(R.id.header_user_name);
        keyView = (ImageView) navHeader.findViewById(R.id.header_key);
        userNameView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new popup is built on every tap so its list reflects the current
                        // users; it drops below the name shifted 5 pixels left.
                        PopupWindow popup = createAccountPopup();
                        popup.showAsDropDown(v, -5, 0);
                    }
                });
        keyView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // showPasscodeOptions returns at once when currentUser is null, so the key
                        // does nothing while signed out.
                        showPasscodeOptions(currentUser);
                    }
                });

        navHeader
                .findViewById(R.id.logout)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Signing out clears only the header and currentUser; the account
                                // stays in users and remains in the switcher.
                                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                                drawer.closeDrawer(Gravity.START);
                                setCurrentUser(null);
                                appController.resetToHome();
                            }
                        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A null title leaves the toolbar with no text.
        getSupportActionBar().setTitle(null);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(
                        this,
                        drawerLayout,
                        toolbar,
                        R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);
        // The toggle drives the hamburger icon; the listener added next manages lock modes, and
        // both receive drawer events.
        drawerLayout.setDrawerListener(toggle);
        // The right drawer starts locked closed, and it can be opened only through openExternalUrl.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        drawerLayout.addDrawerListener(
                new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // When the browser drawer opens, the start drawer is locked shut and the
                        // end drawer locked open, so only closeDrawer calls (back press,
                        // back_right, close_web2) can close it.
                        if (drawerView.getId() == R.id.right_layout) {
                            drawerLayout.setDrawerLockMode(
                                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
                            drawerLayout.setDrawerLockMode(
                                    DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.END);
                        } else {
                            // Opening the start drawer locks the end one closed so the two never
                            // open together.
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        // Every close restores the start drawer; the end drawer is unlocked only
                        // while a page is loaded in the second view, otherwise it keeps the closed
                        // lock.
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                        if (webOpened) {
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
                        }
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {
                    }
                });
        // Synced after the listeners are set so the toolbar icon matches the drawer's current
        // state.
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.addHeaderView(navHeader);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);
        Menu menuNav = navigationView.getMenu();

        // toggleAdvanced repeats this check after it changes item visibility.
        if (appController.getProBuild()) {
            menuNav.findItem(R.id.nav_pro).setVisible(false);
        }

        webView2 = (WebView) findViewById(R.id.web2);
        // The end-drawer view is configured with AppConstants.secondaryWebSetting before the main
        // view is attached.
        appController.setup(webView2, AppConstants.secondaryWebSetting, true, true);
        parentLayout = (LinearLayout) findViewById(R.id.cover_web);
        // attachView places the main web view inside parentLayout and returns it; all callbacks
        // below come through this host.
        webView =
                appController.attachView(
                        parentLayout,
                        new AppController.ControllerHost() {

                            @Override
                            public void showFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                                MainActivity.this.openFileChooser(uploadMsg, acceptType, capture);
                            }

                            @Override
                            public void onProgressChanged(WebView webView, int progress) {
                                // Routes progress by object identity: the second view drives
                                // webProgressBar, any other view drives progressBar.
                                if (webView == webView2) webProgressBar.setProgress(progress);
                                else progressBar.setProgress(progress);
                            }

                            @Override
                            public void showMedia(String url) {
                                playVideo(url);
                            }

                            @Override
                            public void updateUser(UserAccount user) {

                                // The header is updated first, even for null or for a user that is
                                // rejected below.
                                setCurrentUser(user);
                                if (user != null) {
                                    // Merge example: stored entry has token T and passcode P,
                                    // incoming has cookie C and no token; the result keeps C,
                                    // gains T and P, replaces the stored entry and moves to the
                                    // end of users. A stored passcode always overwrites the
                                    // incoming one.
                                    int index = users.indexOf(user);
                                    if (index > -1) {
                                        // keep the stored values the new instance lacks
                                        if ((user.getToken() == null) && (users.get(index).getToken() != null))
                                            user.setToken(users.get(index).getToken());
                                        if ((user.getCookie() == null) && (users.get(index).getCookie() != null))
                                            user.setCookie(users.get(index).getCookie());
                                        if (users.get(index).getPasscode() != null) user.setPasscode(users.get(index).getPasscode());
                                        users.remove(index);
                                    } else if (user.getCookie() == null) {

                                        appController.resetToHome();
                                        return;
                                    }
                                    users.add(user);
                                    saveUsers();
                                }
                            }

                            @Override
                            public ProgressDialog getProgressDialog() {
                                // May return null if showProgress has not run yet.
                                return loadingDialog;
                            }

                            @Override
                            public void showProgress() {
                                MainActivity.this.showProgress();
                            }

                            @Override
                            public void onTitleReceived() {
                                registerInteraction();
                            }

                            @Override
                            public void hideProgress() {
                                MainActivity.this.hideProgress();
                            }

                            @Override
                            public void onLogout() {
                                setCurrentUser(null);
                            }

                            @Override
                            public void checkPasscode(String cookie) {
                                AppUtils.log("_checkPassCode==>>" + cookie);

                                // The account is built only from the cookie so indexOf can find
                                // the stored entry through equals; the lock appears when that
                                // entry has a passcode and is not the account that last passed the
                                // lock screen.
                                UserAccount account = new UserAccount();
                                account.parseCookie(cookie);
                                int index = users.indexOf(account);
                                if (index != -1 && users.get(index).getPasscode() != null && !account.equals(selectedUser)) {
                                    Intent passIntent = new Intent(MainActivity.this, LockScreenActivity.class);
                                    passIntent.setFlags(
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    passIntent.putExtra("type", 2);
                                    passIntent.putExtra("user", AppUtils.toJson(users.get(index)));
                                    startActivityForResult(passIntent, LOCK_REQUEST);
                                }
                            }

                            @Override
                            public void onScreenStateChanged(boolean screenOff) {

                                // Clearing selectedUser makes the next checkPasscode or
                                // onNewIntent ask again; a current user with a passcode is locked
                                // at once with type 2.
                                if (screenOff) {
                                    selectedUser = null;
                                    if (currentUser != null && currentUser.getPasscode() != null) {
                                        Intent passIntent = new Intent(MainActivity.this, LockScreenActivity.class);
                                        passIntent.setFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        passIntent.putExtra("type", 2);
                                        passIntent.putExtra("user", AppUtils.toJson(currentUser));
                                        startActivityForResult(passIntent, LOCK_REQUEST);
                                    }
                                }
                            }

                            @Override
                            public Context getContext() {
                                return MainActivity.this;
                            }

                            @Override
                            public void openExternalUrl(String url) {
                                // With the built-in browser on, the link opens in the end drawer:
                                // start drawer unlocked, web menu item shown, end drawer opened
                                // (onDrawerOpened then locks it open), and the URL loaded into the
                                // second view.
                                if (appController.isBuiltInEnabled()) {
                                    try {
                                        webOpened = true;
                                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                                        webMenuItem.setVisible(true);
                                        drawerLayout.openDrawer(Gravity.END);
                                        webView2.loadUrl(url);
                                    } catch (Exception ex) {
                                    }
                                } else {
                                    // Otherwise an ACTION_VIEW intent is fired; when no app
                                    // handles it startActivity throws and a toast is shown.
                                    try {
                                        final Uri webUri = Uri.parse(url);
                                        final Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        AppUtils.showToast(MainActivity.this, "No app can open this link");
                                    }
                                }
                            }

                            @Override
                            public void showSlideshow(String url) {
                                viewPhoto(url);
                            }

                            @Override
                            public void openMedia(String url, boolean isVideo) {
                                // Goes straight to download, with the same null third argument as
                                // the media options dialog.
                                startDownload(url, isVideo, null);
                            }

                            @Override
                            public void openInNewTab(String url) {
                                // New tabs reuse openExternalUrl, so they land in the end drawer
                                // or an external app the same way.
                                openExternalUrl(url);
                            }

                            @Override
                            @JavascriptInterface
                            public void showMediaOptions(final boolean isImage, final String url) {
                                // As a JavascriptInterface method it can be called on a WebView
                                // background thread, so the dialog is built inside a post to
                                // mainHandler.
                                mainHandler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // Entry 0 is view or play and entry 1 is download;
                                                // for a video, tapping entry 1 calls
                                                // startDownload(url, true, null).
                                                CharSequence[] options = new CharSequence[2];
                                                if (isImage) {
                                                    options[0] = "View Image";
                                                    options[1] = "Download Image";
                                                } else {
                                                    options[0] = "Play Video";
                                                    options[1] = "Download Video";
                                                }
                                                AlertDialog.Builder diaBuilder =
                                                        new AlertDialog.Builder(
                                                                MainActivity.this,
                                                                (appController.isDark()
                                                                        ? AlertDialog.THEME_HOLO_DARK
                                                                        : AlertDialog.THEME_HOLO_LIGHT));
                                                diaBuilder.setTitle(null);
                                                diaBuilder.setItems(
                                                        options,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (isImage) {
                                                                    if (which == 0) viewPhoto(url);
                                                                    else startDownload(url, false, null);
                                                                } else {
                                                                    if (which == 0) playVideo(url);
                                                                    else startDownload(url, true, null);
                                                                }
                                                            }
                                                        });
                                                AlertDialog noticeDialog = diaBuilder.create();
                                                noticeDialog.setCanceledOnTouchOutside(true);
                                                noticeDialog.show();
                                            }
                                        });
                            }

                            @Override
                            public Activity getActivity() {
                                return MainActivity.this;
                            }
                        });

        onWebViewCreated();

        // The controller's mode is set before applyTheme because applyTheme, through
        // updateArrowIcon, and initViews read appController.isDark().
        boolean darkMode = AppUtils.getBoolean(this, "theme", false);
        appController.setDarkMode(darkMode);
        applyTheme(darkMode);

        Intent startIntent;
        // Guarantees the intent carries AppConstants.pageKey, defaulting to 0, so later reads of
        // it from getIntent find a value.
        if (getIntent() != null) startIntent = getIntent();
        else startIntent = new Intent();
        if (!startIntent.hasExtra(AppConstants.pageKey)) startIntent.putExtra(AppConstants.pageKey, 0);
        setIntent(startIntent);
        // Runs last, after the theme is applied, so the menu icons reflect the loaded settings.
        initViews();
    }

    private void initViews() {
        progressBar = (AnimatedProgressBar) findViewById(R.id.progress_view);
        // Both bars start at 100 until a page reports progress.
        progressBar.setProgress(100);

        webProgressBar = (AnimatedProgressBar) findViewById(R.id.progress_view2);
        webProgressBar.setProgress(100);

        LinearLayout right = (LinearLayout) findViewById(R.id.right_layout);

        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) right.getLayoutParams();
        // The end drawer is widened to the full screen width so the second browser covers the
        // whole screen.
        lp.width = AppUtils.getScreenWidth(this);
        right.setLayoutParams(lp);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        // browserMenuItem and darkMenuItem are cached here and kept in sync by
        // onNavigationItemSelected.
        browserMenuItem = menu.findItem(R.id.enable_browser);
        if (appController.isBuiltInEnabled()) browserMenuItem.setIcon(R.drawable.checked);
        else browserMenuItem.setIcon(R.drawable.uncheck);
        darkMenuItem = menu.findItem(R.id.enable_dark);
        if (appController.isDark()) darkMenuItem.setIcon(R.drawable.checked);
        else darkMenuItem.setIcon(R.drawable.uncheck);
    }

    /**
     * Shows the dialog that lists the collected video links.
     */
    public void showVideoLinks() {
        // Always uses the light theme, whatever the dark setting; the built dialog replaces
        // videoDialog on each call.
        AlertDialog.Builder blockDialogBuilder =
                new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        blockDialogBuilder.setTitle("Video");
        ListView listView = new ListView(this);
        VideoListAdapter listAdapter = new VideoListAdapter(this, videoUrls);
        listView.setAdapter(listAdapter);

        blockDialogBuilder.setView(listView);
        blockDialogBuilder.setNegativeButton(
                "Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        videoDialog = blockDialogBuilder.create();
        videoDialog.show();
    }

    public void addVideoUrl(String url) {
        // Links containing any of these three host substrings are ignored and never listed.
        if (url.contains("googlevideo.com") || url.contains("youtube.com") || url.contains("youtu.be"))
            return;

        // New links go to the front; duplicates are dropped, so adding A, B, then A again gives
        // [B, A].
        if (!videoUrls.contains(url)) videoUrls.add(0, url);

        // Posting keeps the view change on the main looper whatever thread calls this; nothing in
        // this class hides the button again.
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.btn_vd_download).setVisibility(View.VISIBLE);
                    }
                });
    }

    public void applyTheme(boolean darkMode) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menuNav = navigationView.getMenu();
        // Every nav menu title is rewrapped with a foreground color span covering its full length,
        // picked by the darkMode argument.
        for (int i = 0; i < menuNav.size(); i++) {
            MenuItem mi = menuNav.getItem(i);
            SpannableString spanString = new SpannableString(mi.getTitle());
            if (darkMode)
                spanString.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.color_text_menu_dark)),
                        0,
                        spanString.length(),
                        0);
            else
                spanString.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.color_text_menu)),
                        0,
                        spanString.length(),
                        0);
            mi.setTitle(spanString);
        }
        // Header, navigation list and both app bars get the matching toolbar or list color.
        if (darkMode) {
            navHeader.setBackgroundColor(getResources().getColor(R.color.color_toolbar_dark));
            navigationView.setBackgroundColor(getResources().getColor(R.color.color_listview_dark));
            findViewById(R.id.app_bar).setBackgroundColor(getResources().getColor(R.color.color_toolbar_dark));
            findViewById(R.id.app_bar_2).setBackgroundColor(getResources().getColor(R.color.color_toolbar_dark));
        } else {
            navHeader.setBackgroundColor(getResources().getColor(R.color.color_toolbar));
            navigationView.setBackgroundColor(getResources().getColor(R.color.color_listview));
            findViewById(R.id.app_bar).setBackgroundColor(getResources().getColor(R.color.color_toolbar));
            findViewById(R.id.app_bar_2).setBackgroundColor(getResources().getColor(R.color.color_toolbar));
        }

        for (int i = 0; i < menuNav.size(); i++) {
            if (menuNav.getItem(i).getGroupId() == R.id.group_setting) {
                MenuItem mi = menuNav.getItem(i);
                SpannableString spanString = new SpannableString(mi.getTitle());
                if (darkMode)
                    spanString.setSpan(
                            new ForegroundColorSpan(getResources().getColor(R.color.color_text_menu_dark)),
                            0,
                            spanString.length(),
                            0);
                else
                    spanString.setSpan(
                            new ForegroundColorSpan(getResources().getColor(R.color.color_text_menu)),
                            0,
                            spanString.length(),
                            0);
                mi.setTitle(spanString);
            }
        }
        // Refreshed here because the arrow drawable also depends on the theme; it reads
        // appController.isDark(), so callers must set the controller's mode before calling.
        updateArrowIcon();
    }

    private void updateArrowIcon() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The arrow button lives inside the action view of the advanced menu item, not directly in
        // the activity layout.
        ImageButton img =
                (ImageButton) navigationView
                        .getMenu()
                        .findItem(R.id.advanced)
                        .getActionView()
                        .findViewById(R.id.arrow_setting);
        // Four drawables: up when expanded, down when collapsed, each in a dark or light form.
        if (advancedExpanded)
            img.setImageResource(
                    appController.isDark() ? R.drawable.ic_arrow_dark_up : R.drawable.ic_arrow_light_up);
        else
            img.setImageResource(
                    appController.isDark() ? R.drawable.ic_arrow_dark_down : R.drawable.ic_arrow_light_down);
    }

    private void toggleAdvanced() {
        // Flipped before the loop so each settings item, except the advanced header itself, gets
        // the new visibility.
        advancedExpanded = !advancedExpanded;
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menuNav = navigationView.getMenu();
        // Counts the toggled items; with five such items the list scrolls to position 5.
        int index = 0;
        for (int i = 0; i < menuNav.size(); i++) {
            if ((menuNav.getItem(i).getGroupId() == R.id.group_setting)
                    && menuNav.getItem(i).getItemId() != R.id.advanced) {
                menuNav.getItem(i).setVisible(advancedExpanded);
                index++;
            }
        }
        if (appController.getProBuild()) {
            menuNav.findItem(R.id.nav_pro).setVisible(false);
        }

        // Relies on NavigationView rendering its menu with a RecyclerView as first child using a
        // LinearLayoutManager; a different child type would fail the cast.
        RecyclerView recyclerView = (RecyclerView) navigationView.getChildAt(0);
        LinearLayoutManager linearLayoutManager =
                (LinearLayoutManager) recyclerView.getLayoutManager();
        linearLayoutManager.scrollToPositionWithOffset(index, 0);

        updateArrowIcon();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Stored so later getIntent calls see the newest intent.
        setIntent(intent);
        // The lock screen appears when the activity is brought back with a new intent, but only if
        // the current user has a passcode and is not already the user that last passed the lock
        // screen. selectedUser is set from each lock screen result in onLockScreenResult, so a user who
        // just unlocked is not asked again.
        if (currentUser != null && currentUser.getPasscode() != null && !currentUser.equals(selectedUser)) {
            Intent passIntent = new Intent(this, LockScreenActivity.class);
            passIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            passIntent.putExtra("type", 2);
            passIntent.putExtra("user", AppUtils.toJson(currentUser));
            startActivityForResult(passIntent, LOCK_REQUEST);
        }
    }

    private void handleAccountAction() {
        // Offline, only a toast is shown; online, the popup and start drawer close and the
        // controller resets home, leaving currentUser untouched.
        if (AppUtils.isNetworkAvailable(context)) {
            if (accountPopup != null) accountPopup.dismiss();
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);
            appController.resetToHome();
        } else AppUtils.showToast(context, AppConstants.loginRequiredMessage);
    }

    @Override
    public void onBackPressed() {
        // Order matters: start drawer, then end drawer, then web history, and only then the exit
        // prompt.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            confirmExit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Always true, so the tapped item is shown as selected.
        boolean returnVal = true;
        registerInteraction();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // All branches but the first two match on the condensed title, so menu titles must use
        // these exact strings.
        String itemTitle = item.getTitleCondensed().toString();

        if (item.getItemId() == R.id.enable_browser) {
            // Flips the built-in browser flag and its check icon; the drawer stays open.
            appController.setBuiltInEnabled(!appController.isBuiltInEnabled());
            if (appController.isBuiltInEnabled()) browserMenuItem.setIcon(R.drawable.checked);
            else browserMenuItem.setIcon(R.drawable.uncheck);
        } else if (item.getItemId() == R.id.enable_dark) {
            // Controller first, then applyTheme, which reads it, then the icon; the choice is
            // saved under "theme" and command 3 is sent to both web views.
            appController.setDarkMode(!appController.isDark());
            applyTheme(appController.isDark());
            if (appController.isDark()) darkMenuItem.setIcon(R.drawable.checked);
            else darkMenuItem.setIcon(R.drawable.uncheck);
            drawer.closeDrawer(GravityCompat.START);
            AppUtils.putBoolean(this, "theme", appController.isDark());
            appController.loadCommand(webView, 3);
            if (webView2 != null) appController.loadCommand(webView2, 3);
        } else if (itemTitle.equals(AppConstants.downloadedTitle)) {
            // Storage read and write permissions are needed before DownloadedActivity opens.
            final String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            PermissionManager.getInstance()
                    .requestPermissions(
                            this,
                            permissions,
                            new PermissionCallback() {
                                @Override
                                public void onPermissionsGranted() {
                                    Intent intent = new Intent(MainActivity.this, DownloadedActivity.class);
                                    startActivity(intent);
                                    drawerLayout.closeDrawer(GravityCompat.START);
                                }

                                @Override
                                public void onPermissionsDenied() {
                                    // Right after a denial, a false rationale means the system
                                    // will not ask again, so only then the denied dialog is shown;
                                    // otherwise nothing happens.
                                    boolean canAskAgain =
                                            ActivityCompat.shouldShowRequestPermissionRationale(
                                                    MainActivity.this, permissions[0]);

                                    if (!canAskAgain) {
                                        showPermissionDeniedDialog();
                                    }
                                }
                            });
        } else if (itemTitle.equals("clear")) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(
                            this,
                            appController.isDark() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);

            builder
                    .setMessage(R.string.message_clear_app_data)
                    .setPositiveButton(
                            "Clear",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Only the positive button clears; cancel and outside taps
                                    // just close the dialog.
                                    appController.clearWebCache();
                                }
                            })
                    .setNegativeButton(
                            "Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {}
                            });
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            drawer.closeDrawer(GravityCompat.START);
        } else if (itemTitle.equals("pro")) {
            showProDialog();
            drawer.closeDrawer(GravityCompat.START);
        } else if (itemTitle.equals("advanced")) {
            // The drawer stays open here so the newly shown items are visible.
            toggleAdvanced();
        } else {
            drawer.closeDrawer(GravityCompat.START);
            if (itemTitle.equals("font")) {
                showFontSizeDialog();
            } else if (itemTitle.equals("top_video")) {
                showTopVideosDialog();
            } else if (itemTitle.equals("top_pages")) {
                TopPageDialog pagesDialog = new TopPageDialog(this);
                pagesDialog.show();
            } else {
                // Any other title is stored as the page parameter and command 1 is sent to the
                // main view.
                appController.setParameter(AppConstants.pageKey, itemTitle);
                appController.loadCommand(webView, 1);
            }
        }
        return returnVal;
    }

    public void switchUser(UserAccount user) {
        // The header is cleared before the controller switches; in this class only updateUser sets
        // a non-null current user again.
        setCurrentUser(null);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        appController.applyUserAccount(user);
    }

    private void showPasscodeOptions(final UserAccount user) {
        // Used with currentUser from the key icon; without a signed-in user no dialog opens.
        if (currentUser == null) return;
        if (user.getPasscode() == null) {
            passcodeOptions = new CharSequence[1];
            passcodeOptions[0] = "Create a Passcode";
        } else {
            // With a passcode, entry 0 removes it and entry 1 changes it; without one, the single
            // entry creates it.
            passcodeOptions = new CharSequence[2];
            passcodeOptions[0] = "Remove Passcode";
            passcodeOptions[1] = "Change Passcode";
        }
        AlertDialog.Builder diaBuilder =
                new AlertDialog.Builder(
                        this,
                        (!appController.isDark() ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK));
        diaBuilder.setTitle(null);
        diaBuilder.setItems(
                passcodeOptions,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent passIntent = new Intent(MainActivity.this, LockScreenActivity.class);
                        // Creating sends type 1 and changing sends type 0; both return through
                        // onLockScreenResult.
                        if (user.getPasscode() == null) {
                            passIntent.putExtra("type", 1);
                        }
                        else {
                            if (which == 1) {
                                passIntent.putExtra("type", 0);
                            } else {
                                // Removal is done here without the lock screen: the stored entry
                                // and currentUser lose the passcode, the list is saved, and the
                                // handler returns before any intent is sent.
                                int userIndex = users.indexOf(user);
                                if (userIndex > -1) {
                                    users.get(userIndex).setPasscode(null);
                                    saveUsers();
                                }
                                if (currentUser != null) {
                                    currentUser.setPasscode(null);
                                }
                                return;
                            }
                        }
                        passIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        passIntent.putExtra("user", AppUtils.toJson(user));
                        startActivityForResult(passIntent, LOCK_REQUEST);
                    }
                });
        AlertDialog noticeDialog = diaBuilder.create();
        noticeDialog.setCanceledOnTouchOutside(true);
        noticeDialog.show();
    }

    @Override
    public void onLockScreenResult(Intent intent) {
        // A missing type reads as 0.
        int type = intent.getIntExtra("type", 0);
        String userJson = intent.getStringExtra("user");
        // Parsed twice so user and selectedUser are separate objects; later changes to one do not
        // reach the other.
        UserAccount user = AppUtils.fromJson(userJson, UserAccount.class);
        selectedUser = AppUtils.fromJson(userJson, UserAccount.class);

        // After a create or change, the new passcode is copied to currentUser when the ids match,
        // and the stored entry is replaced and moved to the end of users.
        if (type == 0 || type == 1) {
            if (currentUser != null && user.getId().equals(currentUser.getId())) {
                currentUser.setPasscode(user.getPasscode());
            }
            users.remove(user);
            users.add(user);
            saveUsers();
        }
        if (type == 4) {
            handleAccountAction();
        }
        // Type 2 just unlocks when it is the current user; for any other user it switches
        // accounts.
        if (type == 2) {
            if (currentUser != null && user.getId().equals(currentUser.getId())) return;
            switchUser(user);
        }
        // Type 3 switches unless that user is already current.
        if (type == 3 && (currentUser == null || !user.getId().equals(currentUser.getId())))
            switchUser(user);
    }

    private void saveUsers() {
        // The whole list is serialized and overwrites the previous value each time.
        String value = AppUtils.toJson(users);
        AppUtils.putString(context, userPrefKey, value);
    }

    private void setCurrentUser(UserAccount user) {
        currentUser = user;
        ImageView avatar = (ImageView) navHeader.findViewById(R.id.avatar_main);
        // Signed out: default avatar and name, with logout and passcode key hidden.
        if (user == null) {
            avatar.setImageResource(R.drawable.ic_default_avatar);
            userNameView.setText(R.string.default_name);
            navHeader.findViewById(R.id.logout).setVisibility(View.GONE);
            keyView.setVisibility(View.GONE);
        } else {
            // The avatar URL is AppConstants.avatarUrlFormat filled with the id as text; Picasso
            // loads it with AvatarTransform.
            String avatarUrl = String.format(AppConstants.avatarUrlFormat, user.getId() + "");
            Picasso.with(context)
                    .load(avatarUrl)
                    .transform(new AvatarTransform())
                    .into(avatar);
            userNameView.setText(user.getName());
            navHeader.findViewById(R.id.logout).setVisibility(View.VISIBLE);
            keyView.setVisibility(View.VISIBLE);
        }
    }

    public void removeUser(UserAccount user) {
        // Removal goes through equals, like the other list lookups.
        int i = users.indexOf(user);
        if (i > -1) users.remove(user);
        // Ids are compared null-safely; removing the current user also signs out and resets home.
        if (currentUser != null
                && (currentUser.getId() == null
                        ? user.getId() == null
                        : currentUser.getId().equals(user.getId()))) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            setCurrentUser(null);
            appController.resetToHome();
        }
        if (accountPopup != null) {
            accountPopup.dismiss();
        }
        // Saved even when the user was not in the list.
        saveUsers();
    }

    /**
     * Builds the account switcher popup. It lists the saved users plus an
     * "add account" footer. It also replaces accountPopup each time, so handleAccountAction and
     * removeUser dismiss the latest one.
     */
    public PopupWindow createAccountPopup() {
        accountPopup = new PopupWindow(this);

        ListView listviewOption = new ListView(this);
        listviewOption.setDivider(new ColorDrawable(0xffd1d1d1));
        listviewOption.setDividerHeight(2);
        listviewOption.setBackgroundResource(R.drawable.rtc_video_chat_head_shadow);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = inflater.inflate(R.layout.footer_layout, null, false);
        footer
                .findViewById(R.id.add_account)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleAccountAction();
                            }
                        });
        listviewOption.setFooterDividersEnabled(true);
        listviewOption.addFooterView(footer);

        UserAdapter userAdapter = new UserAdapter(context, users, true);
        listviewOption.setAdapter(userAdapter);
        listviewOption.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    // position indexes users directly because the footer comes after all items and
                    // has its own click listener.
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (AppUtils.isNetworkAvailable(context)) {
                            UserAccount user = users.get(position);
                            // A user with a passcode is switched to only after the lock screen
                            // returns type 3 through onLockScreenResult.
                            if (user.getPasscode() != null) {
                                Intent passIntent = new Intent(MainActivity.this, LockScreenActivity.class);
                                passIntent.setFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                passIntent.putExtra("type", 3);
                                passIntent.putExtra("user", AppUtils.toJson(user));
                                startActivityForResult(passIntent, LOCK_REQUEST);
                            } else switchUser(user);
                        } else AppUtils.showToast(context, AppConstants.loginRequiredMessage);
                        // Dismissed after every item tap, including the offline case.
                        accountPopup.dismiss();
                    }
                });
        // Focusable so the popup takes key input, including back.
        accountPopup.setFocusable(true);
        int screenWidth = AppUtils.getScreenWidth(this);
        // Width is capped at 700 pixels: a 1080-wide screen gets 700, a 480-wide screen gets 480.
        int desiredWidth = screenWidth >= 700 ? 700 : screenWidth;
        accountPopup.setWidth(desiredWidth);
        accountPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        accountPopup.setContentView(listviewOption);
        ColorDrawable colourdraw = new ColorDrawable(Color.TRANSPARENT);
        accountPopup.setBackgroundDrawable(colourdraw);
        return accountPopup;
    }

    public void hideProgress() {
        // Safe to call before showProgress ever ran.
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    public void showProgress() {
        // Built once; its theme is fixed at creation, so later dark mode changes do not restyle
        // it.
        if (loadingDialog == null) {
            loadingDialog =
                    new ProgressDialog(
                            this, (appController.isDark() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT));

            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setTitle(null);
            loadingDialog.setMessage("Loading.........");
            loadingDialog.setIndeterminate(false);
            // Not cancelable, so only hideProgress closes it.
            loadingDialog.setCancelable(false);
        }
        // The isShowing check avoids calling show again on a dialog already on screen.
        if (!loadingDialog.isShowing()) loadingDialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The arrow toggles the settings group without closing the drawer; every other id first
        // closes the start drawer.
        if (id == R.id.arrow_setting) {
            toggleAdvanced();
        } else {
            drawerLayout.closeDrawer(GravityCompat.START);
            switch (v.getId()) {
                case R.id.back_right:
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                    break;
                case R.id.close_web2:
                    // Closing the browser hides its menu item and clears webOpened so
                    // onDrawerClosed keeps the end drawer locked, then loads about:blank to drop
                    // the page.
                    webMenuItem.setVisible(false);
                    webOpened = false;
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                    AppUtils.showToast(this, "Destroy");
                    webView2.loadUrl("about:blank");
                    break;
                case R.id.right_back_page:
                    if (webView2.canGoBack()) webView2.goBack();
                    break;
                case R.id.refresh_right:
                    webView2.reload();
                    break;
                case R.id.right_next_page:
                    if (webView2.canGoForward()) webView2.goForward();
                    break;
                // Opens the list of links gathered by addVideoUrl.
                case R.id.btn_vd_download:
                    showVideoLinks();
                    break;
            }
        }
    }
}
