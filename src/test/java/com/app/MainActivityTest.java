/*
 * Robolectric tests for MainActivity's two web views: the main view, which loads the home page,
 * and a side view in the end drawer that takes links leaving the site. The tests call the
 * WebViewClient and WebChromeClient that the activity installed on the main view directly, then
 * check what was loaded, which intent was started or which dialog appeared. Drawer state is
 * checked only after settleDrawers() has run the drawer animation forward. Dialog buttons are
 * pressed through click(), which idles the looper so their handlers run before the next assert.
 */
package com.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.DordeNia.AnimatedProgressBar;
import com.plus.fb.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, the side browser, links, and what the page asks of the app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    /**
     * Taken from the main web view before each test, so every test drives the same clients the
     * activity installed.
     */
    WebViewClient client;
    WebChromeClient chrome;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(activity.webView).getWebViewClient();
        chrome = shadowOf(activity.webView).getWebChromeClient();
    }

    /**
     * The last URL loaded into the side view, or null if it never loaded one.
     */
    private String sideUrl() {
        return shadowOf(activity.webView2).getLastLoadedUrl();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Steps through 100 frames of 20 ms (2 s of looper time), calling computeScroll each time so
     * the drawer's scroller reaches its end state.
     */
    private void settleDrawers() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            activity.drawerLayout.computeScroll();
        }
    }

    /**
     * Pops the next started intent, so successive calls see successive launches.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startsOnHomeAndShowsProgressOfEitherView() {
        // The main view is placed inside cover_web.
        assertSame(activity.webView.getParent(), activity.findViewById(R.id.cover_web));
        assertEquals(AppConstants.homeUrl, shadowOf(activity.webView).getLastLoadedUrl());
        chrome.onProgressChanged(activity.webView, 40);
        shadowOf(activity.webView2).getWebChromeClient().onProgressChanged(activity.webView2, 70);
        // Each view has its own progress bar: 40 on the first, 70 on the second.
        assertEquals(40, ((AnimatedProgressBar) activity.findViewById(R.id.progress_view)).getProgress());
        assertEquals(70, ((AnimatedProgressBar) activity.findViewById(R.id.progress_view2)).getProgress());
    }

    @Test
    public void outsideLinkOpensInSideBrowserAndItsBarWorks() {
        // Returning true means the main view does not load the link itself; it goes to the side
        // view, and the side-browser menu item appears.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://example.com/a"));
        assertEquals("https://example.com/a", sideUrl());
        assertTrue(activity.webMenuItem.isVisible());
        // A site URL returns false, so the main view loads it.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://m.facebook.com/home"));

        // Two history entries give back and forward somewhere to go.
        shadowOf(activity.webView2).pushEntryToHistory("https://example.com/a");
        shadowOf(activity.webView2).pushEntryToHistory("https://example.com/b");
        activity.findViewById(R.id.right_back_page).performClick();
        assertEquals("https://example.com/a", activity.webView2.getOriginalUrl());
        activity.findViewById(R.id.right_next_page).performClick();
        assertEquals("https://example.com/b", activity.webView2.getOriginalUrl());
        activity.findViewById(R.id.refresh_right).performClick();
        assertEquals(1, shadowOf(activity.webView2).getReloadInvocations());
        activity.findViewById(R.id.close_web2).performClick();
        assertFalse(activity.webMenuItem.isVisible());
        // Closing hides the menu item and blanks the side view.
        assertEquals("about:blank", sideUrl());

        settleDrawers();
        assertFalse(activity.drawerLayout.isDrawerVisible(GravityCompat.END));
        // The menu item opens the end drawer.
        activity.onOptionsItemSelected(activity.webMenuItem);
        settleDrawers();
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.END));
        // openInNewTab on the controller's listener also goes to the side view.
        activity.appController.getListener().openInNewTab("https://example.com/tab");
        assertEquals("https://example.com/tab", sideUrl());
    }

    @Test
    public void withNoScreenTheMainViewStillLoadsNoOutsidePage() {
        // A second MainActivity is built and destroyed; afterwards, the controller that the first
        // activity shares has no listener.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertNull(activity.appController.getListener());
        // With no listener, the first activity's client still keeps outside links out of the main
        // view and lets site links through.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://example.com/a"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://m.facebook.com/home"));
    }

    @Test
    public void outsideLinkGoesToSystemBrowserWhenBuiltInIsOff() {
        // With the built-in browser off, the link is handed to another app by its URI and the side
        // view is left untouched.
        activity.appController.setBuiltInEnabled(false);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://example.com/a"));
        assertEquals(Uri.parse("https://example.com/a"), started().getData());
        assertNull(sideUrl());
        activity.appController.setBuiltInEnabled(true);
    }

    @Test
    public void youtubeRedirectAndSpecialLinks() {
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://www.youtube.com/watch?v=abc"));
        assertEquals(Uri.parse("vnd.youtube://abc"), started().getData());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView,
                "https://lm.facebook.com/l.php?u=https%3A%2F%2Fexample.com%2Fpage%3Fx%3D1%26y%3D2&h=z"));
        assertEquals("https://example.com/page?x=1&y=2", sideUrl());
        // tel: and mailto: links each start an activity with that URI.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:123"));
        assertEquals(Uri.parse("tel:123"), started().getData());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:a@example.com"));
        assertEquals("mailto", started().getData().getScheme());
    }

    @Test
    public void fileInputGetsThePickedFileOrNull() {
        // A one-slot holder the callback writes into, so the test can read what the page received.
        final Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                got[0] = value;
            }
        };
        // Minimal chooser parameters; only the accept types matter here, and they become the type
        // of the inner pick intent.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        Uri picked = Uri.parse("content://files/1");
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, params));
        // The started intent wraps the actual pick intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // An OK result with data gives the page a one-element array holding that URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got[0]);

        chrome.onShowFileChooser(activity.webView, callback, params);
        // A cancelled pick passes null to the callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void geolocationAsksForLocationPermission() {
        // Set by the callback to whether location was allowed.
        final boolean[] allowed = {false};
        chrome.onGeolocationPermissionsShowPrompt("https://m.facebook.com", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                allowed[0] = allow;
            }
        });
        // The prompt first asks for fine location permission.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granting it under request code 1 answers the page's prompt with allow set to true.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(allowed[0]);
    }

    @Test
    public void alertAndConfirmShowDialogs() {
        final String[] outcome = {null};
        JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                outcome[0] = r.getResult() ? "ok" : "cancel";
            }
        };
        // Returning true means the activity handles the alert with its own dialog.
        assertTrue(chrome.onJsAlert(activity.webView, "", "hello", new JsResult(receiver)));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello", shadowOf(alert).getMessage().toString());
        // OK confirms the alert, which the receiver records as "ok".
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals("ok", outcome[0]);
        JsResult confirmResult = new JsResult(receiver);
        assertTrue(chrome.onJsConfirm(activity.webView, "", "sure?", confirmResult));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("sure?", shadowOf(confirm).getMessage().toString());
        // The negative button on the confirm dialog cancels the result.
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirmResult).wasCancelled());
    }

    @Test
    public void backClosesDrawerThenGoesBackThenAsksToExit() {
        // Opened without animation, so the drawer is open at once.
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        // The first back closes the drawer rather than navigating.
        activity.onBackPressed();
        settleDrawers();
        assertFalse(activity.drawerLayout.isDrawerVisible(GravityCompat.START));
        shadowOf(activity.webView).pushEntryToHistory(AppConstants.homeUrl);
        shadowOf(activity.webView).pushEntryToHistory("https://m.facebook.com/next");
        // The next back moves the main view one step back in its history.
        activity.onBackPressed();
        assertEquals(AppConstants.homeUrl, activity.webView.getOriginalUrl());
        // At the start of the history, back does not finish; it asks first, and OK then finishes
        // the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
