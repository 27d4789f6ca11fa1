/*
 * Mutable static state shared across the crash agent: context, keys, the device uuid, the server
 * address and the switches that control gzip and logcat capture. Sender and ErrorReportFactory
 * read these fields on every call, so a change applies to the next send or report. The tests reset
 * several of the fields before each case.
 */
package io.ralvotro.crash.common;

import android.content.Context;

/**
 * Process-wide state of the crash agent.
 */
public class StateData {

    public static final String SDKName = "io.ralvotro.crash";
    public static final String SDKVersion = "1.0.0";

    /**
     * The crash server, set by the "io.ralvotro.server" system property.
     */
    public static final String DefaultServerAddress = System.getProperty("io.ralvotro.server", "http://localhost:8080");
    /**
     * Starts at the default; the tests point it at a dead port or a custom URL to steer where
     * crash uploads go.
     */
    public static String ServerAddress = DefaultServerAddress;

    public static boolean FirstConnect = true;
    public static Context AppContext;
    public static String APIKEY;
    public static String AppFlavor;
    public static String uuid;
    /**
     * Kept as a string; ErrorReportFactory attaches logcat only when this equals "TRUE" exactly.
     */
    public static String hasReadLogsPermission = "FALSE";
    public static boolean isGzip = false;

    public static boolean ToggleLogCat = false;
    public static boolean TransferLog = false;
    /**
     * The number of lines readLogcat requests through logcat's -t option.
     */
    public static int LogLine = 100;
    public static String LogFilter;
}
