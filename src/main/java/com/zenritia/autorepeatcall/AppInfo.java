package com.zenritia.autorepeatcall;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.util.Patterns;

/**
 * Not an Application itself: Context has its own int getDeviceId() since API 34.
 */
public class AppInfo {
    public static Context context;
    private static final AppInfo instance = new AppInfo();

    // The manifest's Application; hands its context to AppInfo.
    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            context = getApplicationContext();
        }
    }

    public static AppInfo getInstance() {
        return instance;
    }

    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // The first account on the device named by an email address; needs GET_ACCOUNTS
    public String getEmail() {
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return null;
    }
}
