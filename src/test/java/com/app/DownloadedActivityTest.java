/*
 * Robolectric tests for the downloaded-media gallery and for the way into it from the main drawer.
 * Before each test, a stub content provider is registered for the "media" authority and three
 * MediaStore rows are inserted: a real 4x3 PNG, a real 2048-byte MP4, and an image row whose file
 * is never written. Helpers open the gallery on photos or videos, drive the long-press menu, and
 * read the dialog shown for a tapped item, so each test only names the grid position it touches
 * and what it expects. The main looper is idled after actions so queued UI work runs before the
 * asserts.
 */
package com.app;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.app.stubs.MediaStoreStub;
import com.plus.fb.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DownloadedActivityTest {
    /**
     * The files the rows point at; gone is never created on disk, which is what makes the
     * missing-file path reachable.
     */
    File photo, video, gone;

    @Before
    public void putMedia() throws Exception {
        // Registers MediaStoreStub for the "media" authority, which the MediaStore content URIs
        // use, so the inserts below and the gallery's queries both go to the stub.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        photo = file(Environment.DIRECTORY_PICTURES, "a.png");
        // Writes a real 4x3 image so the detail dialog can report the dimensions "4x3" and a
        // non-zero byte count.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", photo);
        video = file(Environment.DIRECTORY_MOVIES, "b.mp4");
        // 2048 zero bytes give the file a length that the detail test expects to read as "2.0 KB"
        // (2048 / 1024 = 2.0).
        new FileOutputStream(video).write(new byte[2048]);
        gone = file(Environment.DIRECTORY_PICTURES, "gone.jpg");
        // The last argument fills date_added with 1, 2 and 3; the tests treat position 0 of the
        // photo grid as gone and position 1 as photo, which matches newer rows being listed first.
        // Images get a duration of 0.
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, 0, 1);
        // 65000 ms is 65 s, which the detail test expects to see as "1:05".
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, 65000, 2);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gone, 0, 3);
    }

    private static File file(String folder, String name) {
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * Builds a row with the columns the gallery reads: path, duration in ms, size and date_added.
     * _size comes from file.length(), so for gone it is 0 because that file does not exist.
     */
    private static void insert(Uri uri, File file, int duration, int dateAdded) {
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("duration", duration);
        row.put("_size", file.length());
        row.put("date_added", dateAdded);
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, row);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts MainActivity, selects the drawer item whose condensed title is "downloaded", and
     * checks that this asks for read and then write storage permission; the returned activity is
     * still waiting for the permission result.
     */
    private static MainActivity chooseDownloaded() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            if ("downloaded".equals(String.valueOf(item.getTitleCondensed()))) main.onNavigationItemSelected(item);
        }
        idle();
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        return main;
    }

    /**
     * Builds a fresh DownloadedActivity on each call, so two calls give two independent grids;
     * clicking R.id.videos switches it to the video list, and idling lets the list load before the
     * grid is returned.
     */
    private static GridView openGallery(boolean videos) {
        DownloadedActivity activity = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
        if (videos) activity.findViewById(R.id.videos).performClick();
        idle();
        return activity.gridView;
    }

    /*The Ok of the long-press menu on the grid's item at position, with the choice checked*/
    private static void longPressChoose(GridView grid, int position, int choice) {
        // The position is a child index, so the tile must already be laid out by setup(); the
        // choice indexes the menu's checkable list, where these tests use 0 for detail and 1 for
        // remove.
        grid.getChildAt(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        menu.getListView().setItemChecked(choice, true);
        menu.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Returns the root view placed in the latest dialog's content frame, which is what tells a
     * photo viewer from a video player.
     */
    private static View shownContent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void grantedPermissionStartsGallery() {
        MainActivity main = chooseDownloaded();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Request code 1 with both permissions granted is what should start DownloadedActivity.
        main.onRequestPermissionsResult(1, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(DownloadedActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionShowsDeniedDialog() {
        MainActivity main = chooseDownloaded();
        shadowOf(main).getNextStartedActivity(); // the system's permission screen
        main.onRequestPermissionsResult(1, new String[0], new int[0]); // the request was cancelled
        idle();
        // An empty result, as for a cancelled request, starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onRequestPermissionsResult(1, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        // Both permissions denied leads to the "Permission denied" dialog instead of the gallery.
        assertEquals("Permission denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void switchListsEachKind() {
        // Two image rows (photo, and gone, which is listed even though its file is missing) and
        // one video row.
        assertEquals(2, openGallery(false).getCount());
        assertEquals(1, openGallery(true).getCount());
    }

    @Test
    public void tapOpensPhotoAndPlaysVideo() {
        // Child 1 is the real photo; child 0 would be the missing file.
        openGallery(false).getChildAt(1).performClick();
        assertTrue(shownContent() instanceof ImageView);
        openGallery(true).getChildAt(0).performClick();
        assertTrue(shownContent() instanceof VideoView);
    }

    @Test
    public void tapOnMissingFileSaysSoAndDropsIt() {
        GridView grid = openGallery(false);
        // Tapping the missing file's tile shows a toast and drops its entry, so the count goes
        // from 2 to 1.
        grid.getChildAt(0).performClick();
        idle();
        assertEquals("This file is deleted!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid.getCount());
    }

    @Test
    public void detailTellsTheFile() {
        longPressChoose(openGallery(false), 1, 0);
        String detail = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The 4x3 PNG is well under 1024 bytes, so its size is expected in plain bytes with a " B"
        // suffix.
        for (String fact : new String[]{"Photo", "a.png", "Pictures", "4x3", photo.length() + " B"}) assertTrue(detail, detail.contains(fact));
        longPressChoose(openGallery(true), 0, 0);
        detail = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        for (String fact : new String[]{"Video", "b.mp4", "Movies", "1:05", "2.0 KB"}) assertTrue(detail, detail.contains(fact));
    }

    @Test
    public void removeDeletesFileAndRow() {
        // Both galleries stay open at once, so each count reflects its own list after the
        // removals.
        GridView photos = openGallery(false), videos = openGallery(true);
        // Choice 1 removes the item; the asserts check that both the file on disk and the grid
        // entry are gone.
        longPressChoose(photos, 1, 1);
        longPressChoose(videos, 0, 1);
        assertFalse(photo.exists());
        assertFalse(video.exists());
        assertEquals(1, photos.getCount());
        assertEquals(0, videos.getCount());
    }
}
