package com.norvalia;

import android.os.Build;

/** The device's API level and the lowest one that gets the full menu (the app's minSdkVersion). */
public class VersionInfo {

    public static int currentAPIVersion = Build.VERSION.SDK_INT;
    public static int validAPI = Build.VERSION_CODES.JELLY_BEAN;
}
