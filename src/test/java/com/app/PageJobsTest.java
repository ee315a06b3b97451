/*
 * Robolectric tests of MainActivity's account and media jobs, driven through the same
 * AppController calls the page makes and through clicks on the views a person would touch. start
 * seeds the saved-user preference, builds the activity and fetches the controller. After each
 * controller call the tests drain the main looper with idle, and only then read the results back
 * through the helpers: the header's name, the main web view's last loaded URL, adapter rows, the
 * latest dialog's content or the video it plays, and the path of the latest download request.
 */
package com.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.plus.fb.pro.R;
import com.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

/*The accounts and video-link jobs, driven as the page and the person would*/
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    /**
     * A page user as logUser receives it, with id, display name and cookie.
     */
    static final String ANN = "{\"id\":\"7\",\"name\":\"Ann\",\"cookie\":\"c_user=7; xs=1\"}";
    /**
     * Any address other than the home page, loaded first so that a later reload of
     * AppConstants.homeUrl shows up in home().
     */
    static final String OTHER = "https://m.example.com/x";
    AppController app;

    MainActivity start(String savedUsers) {
        // Written before the activity is built, so the stored accounts are in place when it is
        // created.
        AppUtils.putString(RuntimeEnvironment.getApplication(), "key_user", savedUsers);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = AppController.getInstance();
        return a;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static String header(MainActivity a) {
        return ((TextView) a.navHeader.findViewById(R.id.header_user_name)).getText().toString();
    }

    static boolean signedOut(MainActivity a) {
        // Signed out is judged by the header falling back to the default_name string resource.
        return header(a).equals(a.getString(R.string.default_name));
    }

    /**
     * Builds one media item as the page sends it; for example, item("r.mp4", true, 1) gives url,
     * key and title from r.mp4, video true and mode 1. In
     * pageResponsePlaysDownloadsOrOpensInSideBrowser, mode 1 plays a video or opens other media in
     * webView2, and mode 0 downloads.
     */
    static String item(String file, boolean video, int mode) {
        return "{\"url\":\"https://v.example.net/" + file + "\",\"key\":\"" + file + "\",\"video\":" + video
                + ",\"mode\":" + mode + ",\"title\":\"" + file + "\"}";
    }

    static String home(MainActivity a) {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    static View row(ListView list, int i) {
        // Builds row i afresh from the adapter with no view to reuse, so its click listeners work
        // without the list being laid out; each call gives a new view.
        return list.getAdapter().getView(i, null, list);
    }

    static View shown() { // the latest dialog's content
        return ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    static String played() {
        return shadowOf((VideoView) shown()).getVideoURIString();
    }

    /*Where the latest download goes*/
    static String saved(MainActivity a) {
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(MainActivity.DOWNLOAD_SERVICE));
        int n = dm.getRequestCount();
        // The latest request sits at the count minus one; with no requests the result is empty,
        // which webDownloadAsksFirst checks before confirming.
        return n == 0 ? "" : shadowOf(dm.getRequest(n - 1)).getDestination().getPath();
    }

    @Test
    public void pageUserShowsIsSavedAndLogsOut() {
        MainActivity a = start("");
        app.logUser(ANN);
        idle();
        assertEquals("Ann", header(a));
        assertTrue(AppUtils.getString(a, "key_user", "").contains("\"id\":\"7\""));
        app.logout();
        idle();
        assertTrue(signedOut(a));
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Ann", b.users.get(0).getName());
        app.logUser(ANN);
        idle();
        // Moving away first shows that the header's logout button reloads the home page.
        b.webView.loadUrl(OTHER);
        b.navHeader.findViewById(R.id.logout).performClick();
        assertTrue(signedOut(b));
        assertEquals(AppConstants.homeUrl, home(b));
    }

    @Test
    public void accountPopupSwitchesDeletesAndAdds() {
        MainActivity a = start("[" + ANN + ",{\"id\":\"8\",\"name\":\"Bob\",\"passcode\":\"1234\"}]");
        app.logUser(ANN);
        idle();
        a.navHeader.findViewById(R.id.header_user_name).performClick();
        ListView list = (ListView) a.accountPopup.getContentView();
        // The popup is expected to list Bob at row 0 and Ann at row 1; only Bob has a passcode, so
        // only his lock shows.
        View bob = row(list, 0), ann = row(list, 1);
        assertEquals("Ann", ((TextView) ann.findViewById(R.id.user_name)).getText().toString());
        assertEquals(View.VISIBLE, ann.findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, ann.findViewById(R.id.lock).getVisibility());
        assertEquals(View.VISIBLE, bob.findViewById(R.id.lock).getVisibility());

        list.performItemClick(ann, 1, 0);
        assertTrue(signedOut(a));
        // Choosing an account signs out first and sets the controller's cmd parameter to 2.
        assertEquals("2", app.getParameter("cmd"));

        bob.findViewById(R.id.delete).performClick();
        assertEquals(1, a.users.size());
        assertFalse(AppUtils.getString(a, "key_user", "").contains("Bob"));

        a.webView.loadUrl(OTHER);
        // After Bob's deletion only Ann is left, so row 1 is the add-account row after her.
        row((ListView) a.createAccountPopup().getContentView(), 1).findViewById(R.id.add_account).performClick();
        assertEquals(AppConstants.homeUrl, home(a));
    }

    @Test
    public void accountsAreTheSameById() {
        MainActivity a = start("[{\"id\":\"7\",\"name\":\"Ann\",\"cookie\":\"c_user=7\",\"passcode\":\"1\"}]");
        // This has the same id 7 as the saved account, with a new name but no cookie or passcode;
        // the account is updated in place and keeps its cookie and passcode.
        app.logUser("{\"id\":\"7\",\"name\":\"Anna\"}");
        idle();
        assertEquals(1, a.users.size());
        assertEquals("Anna", a.users.get(0).getName());
        assertEquals("c_user=7", a.users.get(0).getCookie());
        assertEquals("1", a.users.get(0).getPasscode());
        a.webView.loadUrl(OTHER);
        // Id 9 is new, yet the list stays at one account and the home page is reloaded.
        app.logUser("{\"id\":\"9\",\"name\":\"Eve\"}");
        idle();
        assertEquals(1, a.users.size());
        assertEquals(AppConstants.homeUrl, home(a));
    }

    @Test
    public void interceptedVideoIsListedPlayedAndDownloaded() {
        MainActivity a = start("");
        String url = "https://v.example.net/v/clip.mp4?x=1";
        View button = a.findViewById(R.id.btn_vd_download);
        // The same URL twice, then one on another host: only the first is kept, so duplicates and
        // that host are both left out.
        for (String u : new String[]{url, url, "https://www.youtube.com/v/clip.mp4"}) {
            shadowOf(a.webView).getWebViewClient().shouldInterceptRequest(a.webView, u);
        }
        idle();
        assertEquals(1, a.videoUrls.size());
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        row((ListView) shadowOf(a.videoDialog).getView(), 0).findViewById(R.id.play).performClick();
        assertEquals(url, played());
        button.performClick();
        row((ListView) shadowOf(a.videoDialog).getView(), 0).findViewById(R.id.download).performClick();
        // The query is dropped from the file name: clip.mp4?x=1 is saved as clip.mp4 in the Movies
        // directory.
        assertTrue(saved(a).endsWith("/Movies/clip.mp4"));
    }

    @Test
    public void pageMediaChoiceViewsOrDownloads() {
        MainActivity a = start("");
        app.media(true, "https://v.example.net/p/pic.jpg");
        idle();
        // In the chooser that media() opens, item 0 views the file and item 1 downloads it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(shown() instanceof ImageView);
        app.media(false, "https://v.example.net/p/film.mp4");
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(saved(a).endsWith("/Movies/film.mp4"));
    }

    /**
     * Opens the long-press chooser for a JSON list, checks its second item and presses the given
     * button; the positive button plays and the neutral one downloads.
     */
    void choose(String json, int button) throws Exception {
        app.selectAction(json);
        idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(1);
        chooser.getButton(button).performClick();
        idle();
    }

    @Test
    public void longPressChooserPlaysOrDownloadsTheCheckedItem() throws Exception {
        MainActivity a = start("");
        String json = "[" + item("a.mp4", true, 0) + "," + item("b.mp4", true, 0) + "]";
        choose(json, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://v.example.net/b.mp4", played());
        choose(json, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(saved(a).endsWith("/Movies/b.mp4"));
    }

    @Test
    public void pageResponsePlaysDownloadsOrOpensInSideBrowser() {
        MainActivity a = start("");
        app.response(item("r.mp4", true, 1));
        idle();
        assertEquals("https://v.example.net/r.mp4", played());
        app.response(item("s.mp4", true, 0));
        idle();
        assertTrue(saved(a).endsWith("/Movies/s.mp4"));
        app.response(item("p.jpg", false, 1));
        idle();
        assertEquals("https://v.example.net/p.jpg", shadowOf(a.webView2).getLastLoadedUrl());
    }

    @Test
    public void webDownloadAsksFirst() {
        MainActivity a = start("");
        String url = "https://v.example.net/d/report.pdf";
        // The arguments are the URL, user agent, content disposition, MIME type and a length of 10
        // bytes.
        shadowOf(a.webView).getDownloadListener().onDownloadStart(url, "ua", "", "application/pdf", 10);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(url, ((TextView) ask.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("", saved(a));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(saved(a).endsWith("/Download/report.pdf"));
    }
}
