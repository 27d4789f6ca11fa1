/*
 * Application subclass whose onCreate sets the core context and a custom user id, starts the crash
 * agent's session, then leaves a breadcrumb and reports one handled exception.
 */
package io.ralvotro.example;

import android.app.Application;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.logs.IdentifierCollector;
import io.ralvotro.crash.IMQACrashAgent;

/**
 * Example: what an app does to start the agent. ExampleRun runs it under Robolectric.
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CoreContext.getInstance().setContext(this);
        IdentifierCollector.setCustomUserId("example-user");
        // Runs after the context and user id are set, so both are already in place when the
        // session starts.
        IMQACrashAgent.InitializeAndStartSession(this, "release", "example-project-key");
        IMQACrashAgent.leaveBreadcrumb("example started");
        IMQACrashAgent.SendException(new IllegalStateException("example handled exception"), "example");
    }
}
