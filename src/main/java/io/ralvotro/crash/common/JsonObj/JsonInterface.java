package io.ralvotro.crash.common.JsonObj;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets Sender turn any report or session into a JSONObject before it is sent.
 */
public interface JsonInterface {
    JSONObject toJSONObject() throws JSONException;
}
