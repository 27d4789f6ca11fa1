/*
 * Builds an ErrorReport from a throwable. The crash details come from CrashInfoResource, the
 * header from SessionInfoFactory for the given context, and the key and flavor from StateData. It
 * also takes a snapshot of the event path, and logcat lines when capture is on and permission is
 * recorded.
 */
package io.ralvotro.crash.report;

import android.content.Context;

import io.ralvotro.core.eventpath.EventPathManager;
import io.ralvotro.crash.collector.CrashInfoResource;
import io.ralvotro.crash.common.StateData;
import io.ralvotro.crash.session.SessionInfoFactory;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ErrorReportFactory {

	/**
	 * tag and rank are stored as given; the test sees an empty tag with Unhandle for crashes, and
	 * Critical for handled exceptions.
	 */
	public static ErrorReport CreateErrorReport(Throwable throwable, String tag, ErrorRank rank, Context context, String uuid) {
		CrashInfoResource crashInfo = new CrashInfoResource(throwable);
		ErrorReport report = new ErrorReport();
		report.header = SessionInfoFactory.CreateSessionInfo(context);
		report.uuid = uuid;
		report.project_key = StateData.APIKEY;
		report.flavor = StateData.AppFlavor;
		report.tag = tag;
		report.rank = rank;
		report.errorName = crashInfo.getErrorName();
		report.errorClass = crashInfo.getErrorClass();
		report.errorLine = crashInfo.getErrorLine();
		report.activity = crashInfo.getErrorActivity();
		report.callstack = crashInfo.getErrorCallstack();
		report.eventPath = EventPathManager.getEventPath();
		// Both conditions must hold: either switch is on, and hasReadLogsPermission is exactly
		// "TRUE". Otherwise logcat stays null and the key is left out of the JSON.
		if ((StateData.ToggleLogCat || StateData.TransferLog) && "TRUE".equals(StateData.hasReadLogsPermission)) {
			report.logcat = readLogcat();
		}
		return report;
	}

	/**
	 * The last LogLine lines of "logcat -d -t", with LogFilter's filter specs; none when logcat fails.
	 */
	private static JSONArray readLogcat() {
		// With LogLine 2, the command is logcat -d -t 2, which dumps the last two lines and exits
		// instead of following the log.
		List<String> command = new ArrayList<>(Arrays.asList("logcat", "-d", "-t", String.valueOf(StateData.LogLine)));
		if (StateData.LogFilter != null && !StateData.LogFilter.trim().isEmpty()) {
			// Splits on whitespace into separate arguments, so "App:I *:S" becomes two filter
			// specs.
			command.addAll(Arrays.asList(StateData.LogFilter.trim().split("\\s+")));
		}
		JSONArray lines = new JSONArray();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new ProcessBuilder(command).redirectErrorStream(true).start().getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.put(line);
			}
		} catch (IOException e) {
			// Returns null rather than a partial array, so the report leaves out the "logcat" key.
			return null;
		}
		return lines;
	}
}
