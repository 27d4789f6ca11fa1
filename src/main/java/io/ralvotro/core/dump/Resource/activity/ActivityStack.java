/*
 * Keeps the class names of activities that are created and not yet destroyed, in creation order,
 * and reports the last one as current. CoreContext.setContext registers the single instance with
 * the Application. Only the create and destroy callbacks change the list and the other callbacks
 * do nothing, so the top entry is the newest created activity, not necessarily the resumed one.
 * Every method that touches the list is synchronized.
 */
package io.ralvotro.core.dump.Resource.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the app's activity lifecycle to know which activity is on top.
 */
public class ActivityStack implements Application.ActivityLifecycleCallbacks {

    private static final ActivityStack instance = new ActivityStack();

    private final List<String> stack = new ArrayList<>();

    public static ActivityStack getInstance() {
        return instance;
    }

    /**
     * The class name of the activity on top, or "" when none is alive.
     */
    public synchronized String getCurrentActivity() {
        return stack.isEmpty() ? "" : stack.get(stack.size() - 1);
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Stores names only, so two live instances of one class give two equal entries.
        stack.add(activity.getClass().getName());
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        // remove(Object) drops the first matching name, so when two instances of a class are
        // alive, destroying either one removes the older entry.
        stack.remove(activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
