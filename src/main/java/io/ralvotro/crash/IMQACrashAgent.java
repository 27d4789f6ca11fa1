/*
 * Sets up crash reporting and reports errors through static methods that share state in the
 * CoreContext option and in StateData. The three-argument InitializeAndStartSession is the path
 * every start takes, and the gzip and option overloads set their state before calling it. It first
 * checks whether this OS version, app version or end date disables collection. If not, the first
 * start records the app context, API key, flavor and device UUID, installs the exception handler,
 * sends a session record and may start an ANR watchdog. Every start that passes these checks then
 * uploads pending dump files, each deleted once the sender posts back to its handler.
 */
package io.ralvotro.crash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.IMQAOption;
import io.ralvotro.core.IMQAServiceOption;
import io.ralvotro.core.dump.header.DeviceData;
import io.ralvotro.core.eventpath.EventPathManager;
import io.ralvotro.core.util.LogOption;
import io.ralvotro.core.util.Logger;
import io.ralvotro.crash.clientinterface.UncaughtExceptionHandler;
import io.ralvotro.crash.collector.file.DumpFileManager;
import io.ralvotro.crash.common.Sender;
import io.ralvotro.crash.common.StateData;
import io.ralvotro.crash.report.ErrorRank;
import io.ralvotro.crash.report.ErrorReport;
import io.ralvotro.crash.report.ErrorReportFactory;
import io.ralvotro.crash.session.SessionInfo;
import io.ralvotro.crash.session.SessionInfoFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMQACrashAgent {


    /**
     * Wall-clock milliseconds of the latest start that passed the limit checks; it stays 0 until
     * one does.
     */
    private static long boottime =0 ;

    /**
     * Any runtime exception from the package manager, or a missing package manager, gives false
     * instead of reaching the caller.
     */
    private static boolean hasPermission(String permission, Context context){
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null){
            return false;
        }
        try {
            return packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e){
            return false;
        }
    }

    /**
     * Reads SDK_INT by reflection and falls back to parsing the SDK string if that fails; a string
     * that does not parse throws NumberFormatException.
     */
    private static int getAPILevel(){
        int sdkVer;
        try {
            sdkVer = Build.VERSION.class.getField("SDK_INT").getInt(null);
        } catch (Exception e){
            sdkVer = Integer.parseInt(Build.VERSION.SDK);
        }
        return sdkVer;
    }

    /**
     * Both breadcrumb overloads add an event path item of type 2; this one passes an empty
     * message.
     */
    public static void leaveBreadcrumb() {
        EventPathManager.createEventPathItem(2,"");
    }

    public static void leaveBreadcrumb(String message) {
        EventPathManager.createEventPathItem(2,message);
    }

    /**
     * A JSONException from the sender is printed and swallowed, so startup goes on without a
     * session record.
     */
    private static void sendSession(Context context, String apiKey){
        // Create Session Info Object
        SessionInfo si = SessionInfoFactory.CreateSessionInfo(context);
        try {
            // Send Session Info Data
            Sender.sendSession(si,Sender.SESSION_URL);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    @SuppressLint("NewApi")
    public static void SendSession(Context context, String apiKey){
        sendSession(context, apiKey);
    }

    /**
     * Each early return below sets the build type to true and stores the option; the check at the
     * bottom then skips all setup on this call and on any later call that reuses this option.
     */
    @SuppressLint("NewApi")
    public static void InitializeAndStartSession(Context context, String flavor, final String apiKey){

        // The default option is built from getContext(), the CoreContext app context and not the
        // given context, so CoreContext must already hold a context here.
        if(CoreContext.getInstance().getOption() == null) {
            IMQAOption option = new IMQAOption();
            option.setProjectKey(apiKey);
            IMQAServiceOption.initOption(getContext(), getContext().getPackageName(), option);
            CoreContext.getInstance().setImqaOption(option);
        }

        Logger.setPrintLog(CoreContext.getInstance().getOption().getPrintLog());

        IMQAOption option = CoreContext.getInstance().getOption();

        // Collection is turned off when the running SDK level is in the option's OS version limit
        // list.
        if (option.getOSVersionLimitList().contains(Build.VERSION.SDK_INT)) {
            option.setBuildType(true);
            CoreContext.getInstance().setImqaOption(option);
            return;
        }

        // If the package cannot be found, the exception is ignored and the app version check is
        // skipped.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            if (option.getAppVersionLimitList().contains(info.versionName)) {
                option.setBuildType(true);
                CoreContext.getInstance().setImqaOption(option);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Collection is also turned off when an end date is set and that date is later than the
        // current time.
        if (option.getEndDate() != null) {
            if (option.getEndDate().after(new Date())) {
                option.setBuildType(true);
                CoreContext.getInstance().setImqaOption(option);
                return;
            }
        }

        if(!option.getBuildType()) {

            // Reset on every start that gets this far, including repeated calls after the first.
            boottime = System.currentTimeMillis();

            CoreContext.getInstance().setContext(context);
            // Set Application Context in StateData
            if(StateData.FirstConnect) {
                StateData.AppContext = context;

                StateData.FirstConnect = false;
                StateData.APIKEY = apiKey;

                StateData.AppFlavor = flavor;

                // Stored as the string "TRUE" when the permission is granted or the API level is
                // 16 (JELLY_BEAN) or higher, and "FALSE" otherwise.
                if (hasPermission("android.permission.READ_LOGS", context) || getAPILevel() >= Build.VERSION_CODES.JELLY_BEAN) {
                    StateData.hasReadLogsPermission = "TRUE";
                } else {
                    StateData.hasReadLogsPermission = "FALSE";
                }

                DeviceData deviceData = new DeviceData();
                StateData.uuid = deviceData.getDevicesUUID();

                Logger.d("Crash", LogOption.Type.ALWAYS, "Crash UUID : ", StateData.uuid);

                // The instance is not kept, so it is created only for its constructor's effects.
                new UncaughtExceptionHandler();

                // Send Session Info To IMQA Crash Server
                sendSession(context, apiKey);

                if (CoreContext.getInstance().getOption().getAnrOn()) {
                    Logger.d("Crash", LogOption.Type.ALWAYS, "Crash UUID", StateData.uuid);
                    ANRWatchDog watchDog = new ANRWatchDog();
                    Logger.d("Crash", LogOption.Type.ALWAYS, "Crash UUID", StateData.uuid);
                    // The watchdog reports only main-thread stalls and ignores stalls while a
                    // debugger is attached.
                    watchDog.setReportMainThreadOnly().setIgnoreDebugger(true).setANRListener(new ANRWatchDog.ANRListener() {
                        @Override
                        public void onAppNotResponding(ANRError error) {

                            // Any Throwable raised while building or sending the report is
                            // swallowed, so it never reaches the watchdog thread.
                            try {
                                error.fillInStackTrace();

                                Logger.d("Crash", LogOption.Type.ALWAYS, "ANR_Crash", error.toString());
                                Logger.d("Crash", LogOption.Type.ALWAYS, "ANR_Crash", error.getMessage());
                                Logger.d("Crash", LogOption.Type.ALWAYS, "ANR_Crash", error.getLocalizedMessage());

                                error.printStackTrace();

                                // ANRs are ranked Unhandle; they are uploaded at once in direct
                                // upload mode, and otherwise saved as dump files that a later
                                // start uploads.
                                ErrorReport er = ErrorReportFactory.CreateErrorReport(error, "", ErrorRank.Unhandle, StateData.AppContext, StateData.uuid);

                                if (CoreContext.getInstance().getOption().getCrashDirectUploadFlag()) {
                                    Sender.sendException(er, StateData.ServerAddress + "/client/send/exception");
                                } else {
                                    DumpFileManager.getInstance(getContext()).saveDumpData(er);
                                }
                            } catch (Throwable e) {

                            }
                        }
                    }).start();
                }
            }

            Logger.d("Crash", LogOption.Type.ALWAYS, "Crash UUID" , StateData.uuid);

            // In direct upload mode checkDumpFile returns an empty array, so the loop runs only
            // when dump files are in use.
            String[] fileList = checkDumpFile();
            if(fileList.length> 0 ) {
                for (String item : fileList) {
                    dumpFileUpload(item);

                }
            }
            // The event path is cleared after the pending uploads are started.
            EventPathManager.clear();

        }

    }

    @SuppressLint("NewApi")
    public static void InitializeAndStartSession(Context context, String flavor, final String apiKey, final boolean gzip){
        // The flag is set before delegating, so it is already in StateData when the session is
        // sent.
        StateData.isGzip = gzip;
        InitializeAndStartSession(context, flavor, apiKey);
    }

    @SuppressLint("NewApi")
    public static void InitializeAndStartSession(Context context, String flavor, final String apiKey, IMQAOption option){

        // The given option replaces any existing one, so the default built from apiKey in the
        // three-argument overload is never used.
        IMQAServiceOption.initOption(getContext(), getContext().getPackageName(), option);
        CoreContext.getInstance().setImqaOption(option);

        // A custom crash server URL is saved under "server_url" in the "pref" preferences and set
        // as StateData.ServerAddress, which the ANR and dump upload URLs are built from.
        if(CoreContext.getInstance().getOption().isSetCrashServerUrl()) {
            SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("server_url", CoreContext.getInstance().getOption().getCrashServerUrl());
            editor.apply();
            StateData.ServerAddress = CoreContext.getInstance().getOption().getCrashServerUrl();
        }
        InitializeAndStartSession(context, flavor, apiKey);
    }

    /**
     * Lists the saved dump files, logging each name, but only when the direct upload flag is off;
     * otherwise it returns an empty array without touching the dump manager.
     */
    private static String[] checkDumpFile() {
        String[] list = new String[0];
        Logger.d("Crash", LogOption.Type.ALWAYS , "IMQA Crash", "CheckDump File");
        if(!CoreContext.getInstance().getOption().getCrashDirectUploadFlag()) {



            DumpFileManager manager = DumpFileManager.getInstance(CoreContext.getInstance().getAppContext());

            list = manager.getFileList();

            for (String file : list) {
                Logger.d("Crash", LogOption.Type.ALWAYS , "IMQA CrashFile", file);
            }

            return list;
        } else {
            return list;
        }
    }

    /**
     * Handler(Callback) binds to the calling thread's Looper, so this must run on a thread that
     * has one, such as the main thread.
     */
    private static void dumpFileUpload(final String file) {

        try (BufferedReader br = new BufferedReader(DumpFileManager.getInstance(CoreContext.getInstance().getAppContext()).readDumpFile(file))) {
            String line;
            StringBuilder result = new StringBuilder();
            // Lines are joined without their newlines, which the JSON parse below does not need.
            while ((line = br.readLine()) != null) {
                result.append(line);
            }

            JSONObject jsonObject = new JSONObject(result.toString());


            // Deletes the dump file once the upload reports back
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    DumpFileManager dm = DumpFileManager.getInstance(CoreContext.getInstance().getAppContext());
                    // The file is deleted only from this callback, so a failed read, parse or send
                    // leaves it to be tried on the next start.
                    dm.deleteDumpFile(file);
                    return true;
                }
            });
            Sender.sendException(jsonObject.toString(), StateData.ServerAddress + "/client/send/exception" ,handler);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The report takes its context and device UUID from StateData, which the first start fills in.
     * It is sent to Sender.EXCEPTION_URL, not the ServerAddress-based URL used for ANRs and dump
     * files.
     */
    public static void SendException(Exception e, String tag, ErrorRank errorLevel) {
        // Create Error Report
        ErrorReport er = ErrorReportFactory.CreateErrorReport(e, tag, errorLevel,StateData.AppContext, StateData.uuid);

        try {
            // Send data to imqa crash server
            Sender.sendException(er, Sender.EXCEPTION_URL);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    // Exception data to IMQA Crash Server.
    // 에러 정보를 수집합니다.
    public static void SendException(Exception e){
        // Both shorter overloads report with rank Critical; this one also uses an empty tag.
        SendException(e, "", ErrorRank.Critical);
    }

    // Exception data to IMQA Crash Server.
    // 에러 정보와 에러 위치를 수집합니다.
    public static void SendException(Exception e, String tag){
        SendException(e, tag, ErrorRank.Critical);
    }

    //To show the log data in error report.
    public static void SetLogCat(boolean toggleLog){
        // Only sets the flag in StateData; it has no effect here until a report is built.
        StateData.ToggleLogCat = toggleLog;
    }

    //Collect parse to show logdata to IMQA CrashManager server.
    public static void SetLogging(int line, String filter){
        // Turns on log transfer with the given line count and filter; the one-argument overload
        // keeps whatever filter was set before.
        StateData.TransferLog = true;
        StateData.LogLine = line;
        StateData.LogFilter = filter;
    }

    //Collect parse to show logdata to IMQA CrashManager server.
    public static void SetLogging(int line){
        StateData.TransferLog = true;
        StateData.LogLine = line;
    }

    /**
     * Returns an "imqa" folder under the cache directory of the context stored by the first start,
     * and creates it if it is missing; the mkdir result is not checked.
     */
    public static String GetCachePath()
    {
        Logger.d("IMQA Crash Client", "GET Cache Path");
        File cacheDir = StateData.AppContext.getCacheDir();
        File dir = new File(cacheDir.getAbsolutePath() + "/imqa");
        if (!dir.exists()) dir.mkdir();
        return dir.getAbsolutePath();
    }

    public static Context getContext() {
        // This is the CoreContext app context, which is a different field from
        // StateData.AppContext.
        return CoreContext.getInstance().getAppContext();
    }

    public static IMQAOption getOption() {
        return CoreContext.getInstance().getOption();
    }

    public static long getBoottime() {
        return boottime;
    }
}
