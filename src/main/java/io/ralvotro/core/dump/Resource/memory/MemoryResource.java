/*
 * Asks ActivityManager whether the system considers memory low. It uses CoreContext's application
 * context, so setContext must have run first; with no context, getSystemService throws
 * NullPointerException.
 */
package io.ralvotro.core.dump.Resource.memory;

import android.app.ActivityManager;
import android.content.Context;

import io.ralvotro.core.CoreContext;

public class MemoryResource {

    public boolean isLowMemory() {
        ActivityManager am = (ActivityManager) CoreContext.getInstance().getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.lowMemory;
    }
}
