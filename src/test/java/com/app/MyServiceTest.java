/*
 * Robolectric tests of the notification that page counts produce. Before each test, startService
 * takes the service intent the app itself started, checks that it names MyService, builds that
 * service through create and startCommand, and keeps the NotificationManager with its shadow. Each
 * test then passes counts through AppController.showNotification, drains the main looper with
 * pageCounts, and reads the notifications the shadow recorded: the title and text, that all-zero
 * counts leave none, that logout clears it, and that tapping it starts MainActivity.
 */
package com.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    /*Creates the service the app started, as Android would*/
    @Before
    public void startService() {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the oldest intent passed to startService that has not yet been read; if the app
        // started no service this is null and the next line throws.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
    }

    private void pageCounts(String... counts) {
        AppController.getInstance().showNotification(counts);
        // Runs the tasks queued on the paused main looper, so whatever the controller posts there
        // is done before the assertions read the notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheCounts() {
        pageCounts("2", "0", "1");
        assertEquals(1, notifications.getAllNotifications().size());
        Notification n = notifications.getAllNotifications().get(0);
        // The title sums the counts: 2 + 0 + 1 gives 3.
        assertEquals("3 new items", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Counts: 2, 0, 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));
    }

    @Test
    public void allZerosShowNone() {
        pageCounts("0", "0", "0");
        assertEquals(0, notifications.size());
        pageCounts("2", "0", "1");
        // An all-zero update that follows a shown notification must also remove it, not just post
        // nothing new.
        pageCounts("0", "0", "0");
        assertEquals(0, notifications.size());
    }

    @Test
    public void logoutRemovesIt() {
        pageCounts("2", "0", "1");
        AppController.getInstance().logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }

    @Test
    public void tapOpensMain() throws Exception {
        pageCounts("2", "0", "1");
        notifications.getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
