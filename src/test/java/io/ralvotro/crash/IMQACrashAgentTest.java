/*
 * Robolectric tests that drive IMQACrashAgent end to end against CrashCollector, a local HTTP
 * stub. The stub is started once, on the port of DefaultServerAddress, and its received queue
 * holds each request as path, body and encoding header. setUp resets StateData, the default
 * handler and CoreContext before each test, and stopWatchDogs interrupts ANR watchdog threads
 * afterwards. next skips requests to other paths and fails after fifteen seconds, while drain
 * waits until earlier sends have finished. The cases cover skip checks, handled and unhandled
 * errors, dump retries, custom server URLs, ANR, gzip and logcat lines.
 */
package io.ralvotro.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.github.anrwatchdog.ANRWatchDog;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.logs.IdentifierCollector;
import io.ralvotro.crash.common.StateData;
import io.ralvotro.stubs.CrashCollector;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMQACrashAgentTest {

    private static final String KEY = "test-key";
    private static final String SESSION = "/client/send/session";
    private static final String EXCEPTION = "/client/send/exception";
    /**
     * Static, so the stub is started only once for the whole class even though setUp runs before
     * every test.
     */
    private static boolean collectorUp;
    private Application app;

    @Before
    public void setUp() throws Exception {
        if (!collectorUp) {
            CrashCollector.start(URI.create(StateData.DefaultServerAddress).getPort());
            collectorUp = true;
        }
        // Drops requests left over from earlier tests so next cannot return them.
        CrashCollector.received.clear();
        StateData.FirstConnect = true;
        StateData.ServerAddress = StateData.DefaultServerAddress;
        StateData.isGzip = false;
        // With no default handler, a crash reaches only the agent's new handler, and no handler
        // from an earlier test is chained behind it.
        Thread.setDefaultUncaughtExceptionHandler(null);
        app = RuntimeEnvironment.getApplication();
        // Clears the option so no settings carry over from another test.
        CoreContext.getInstance().setImqaOption(null);
        // setContext registers ActivityStack only when the application differs from the one
        // already held.
        CoreContext.getInstance().setContext(app);
    }

    @After
    public void stopWatchDogs() {
        // Interrupts every ANRWatchDog thread still alive, so a watchdog from one test does not
        // post into the next.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ANRWatchDog) {
                thread.interrupt();
            }
        }
    }

    private static String[] next(String path) throws InterruptedException {
        // One deadline covers the whole wait, so each poll gets only the time that remains.
        long end = System.currentTimeMillis() + 15000;
        String[] request;
        // poll returns null once the time is up, which ends the loop and fails the test; requests
        // to other paths are consumed and dropped.
        while ((request = CrashCollector.received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (request[0].equals(path)) {
                return request;
            }
        }
        throw new AssertionError("nothing posted to " + path);
    }

    private static JSONObject nextJson(String path) throws Exception {
        return new JSONObject(next(path)[1]);
    }

    /** Sends a session and waits for it, so every send queued before it is done. */
    private void drain() throws Exception {
        IMQACrashAgent.SendSession(app, KEY);
        next(SESSION);
        // Runs the tasks already queued on the main looper before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void crashOnWorker() throws InterruptedException {
        Thread worker = new Thread(() -> {
            // Thrown on its own thread so the default handler receives it; join returns only after
            // handling, including any dump write, has finished.
            throw new IllegalStateException("crash");
        });
        worker.start();
        worker.join();
    }

    @Test
    public void startSendsSessionWithDeviceAndCustomUser() throws Exception {
        IdentifierCollector.setCustomUserId("u1");
        IdentifierCollector.setCustomUserName("Ann");
        IdentifierCollector.setCustomUserMail("ann@example.org");
        IMQACrashAgent.InitializeAndStartSession(app, "release", KEY);

        JSONObject session = nextJson(SESSION);
        assertEquals(KEY, session.getString("apikey"));
        // The session carries the same uuid that the start stored in StateData.
        assertEquals(StateData.uuid, session.getString("uuid"));
        assertEquals(Build.VERSION.RELEASE, session.getString("osversion"));
        assertEquals(Build.MODEL, session.getString("device"));
        JSONObject user = session.getJSONObject("custom_user_id");
        assertEquals("u1", user.getString("id"));
        assertEquals("Ann", user.getString("name"));
        assertEquals("ann@example.org", user.getString("email"));
        assertTrue(IMQACrashAgent.getBoottime() > 0);

        // A later session reuses that uuid.
        IMQACrashAgent.SendSession(app, KEY);
        assertEquals(StateData.uuid, nextJson(SESSION).getString("uuid"));
    }

    @Test
    public void eachSkipCheckStopsTheStart() throws Exception {
        // Sets the app version to 2.0 so it matches appVersion's limit list.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        IMQAOption os = new IMQAOption();
        // Each option sets exactly one skip condition: the current SDK level, app version 2.0, an
        // end date one day ahead, or build type true.
        os.setOSVersionLimitList(Arrays.asList(Build.VERSION.SDK_INT));
        IMQAOption appVersion = new IMQAOption();
        appVersion.setAppVersionLimitList(Arrays.asList("2.0"));
        IMQAOption endDate = new IMQAOption();
        // 86400000 ms is one day, so the end date lies in the future.
        endDate.setEndDate(new Date(System.currentTimeMillis() + 86400000L));
        IMQAOption buildType = new IMQAOption();
        buildType.setBuildType(true);

        for (IMQAOption option : new IMQAOption[]{os, appVersion, endDate, buildType}) {
            IMQACrashAgent.InitializeAndStartSession(app, "release", KEY, option);
            // Expects buildType to be true on every option after the start, including the three
            // that never set it.
            assertTrue(option.getBuildType());
            assertTrue(StateData.FirstConnect);
        }
        // No handler installed and nothing posted within one second show that each start stopped
        // early.
        assertNull(Thread.getDefaultUncaughtExceptionHandler());
        assertNull(CrashCollector.received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void handledExceptionCarriesTagRankBreadcrumbsAndActivity() throws Exception {
        IMQACrashAgent.InitializeAndStartSession(app, "release", KEY);
        // Creating an activity puts its class name on ActivityStack, so the report can name it.
        Robolectric.buildActivity(Activity.class).setup();
        IMQACrashAgent.leaveBreadcrumb("first");
        IMQACrashAgent.leaveBreadcrumb("second");
        Exception error = new IllegalArgumentException("bad input");
        IMQACrashAgent.SendException(error, "checkout");

        JSONObject report = nextJson(EXCEPTION);
        assertEquals("java.lang.IllegalArgumentException: bad input", report.getString("error_name"));
        // The exception is created in this test method, so its top frame, and therefore
        // error_class, is this test class.
        assertEquals(getClass().getName(), report.getString("error_class"));
        assertEquals(error.getStackTrace()[0].getLineNumber(), report.getInt("error_line"));
        assertEquals("checkout", report.getString("tag"));
        assertEquals("Critical", report.getString("rank"));
        assertEquals(Activity.class.getName(), report.getString("activity"));
        JSONArray path = report.getJSONArray("eventpath");
        // Breadcrumbs come back oldest first.
        assertEquals(2, path.length());
        assertEquals("first", path.getJSONObject(0).getString("message"));
        assertEquals("second", path.getJSONObject(1).getString("message"));
    }

    @Test
    public void crashIsDumpedKeptWhileCollectorIsDownAndUploadedAtNextStart() throws Exception {
        IMQACrashAgent.InitializeAndStartSession(app, "release", KEY);
        // Waits for the start's session so it is not confused with later posts.
        next(SESSION);
        crashOnWorker();
        File dumps = new File(IMQACrashAgent.GetCachePath());
        // Without direct upload, the crash is written as exactly one dump file.
        assertEquals(1, dumps.list().length);

        // Port 1 has no listener, so this start's upload of the dump fails and the file stays.
        StateData.ServerAddress = "http://localhost:1";
        IMQACrashAgent.InitializeAndStartSession(app, "release", KEY);
        // drain's session still reaches the stub while ServerAddress points at port 1.
        drain();
        assertEquals(1, dumps.list().length);

        StateData.ServerAddress = StateData.DefaultServerAddress;
        IMQACrashAgent.InitializeAndStartSession(app, "release", KEY);
        // Once the address is restored, the next start uploads the kept dump.
        JSONObject report = nextJson(EXCEPTION);
        assertEquals("Unhandle", report.getString("rank"));
        assertEquals("", report.getString("tag"));
        assertEquals("java.lang.IllegalStateException: crash", report.getString("error_name"));
        drain();
        // After a successful upload, the dump file is deleted.
        assertEquals(0, dumps.list().length);
    }

    @Test
    public void directCrashGoesToCustomServerUrlWhichLaterStartsGetBack() throws Exception {
        String custom = StateData.DefaultServerAddress + "/custom";
        IMQAOption option = new IMQAOption();
        option.setCrashDirectUploadFlag(true);
        // Direct upload posts the crash from within the handler, to the custom URL.
        option.setCrashServerUrl(custom);
        IMQACrashAgent.InitializeAndStartSession(app, "release", KEY, option);
        crashOnWorker();

        // The custom URL becomes the base, so the path gains /custom in front of the exception
        // path.
        assertEquals("Unhandle", nextJson("/custom" + EXCEPTION).getString("rank"));
        // The start saved the custom URL under "server_url" in "pref".
        assertEquals(custom, app.getSharedPreferences("pref", 0).getString("server_url", null));

        StateData.ServerAddress = StateData.DefaultServerAddress;
        IMQAOption fresh = new IMQAOption();
        // A fresh option with no URL gets the saved one back, and that URL also becomes
        // ServerAddress.
        IMQACrashAgent.InitializeAndStartSession(app, "release", KEY, fresh);
        assertEquals(custom, fresh.getCrashServerUrl());
        assertEquals(custom, StateData.ServerAddress);
    }

    @Test
    public void anrIsReportedWhenTheMainThreadStalls() throws Exception {
        IMQAOption option = new IMQAOption();
        option.setAnrOn(true);
        option.setCrashDirectUploadFlag(true);
        // Nothing idles the main looper after this start, and the test expects that stall to be
        // reported.
        IMQACrashAgent.InitializeAndStartSession(app, "release", KEY, option);

        JSONObject report = nextJson(EXCEPTION);
        assertEquals("Unhandle", report.getString("rank"));
        // The error name contains ANRError, the error type of the watchdog library.
        assertTrue(report.getString("error_name").contains("ANRError"));
    }

    @Test
    public void gzipStartSendsDecodableSession() throws Exception {
        // The boolean argument turns gzip on; the stub reports the Content-Encoding header as
        // request[2].
        IMQACrashAgent.InitializeAndStartSession(app, "release", KEY, true);
        String[] request = next(SESSION);
        assertEquals("gzip", request[2]);
        // The body still parses as JSON, so the stub decoded it.
        assertEquals(KEY, new JSONObject(request[1]).getString("apikey"));
    }

    @Test
    public void reportCarriesLastLogLinesOnlyWhenLoggingIsOn() throws Exception {
        IMQACrashAgent.InitializeAndStartSession(app, "release", KEY);
        Log.i("App", "line one");
        Log.i("App", "line two");
        Log.i("App", "line three");
        IMQACrashAgent.SendException(new Exception("without logs"));
        // Log capture is off at first, so the report has no "logcat" key.
        assertFalse(nextJson(EXCEPTION).has("logcat"));

        // SetLogging(2) asks for the last two log lines.
        IMQACrashAgent.SetLogging(2);
        IMQACrashAgent.SendException(new Exception("with logs"));
        JSONArray lines = nextJson(EXCEPTION).getJSONArray("logcat");
        assertEquals(2, lines.length());
        // Only the two newest lines come back, oldest first.
        assertEquals("I/App: line two", lines.getString(0));
        assertEquals("I/App: line three", lines.getString(1));
    }
}
