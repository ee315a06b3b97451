package com.app;

/**
 * Passcode screen: creates, changes and asks for an account's passcode.
 */
public class LockScreenActivity extends BaseActivity {
}
