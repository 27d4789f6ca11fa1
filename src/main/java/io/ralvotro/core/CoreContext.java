package io.ralvotro.core;

import android.app.Application;
import android.content.Context;

import io.ralvotro.core.dump.Resource.activity.ActivityStack;

/**
 * Holds the application context and the option shared by the agent's parts.
 */
public class CoreContext {

    private static final CoreContext instance = new CoreContext();

    private Context appContext;
    private IMQAOption option;

    public static CoreContext getInstance() {
        return instance;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * A new application is registered once with ActivityStack, so reports can name the activity
     * on top.
     */
    public void setContext(Context context) {
        Context app = context.getApplicationContext();
        if (app != appContext && app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(ActivityStack.getInstance());
        }
        appContext = app;
    }

    public IMQAOption getOption() {
        return option;
    }

    public void setImqaOption(IMQAOption option) {
        this.option = option;
    }

    public String getCoreVersion() {
        return "1.0.0";
    }
}
