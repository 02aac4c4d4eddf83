/*
 * Tests a list of runtime permissions for a screen and asks, in one system request, only for those
 * not yet granted. A false return means the answer comes later through the activity's
 * permission-result callback, under the given request code.
 */
package com.zenritia.commontools.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    // True when all are granted; else requests the missing ones with requestCode, and false.
    public static boolean checkPermissions(Activity activity, List<String> permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // An empty list also returns true, and no request is made.
        if (missing.isEmpty()) {
            return true;
        }
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }
}
