package com.zenritia.commontools.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Common base of the screens: shows a message in an alert.
 */
public class BaseActivity extends Activity {

    // The OK button calls listener; a null listener just closes the alert.
    public void showAlert(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
