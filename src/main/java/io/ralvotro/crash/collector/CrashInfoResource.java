/*
 * Turns a Throwable into crash details: the full printed stack trace as a string, plus an error
 * name, class, line number and the current activity name held in a CallStackData. The constructor
 * fills the string first because the error name is taken from its first line. The getters only
 * read these fields.
 */
package io.ralvotro.crash.collector;

import android.app.Activity;

import io.ralvotro.core.crash.data.CallStackData;
import io.ralvotro.core.dump.Resource.activity.ActivityStack;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashInfoResource {
    CallStackData callStackData;
    /**
     * Printed stack trace as produced by printStackTrace, including any "Caused by" sections.
     */
    String callstackString = "";

    public CrashInfoResource(final Throwable throwable) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        callstackString = writer.toString();
        printWriter.close();

        // Must follow the assignment above, since getStackTrace reads callstackString.
        callStackData = getStackTrace(throwable);

    }

    /**
     *
     * @param throwable get CallStackObject from Throwable of UncaughtException
     *
     */
    private CallStackData getStackTrace(Throwable throwable) {

        boolean hasCause = false;
        CallStackData callStackData = new CallStackData();
        // Only one level of cause is followed; a cause that has its own cause is not unwrapped
        // further.
        Throwable originalCause = throwable.getCause();

        if (originalCause != null) {
            hasCause = true;
        }

        // If a cause exists, use it. else, use the thrown error itself
        Throwable recordThrow = null;
        // The class and line come from the cause's top frame, but the error name still comes from
        // the outer throwable. For example, a RuntimeException wrapping an IOException is named
        // "java.lang.RuntimeException: ..." while its class and line belong to the IOException's
        // first frame.
        if (hasCause) {
            recordThrow = originalCause;
        } else {
            recordThrow = throwable;
        }

        // Error name is the first line of the callstack
        String[] stackLine = callstackString.split("\n");
        // The first printed line has the form "ExceptionClass: message", or just the class name
        // when there is no message.
        callStackData.errorName = stackLine[0];

        StackTraceElement[] ErrorElements = recordThrow.getStackTrace();
        // First Element of the callstack has original errorLine and original errorClass
        callStackData.className = ErrorElements[0].getClassName();
        callStackData.lineNum = ErrorElements[0].getLineNumber();
        // Use the activity currently on top of the activity stack
        callStackData.activityName = ActivityStack.getInstance().getCurrentActivity();
        return callStackData;
    }

    public String getErrorName() {
        return this.callStackData.errorName;
    }

    public String getErrorClass() {
        return this.callStackData.className;
    }

    public int getErrorLine() {
        return this.callStackData.lineNum;
    }

    public String getErrorActivity() {
        return this.callStackData.activityName;
    }

    public String getErrorCallstack() {
        return this.callstackString;
    }

    /**
     * Returns the class name of the first frame whose class loads and extends Activity, skipping
     * frames whose class cannot be loaded, and returns an empty string if none match.
     */
    private String searchCallstackinActivity(StackTraceElement[] stackTraceElements) {
            String Activityclassname = "";
            for (int idx = 0; idx < stackTraceElements.length; idx++) {
                String classname = stackTraceElements[idx].getClassName();
                try {
                    Class<?> klass = Class.forName(classname);
                    if (Activity.class.isAssignableFrom(klass)) {
                        Activityclassname = classname;
                        break;
                    }
                } catch (Exception e) {
                    continue ;
                }
            }
            return Activityclassname;
    }
}
