/*
 * A data holder with no behavior: an error's name, class, line number and activity, kept in public
 * fields.
 */
package io.ralvotro.core.crash.data;

public class CallStackData {
    public String errorName;
    public String className;
    public int lineNum;
    public String activityName;
}
