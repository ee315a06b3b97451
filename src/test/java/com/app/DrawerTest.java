/*
 * Robolectric tests for MainActivity's navigation drawer: the setting toggles and their saved
 * state, the dark theme, the expandable settings group, the font, cache and pro dialogs, and the
 * top pages and top videos lists. Each test calls start() to build the activity and cache the
 * drawer menu, then finds items by their condensed title rather than by position. Icons are
 * compared by the resource id each drawable was created from, and colours are read from resources,
 * so the checks do not depend on pixel values. Settings written before start() show how the drawer
 * reads saved state while the activity is created.
 */
package com.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.plus.fb.pro.R;
import com.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    MainActivity activity;
    Menu menu;

    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Looks items up by condensed title and throws an AssertionError naming that title if none
     * matches, so a renamed item fails at once instead of causing a null dereference later.
     */
    MenuItem item(String condensed) {
        for (int i = 0; i < menu.size(); i++)
            if (condensed.equals(menu.getItem(i).getTitleCondensed().toString())) return menu.getItem(i);
        throw new AssertionError(condensed);
    }

    /**
     * Calls onNavigationItemSelected directly, then idles the main looper so dialogs and queued
     * work are in place before the caller asserts.
     */
    void tap(String condensed) {
        activity.onNavigationItemSelected(item(condensed));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the resource id that Robolectric recorded for the drawable; the icon checks compare
     * these ids.
     */
    static int res(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    int color(int id) {
        return activity.getResources().getColor(id);
    }

    @Test
    public void builtInBrowserToggles() {
        start();
        // The built-in browser starts enabled, so its icon is the checked one.
        assertEquals(R.drawable.checked, res(item("browser").getIcon()));
        tap("browser");
        assertFalse(activity.appController.isBuiltInEnabled());
        // The default of true means this assert passes only if false was actually written under
        // keyBuiltInEnabled.
        assertFalse(AppUtils.getBoolean(activity, "keyBuiltInEnabled", true));
        assertEquals(R.drawable.uncheck, res(item("browser").getIcon()));
    }

    @Test
    public void darkModeRecoloursAndTellsBothPages() {
        start();
        // Gives the side view a loaded page, so the final assert can see that the page was
        // replaced.
        activity.webView2.loadUrl("about:blank");
        tap("dark");
        assertTrue(AppUtils.getBoolean(activity, "theme", false));
        assertEquals(R.drawable.checked, res(item("dark").getIcon()));
        int dark = color(R.color.color_toolbar_dark);
        assertEquals(dark, ((ColorDrawable) activity.navHeader.getBackground()).getColor());
        assertEquals(dark, ((ColorDrawable) activity.findViewById(R.id.app_bar).getBackground()).getColor());
        assertEquals(dark, ((ColorDrawable) activity.findViewById(R.id.app_bar_2).getBackground()).getColor());
        for (int i = 0; i < menu.size(); i++) {
            Spanned title = (Spanned) menu.getItem(i).getTitle();
            ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
            // Only the last foreground span of each title is checked, and every title must carry
            // at least one span, or indexing spans.length - 1 throws.
            assertEquals(color(R.color.color_text_menu_dark), spans[spans.length - 1].getForegroundColor());
        }
        // Switching to dark mode sends command 3 through the controller.
        assertEquals("3", activity.appController.getParameter("cmd"));
        // The command's script replaced both pages (the script is null here: the native lib is absent)
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
        assertNull(shadowOf(activity.webView2).getLastLoadedUrl());
    }

    @Test
    public void savedSettingsShowAtStart() {
        // These are saved before start() so the drawer reads them during creation; Robolectric
        // gives each test a fresh application, so they do not carry over to other tests.
        AppUtils.putBoolean(RuntimeEnvironment.getApplication(), "theme", true);
        ((AppController) RuntimeEnvironment.getApplication()).setBuiltInEnabled(false);
        start();
        assertEquals(R.drawable.checked, res(item("dark").getIcon()));
        assertEquals(R.drawable.uncheck, res(item("browser").getIcon()));
        ImageButton arrow = (ImageButton) item("advanced").getActionView().findViewById(R.id.arrow_setting);
        // With the dark theme saved, the arrow uses its dark variant; the next test, with no theme
        // saved, expects the light one.
        assertEquals(R.drawable.ic_arrow_dark_down, res(arrow.getDrawable()));
    }

    @Test
    public void arrowTogglesSettingsButNeverProInProBuild() {
        ((AppController) RuntimeEnvironment.getApplication()).setProBuild(true);
        start();
        ImageButton arrow = (ImageButton) item("advanced").getActionView().findViewById(R.id.arrow_setting);
        // The settings group starts collapsed, shown by a down arrow.
        assertEquals(R.drawable.ic_arrow_light_down, res(arrow.getDrawable()));
        arrow.performClick();
        for (String s : new String[]{"browser", "dark", "font", "clear"}) assertTrue(s, item(s).isVisible());
        // Even when the group is expanded, the pro item stays hidden because the build is marked
        // as pro.
        assertFalse(item("pro").isVisible());
        assertEquals(R.drawable.ic_arrow_light_up, res(arrow.getDrawable()));
        arrow.performClick();
        // Collapsing hides the settings again; font is checked as one of them.
        assertFalse(item("font").isVisible());
        assertEquals(R.drawable.ic_arrow_light_down, res(arrow.getDrawable()));
    }

    @Test
    public void fontSizeIsSavedAndApplied() {
        start();
        tap("font");
        // Item 2 of the font list is saved as index 2 and sets the main view's text zoom to 110.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, AppUtils.getInt(activity, "keyFont", 0));
        assertEquals(110, activity.webView.getSettings().getTextZoom());
    }

    @Test
    public void clearCacheAsksThenClears() {
        start();
        tap("clear");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_clear_app_data), shadowOf(dialog).getMessage().toString());
        // The positive button confirms the clearing; the looper is idled so the queued work
        // finishes before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
    }

    @Test
    public void proDialogOffersTheProApp() {
        start();
        tap("pro");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the store page for the package com.plus.fb.pro.
        assertEquals("market://details?id=com.plus.fb.pro",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void topPagesFilterAndOpen() {
        // Runs AsyncTasks on the calling thread, so the dialog's list is filled before the first
        // count.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();
        tap("top_pages");
        TopPageDialog dialog = (TopPageDialog) ShadowDialog.getLatestDialog();
        // Ten pages in all; choosing the Top Users tab leaves three.
        assertEquals(10, dialog.adapter.getCount());
        dialog.coverSlide.getChildAt(1).performClick(); // Top Users
        assertEquals(3, dialog.adapter.getCount());
        dialog.inputField.setText("BRAND");
        // The text filter applies within the selected tab: "BRAND" leaves one of the three.
        assertEquals(1, dialog.adapter.getCount());
        dialog.coverSlide.getChildAt(0).performClick(); // All
        // With "BRAND" still in the field, switching back to All shows all ten, so changing tabs
        // drops the text filtering.
        assertEquals(10, dialog.adapter.getCount());
        dialog.inputField.setText("city");
        // Over all pages, "city" keeps two.
        assertEquals(2, dialog.adapter.getCount());
        dialog.gridView.performItemClick(null, 1, 0); // City News
        // Tapping an entry loads that page's id in the main view and dismisses the dialog.
        assertEquals("https://m.facebook.com/100009", shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void topVideosListOpensPageVideos() {
        start();
        tap("top_video");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        // Five entries; row 1 is inflated through the adapter and clicked, which loads that page's
        // videos path and closes the list.
        assertEquals(5, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("https://m.facebook.com/pg/100009/videos/", shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pageItemSendsPageCommand() {
        start();
        tap("feed");
        // A page item stores its condensed title under pageKey and sends command 1.
        assertEquals("feed", activity.appController.getParameter(AppConstants.pageKey));
        assertEquals("1", activity.appController.getParameter("cmd"));
    }
}
