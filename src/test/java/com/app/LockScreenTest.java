/*
 * Robolectric tests for the passcode lock on saved accounts: setting, changing and removing a
 * passcode from the header key, locking when the screen goes off, and asking before switching to a
 * locked account. Accounts are JSON objects saved as an array under "key_user", and after
 * MainActivity starts, each test reports Ann as the page's user. lockScreen() takes the
 * LockScreenActivity request that MainActivity started for a result and checks its "type" extra;
 * answer() hands the lock screen's result back to MainActivity through that same request, which is
 * the round trip the two activities make.
 */
package com.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.plus.fb.pro.R;
import com.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * Ann has no passcode; Bob has 5555.
     */
    static final String ANN = "{\"id\":\"1\",\"name\":\"Ann\",\"cookie\":\"c_user=1\"}";
    static final String BOB = "{\"id\":\"2\",\"name\":\"Bob\",\"cookie\":\"c_user=2\",\"passcode\":\"5555\"}";
    /**
     * Ann with passcode 1111, as a one-element array: replacing the closing brace gives
     * [{"id":"1","name":"Ann","cookie":"c_user=1","passcode":"1111"}].
     */
    static final String ANN_LOCKED = "[" + ANN.replace("}", ",\"passcode\":\"1111\"}") + "]";
    ActivityController<MainActivity> controller;
    MainActivity main;
    /**
     * The intent MainActivity started, kept so that answer() can deliver the result against it.
     */
    Intent request;

    /*Starts MainActivity over the saved accounts (if given), then the page reports Ann*/
    private void start(String saved) {
        if (saved != null) AppUtils.putString(RuntimeEnvironment.getApplication(), "key_user", saved);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        AppController.getInstance().logUser(ANN);
        ShadowLooper.idleMainLooper();
    }

    private LockScreenActivity lockScreen(int type) {
        // Consumes the newest intent started for a result; the default of -1 makes a missing type
        // extra fail the check. In these tests, type 0 is change, 1 is create, 2 is the screen-off
        // lock and 3 is the account switch.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(type, request.getIntExtra("type", -1));
        return Robolectric.buildActivity(LockScreenActivity.class, request).setup().get();
    }

    private LockScreenActivity fromKey(int option, int type) {
        main.navHeader.findViewById(R.id.header_key).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        // The header key's menu depends on state: option 0 creates a passcode when none is set and
        // removes it when one is. A negative type means no screen is expected, so no intent is
        // consumed.
        return type < 0 ? null : lockScreen(type);
    }

    /**
     * Types each code into the field and presses OK, one submission per code, so two codes make a
     * two-step entry.
     */
    private void enter(LockScreenActivity lock, String... codes) {
        for (String code : codes) {
            ((EditText) lock.findViewById(R.id.lock_code)).setText(code);
            lock.findViewById(R.id.lock_ok).performClick();
        }
    }

    private void refused(LockScreenActivity lock, String toast, String... codes) {
        enter(lock, codes);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A refused code leaves the lock screen open.
        assertFalse(lock.isFinishing());
    }

    private void answer(LockScreenActivity lock) {
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        // Delivers the lock screen's own result intent to MainActivity, then idles so its handling
        // finishes before the asserts.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(lock).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private ListView popup() {
        main.userNameView.performClick();
        // The account list that appears when the user name is tapped.
        return (ListView) main.accountPopup.getContentView();
    }

    @Test
    public void createSurvivesRestartAndShowsLockIcon() {
        start(null);
        LockScreenActivity lock = fromKey(0, 1);
        // Creating a passcode asks for it twice; entries that don't match are refused and the
        // screen stays open for another try.
        refused(lock, "The passcodes do not match", "1234", "9999");
        enter(lock, "1234", "1234");
        answer(lock);
        // Destroying and restarting keeps the saved accounts, because preferences persist within
        // the test.
        controller.pause().stop().destroy();
        start(null);
        assertEquals("1234", main.currentUser.getPasscode());
        ListView list = popup();
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 marks the locked account with a visible lock icon.
        assertEquals(View.VISIBLE, row.findViewById(R.id.lock).getVisibility());
    }

    @Test
    public void changeAsksTwiceAndSaves() {
        start(ANN_LOCKED);
        LockScreenActivity lock = fromKey(1, 0);
        enter(lock, "2222", "2222");
        answer(lock);
        assertEquals("2222", main.currentUser.getPasscode());
        // The new passcode is written into the saved JSON as well.
        assertTrue(AppUtils.getString(main, "key_user", "").contains("\"passcode\":\"2222\""));
    }

    @Test
    public void removeNeedsNoScreen() {
        start(ANN_LOCKED);
        fromKey(0, -1);
        // Removing a passcode starts no lock screen and drops the field from the saved account.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertNull(main.currentUser.getPasscode());
        assertFalse(AppUtils.getString(main, "key_user", "").contains("passcode"));
    }

    @Test
    public void screenOffLocksUntilTheRightCode() {
        start(ANN_LOCKED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        LockScreenActivity lock = lockScreen(2);
        // An empty code and a wrong code get different toasts.
        refused(lock, "Enter the passcode", "");
        refused(lock, "Wrong passcode", "0000");
        lock.onBackPressed();
        // Back does not close the screen-off lock.
        assertFalse(lock.isFinishing());
        enter(lock, "1111");
        answer(lock);
        // The right code unlocks, and Ann stays signed in.
        assertEquals("Ann", main.userNameView.getText().toString());
    }

    @Test
    public void switchingToLockedAccountAsksFirst() {
        start("[" + ANN + "," + BOB + "]");
        popup().performItemClick(null, 0, 0); // Bob: the signed-in account moved to the end
        LockScreenActivity lock = lockScreen(3);
        // On the switch prompt, back cancels, and Ann remains the current user.
        lock.onBackPressed();
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());
        assertEquals("1", main.currentUser.getId());
        popup().performItemClick(null, 0, 0);
        lock = lockScreen(3);
        enter(lock, "5555");
        answer(lock);
        // After the right code, the current user is cleared, the name falls back to the default
        // and command 2 is sent.
        assertNull(main.currentUser);
        assertEquals(main.getString(R.string.default_name), main.userNameView.getText().toString());
        assertEquals("2", main.appController.getParameter("cmd"));
    }

    @Test
    public void anotherAccountResetsToHomeAndKeepsTheLock() {
        start(ANN_LOCKED);
        main.webView.loadUrl("about:blank");
        // Calling the listener with true starts the same type 2 lock as the screen-off broadcast.
        AppController.getInstance().getListener().onScreenStateChanged(true);
        LockScreenActivity lock = lockScreen(2);
        lock.findViewById(R.id.lock_another).performClick();
        answer(lock);
        // Choosing another account reloads the home page in the main view and clears the current
        // user.
        assertEquals(AppConstants.homeUrl, shadowOf(main.webView).getLastLoadedUrl());
        assertNull(main.currentUser);
        AppController.getInstance().checkPassCode("c_user=1"); // Ann again: still locked
        // Checking Ann's cookie again starts another type 2 lock, so her passcode was kept.
        lockScreen(2);
    }
}
