package com.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.common.UserAccount;
import com.plus.fb.pro.R;
import com.utils.AppUtils;

/**
 * Passcode screen: creates, changes and asks for an account's passcode.
 * Types: 1 create, 0 change (the new one is asked twice), 2 unlock, 3 unlock before switching.
 * It answers RESULT_OK with "type" and "user" (the account as JSON, with its new passcode for
 * 0 and 1), or type 4 with no user when the person chooses to sign in with another account, so
 * that the locked account is not taken as unlocked.
 */
public class LockScreenActivity extends BaseActivity {
    int type;
    UserAccount user;
    String firstCode;
    TextView promptView;
    EditText codeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);
        promptView = (TextView) findViewById(R.id.lock_prompt);
        codeView = (EditText) findViewById(R.id.lock_code);
        findViewById(R.id.lock_ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkCode();
                    }
                });
        findViewById(R.id.lock_another).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answer(4);
                    }
                });
        showRequest(getIntent());
    }

    /*An unlock asked while this screen is on top replaces what it was showing*/
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showRequest(intent);
    }

    private void showRequest(Intent intent) {
        type = intent.getIntExtra("type", 2);
        user = AppUtils.fromJson(intent.getStringExtra("user"), UserAccount.class);
        firstCode = null;
        codeView.setText("");
        boolean unlock = type == 2 || type == 3;
        findViewById(R.id.lock_another).setVisibility(unlock ? View.VISIBLE : View.GONE);
        promptView.setText(unlock ? "Enter the passcode of " + user.getName() : "Enter a new passcode");
    }

    private void checkCode() {
        String code = codeView.getText().toString();
        codeView.setText("");
        if (code.isEmpty()) {
            AppUtils.showToast(this, "Enter the passcode");
        } else if (type == 2 || type == 3) {
            if (code.equals(user.getPasscode())) answer(type);
            else AppUtils.showToast(this, "Wrong passcode");
        } else if (firstCode == null) {
            firstCode = code;
            promptView.setText("Enter the new passcode again");
        } else if (code.equals(firstCode)) {
            user.setPasscode(code);
            answer(type);
        } else {
            firstCode = null;
            promptView.setText("Enter a new passcode");
            AppUtils.showToast(this, "The passcodes do not match");
        }
    }

    private void answer(int answerType) {
        Intent data = new Intent();
        data.putExtra("type", answerType);
        if (answerType != 4) data.putExtra("user", AppUtils.toJson(user));
        setResult(RESULT_OK, data);
        finish();
    }

    /*Backing out of the current account's lock leaves the app behind the lock; the others cancel*/
    @Override
    public void onBackPressed() {
        if (type == 2) moveTaskToBack(true);
        else super.onBackPressed();
    }
}
