/*
 * Plain public fields, filled by ErrorReportFactory, that toJSONObject writes into one JSON object
 * under fixed keys. header and rank must be set before conversion; the other fields may be null.
 */
package io.ralvotro.crash.report;

import io.ralvotro.crash.common.JsonObj.JsonInterface;
import io.ralvotro.crash.session.SessionInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One error with where it happened, the ids, the device header and what led to it.
 */
public class ErrorReport implements JsonInterface {

	public SessionInfo header;

	public String uuid;
	public String project_key;
	public String flavor;

	public String tag;
	public ErrorRank rank;

	public String errorName;
	public String errorClass;
	public int errorLine;
	public String activity;
	public String callstack;

	public JSONArray eventPath;
	public JSONArray logcat;

	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject object = new JSONObject();
		// A null header or rank makes this line or rank.name() throw NullPointerException.
		object.put("header", header.toJSONObject());
		object.put("uuid", uuid);
		// project_key is written under the key "apikey".
		object.put("apikey", project_key);
		object.put("flavor", flavor);
		object.put("tag", tag);
		object.put("rank", rank.name());
		object.put("error_name", errorName);
		object.put("error_class", errorClass);
		object.put("error_line", errorLine);
		object.put("activity", activity);
		object.put("callstack", callstack);
		object.put("eventpath", eventPath);
		// org.json's put with a null value removes the key, so a report without logcat has no
		// "logcat" field; the test checks for exactly that.
		object.put("logcat", logcat);
		return object;
	}
}
