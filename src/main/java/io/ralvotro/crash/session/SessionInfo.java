/*
 * Holds one session's SDK, app, device and custom-user details and turns them into a JSON object
 * for the crash agent. The fields are public and are filled in from outside, as SessionInfoFactory
 * does. toJSONObject copies them under its own key names, some of which differ from the field
 * names, and adds a boot time read from the agent at call time. Many string fields start as
 * "unknown", so they still carry that text if nothing overwrites them.
 */
package io.ralvotro.crash.session;

import io.ralvotro.crash.IMQACrashAgent;
import io.ralvotro.crash.common.JsonObj.JsonInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionInfo implements JsonInterface {

	/**
	 * Not written as a top-level number: toJSONObject nests it as {"id": mId} under the "instance"
	 * key.
	 */
	public long mId;

	public String mIMQAVersion;
	public String mIMQAName;
	public String coreVersion;

	public String uuid;
	/**
	 * Sent under the JSON key "apikey" rather than under its field name.
	 */
	public String project_key = "unknown";

	public String custom_user_id;
	public String custom_user_name;
	public String custom_user_email;

	public String appversion = "unknown";
	public String osversion = "unknown";
	public String kernelversion = "unknown";
	public String deviceId = "unknown";
	public String device = "unknown";
	public String manufacturer = "unknown";
	public String locale = "unknown";
	public String carrier = "unknown";
	public String country = "unknown";
	public String stage;
	public String build_id;

	public String version_code;
	public String version_name;

	public String architecture;

	public String datetime = "unknown";

	/**
	 * Flags stored as 0 or 1 ints, not booleans, and written to the JSON as those numbers.
	 */
	public int rooted;
	public int sysmemlow;

	public float xdpi;
	public float ydpi;

	public SessionInfo() {

	}

	@Override
	public JSONObject toJSONObject() throws JSONException {

		JSONObject object = new JSONObject();
		// Boot time is not a field; it is fetched from the agent each time this runs, so two calls
		// could give different values.
		object.put("boottime", IMQACrashAgent.getBoottime());
		object.put("instance", getId(mId));

		// The user's id, name and email are grouped into one nested object, which is stored under
		// the key "custom_user_id".
		JSONObject custom_user = new JSONObject();
		custom_user.put("id", this.custom_user_id);
		custom_user.put("name", this.custom_user_name);
		custom_user.put("email", this.custom_user_email);

		object.put("custom_user_id", custom_user);

		object.put("version", this.mIMQAVersion);
		object.put("sdk_name", this.mIMQAName);
		object.put("core_version", coreVersion);
		object.put("uuid", this.uuid);
		object.put("osversion", this.osversion);
		object.put("appversion", this.appversion);
		object.put("kernelversion", this.kernelversion);
		object.put("device", this.device);
		object.put("manufacturer", this.manufacturer);
		object.put("datetime", this.datetime);
		object.put("apikey", this.project_key);
		object.put("device_id", this.deviceId);
		object.put("locale", this.locale);
		object.put("country", this.country);
		object.put("carrier_name", this.carrier);
		object.put("stage", this.stage);
		object.put("build_id", this.build_id);
		object.put("version_code", this.version_code);
		object.put("version_name", this.version_name);
		object.put("architecture", this.architecture);

		object.put("rooted", this.rooted);
		object.put("sysmemlow", this.sysmemlow);
		object.put("xdpi", this.xdpi);
		object.put("ydpi", this.ydpi);

		return object;
	}

	/**
	 * Wraps the id in its own object so the "instance" value can take more keys later without
	 * changing its shape.
	 */
	private JSONObject getId(long id) throws JSONException {

		JSONObject map = new JSONObject();
		map.put("id", id);
		return map;
	}
}
