/*
 * A single Robolectric test that boots the app the way Android would and records what appears. It
 * builds the manifest's launcher activity from its launch intent, creates the service the app
 * started, feeds a signed-in user and notification counts through AppController, and opens the
 * drawer. Next it registers MediaStoreStub under the "media" authority, inserts one generated
 * photo and opens DownloadedActivity, waiting until the first cell has an image. At each stage
 * show drains the main looper, prints the header, visible menu titles and toolbar when a
 * navigation view exists, and writes a PNG of the window to target/.
 */
package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.stubs.MediaStoreStub;
import com.plus.fb.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app in Robolectric, its host, as Android does (the manifest's Application,
 * then the launcher activity), prints what the screen shows and writes screenshots to target/.
 * Run with the README's start command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The package manager resolves the activity that the manifest marks as launcher; with
        // none, this is null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Only create is run here, not startCommand as in MyServiceTest.
        Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create();
        System.out.println("Launcher activity: " + activity.getClass().getName());
        show(activity, "main");

        // The page reports its signed-in user, as its script would through the JavaScript interface.
        AppController.getInstance().logUser("{\"id\":\"1001\",\"name\":\"Sample User\",\"cookie\":\"c_user=1001; xs=1\"}");
        AppController.getInstance().showNotification(new String[]{"2", "0", "1"});
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        show(activity, "drawer");

        // The gallery, over the media-store stand-in holding one downloaded photo.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File photo = new File(dir, "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3f51b5);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put("_data", photo.getPath());
        row.put("_size", photo.length());
        // date_added is kept in seconds, hence the division of milliseconds by 1000.
        row.put("date_added", System.currentTimeMillis() / 1000);
        // Inserting into the images URI makes the provider set media_type to 1.
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        DownloadedActivity gallery = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
        System.out.println("Downloaded photos: " + gallery.gridView.getAdapter().getCount());
        // Picasso decodes on its own threads and hands results on after delays of the clock that
        // idleFor moves; the main looper then delivers the image to the cell.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View cell = gallery.gridView.getChildAt(0);
            if (cell != null && ((ImageView) cell.findViewById(R.id.icon)).getDrawable() != null) break;
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the image's fade-in
        show(gallery, "downloaded");
    }

    private static void show(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        if (nav != null) {
            TextView header = (TextView) nav.getHeaderView(0).findViewById(R.id.header_user_name);
            System.out.println("Header: " + header.getText());
            Menu menu = nav.getMenu();
            StringBuilder titles = new StringBuilder("Drawer menu:");
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) titles.append(" [").append(menu.getItem(i).getTitle()).append("]");
            }
            System.out.println(titles);
            System.out.println("Toolbar: " + activity.findViewById(R.id.toolbar).getClass().getSimpleName()
                    + ", side browser item visible: " + ((MainActivity) activity).webMenuItem.isVisible());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the laid-out window, whose size follows the qualifiers; for example,
        // 411dp at xhdpi's factor of 2 gives 822 pixels wide.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The relative path resolves against the working directory; if target/ is absent, the
        // stream throws FileNotFoundException.
        File file = new File("target/screenshot-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
