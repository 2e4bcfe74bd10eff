/*
 * Holds the app-wide singleton and two process-wide static flags, and sets up ViewPump when the
 * process starts. It also supplies device facts for callers: the country code, the app's version
 * name, and whether a known su binary exists.
 */
package com.ixtenor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Locale;

import io.github.inflationx.viewpump.ViewPump;

public class Application extends android.app.Application {

    public static boolean isConnected = false;
    public static boolean isConnectAttempted = false;
    private static Application instance;

    public String prefix = "";
    public String customAppID = "ixtenor";

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        ViewPump.init(ViewPump.builder().build());
    }

    public String getDeviceCountryCode(Context context) {
        String code = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
        // Falls back to the default locale's country when the network reports none; a network code
        // is upper-cased, e.g. "ae" becomes "AE".
        return code.isEmpty() ? Locale.getDefault().getCountry() : code.toUpperCase(Locale.ROOT);
    }

    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getRootedState() {
        // Returns the string "true" or "false" rather than a boolean, "true" as soon as any one of
        // these su paths exists.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return "true";
            }
        }
        return "false";
    }
}
