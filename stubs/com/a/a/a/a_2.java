// Small working replacement for the device-name library, under the name the code uses: the
// device's manufacturer and model as Build reports them.
package com.a.a.a;

import android.content.Context;
import android.os.Build;

public class a_2 {
    public final String a;

    private a_2(String manufacturer) {
        this.a = manufacturer;
    }

    public static a_2 a(Context context) {
        return new a_2(Build.MANUFACTURER);
    }

    public static String a() {
        return Build.MODEL;
    }
}
