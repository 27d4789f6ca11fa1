/*
 * Gathers device and app facts for report headers, mostly one direct platform lookup per getter.
 * The context is taken once, when an instance is built, so CoreContext.setContext must run before
 * construction. The version getters return null when the package lookup fails, and the telephony
 * getters return null when the telephony service is absent. The device uuid is the only value that
 * lasts across runs, kept in shared preferences.
 */
package io.ralvotro.core.dump.header;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import io.ralvotro.core.CoreContext;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * Device and app facts for report headers, read from CoreContext's application context.
 */
public class DeviceData {

    /**
     * Read at construction; a later setContext call does not change an instance that already
     * exists.
     */
    private final Context context = CoreContext.getInstance().getAppContext();

    /**
     * Made once and kept under "uuid" in the "pref" preferences.
     */
    public String getDevicesUUID() {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        String uuid = pref.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply() writes to disk later, but the in-memory preferences already hold the value,
            // so another call in the same process returns the same id.
            pref.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives null, which getVersionName and getVersionCode pass on as a
            // null version.
            return null;
        }
    }

    public String getAppVersion() {
        return getVersionName();
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? null : info.versionName;
    }

    public String getVersionCode() {
        PackageInfo info = getPackageInfo();
        // getLongVersionCode includes versionCodeMajor in its upper 32 bits, so the string can be
        // larger than the plain versionCode.
        return info == null ? null : String.valueOf(info.getLongVersionCode());
    }

    public String getDeviceOs() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getKernelVersion() {
        return System.getProperty("os.version");
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public String getCountryIso() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkCountryIso();
    }

    public String getCarrierName() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    public String getBuildType() {
        // Uses the manifest's debuggable flag: "debug" when it is set, otherwise "release". This
        // is separate from IMQAOption.getBuildType.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "debug" : "release";
    }

    public String getApplicationId() {
        return context.getPackageName();
    }

    public String getArchitecture() {
        // The first SUPPORTED_ABIS entry is the device's preferred ABI; os.arch is used only when
        // the array is empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : System.getProperty("os.arch");
    }

    public float getXDPI() {
        return context.getResources().getDisplayMetrics().xdpi;
    }

    public float getYDPI() {
        return context.getResources().getDisplayMetrics().ydpi;
    }

    public boolean isRooted() {
        // Checks three fixed su locations and returns true at the first one that exists.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
