package io.ralvotro.core;

import android.content.Context;

public class IMQAServiceOption {

    /**
     * An option without a crash server URL gets back the one a custom start stored under
     * "server_url" in "pref".
     */
    public static void initOption(Context context, String packageName, IMQAOption option) {
        if (!option.isSetCrashServerUrl()) {
            option.setCrashServerUrl(context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("server_url", null));
        }
    }
}
