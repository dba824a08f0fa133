package com.meldelix.sdk.installtracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a response from the server.
 * The actual JSON response from the server will look like:
 * { "result":"success|failure", "data":"{Object|Array}", "msg":"any_message_string" }
 *
 */
public class InstallTrackerResponse {

  /**
   * Status code for failures raised on the client side rather than by the server; it sits above
   * the HTTP range so it cannot collide with a real response code.
   */
  public static final int INTERNAL_ERROR = 600;


  /* the JSON response received from the server */
  private JSONObject mResponse;

  /**
   * Create an empty InstallTrackerResponse
   */
  /* package */ InstallTrackerResponse() {
    // An empty object has no "result", so isSuccess() reports false and every getter sees no
    // "data".
    this.mResponse = new JSONObject();
  }

  /**
   * Create a new InstallTrackerResponse from a JSON string
   * @param response - JSON response from the server
   * @throws JSONException if the string is not valid JSON
   */
  protected InstallTrackerResponse(String response) throws JSONException {
    this.mResponse = new JSONObject(response);
  }

  /**
   * Create a new InstallTrackerResponse from a JSONObject
   * @param response - JSONObject which is the response from the server
   */
  /* package */ InstallTrackerResponse(JSONObject response) {
    // The object is stored as given; later changes made through getResponse() are seen by this
    // response.
    this.mResponse = response;
  }

  /**
   * Gets the underlying JSONObject for this response
   * @return The JSONObject
   */
  public JSONObject getResponse() {
    return this.mResponse;
  }

  /**
   * Whether the call to the server was successful
   * @return true for success of false otherwise
   */
  public boolean isSuccess() {
    //Parse the JSON response
    String result = this.mResponse.optString("result", "failure");
    // A missing "result" defaults to "failure", and only the exact lowercase "success" counts as
    // success.
    return "success".equals(result);
  }

  /**
   * Gets the data object of the request
   * @return The data object or null if that wasn't set in the request
   */
  public String getData() {
    String data = null;
    try {
      // getString also converts non-string values, so a number or object under "data" comes back
      // as its text; only a missing key gives null.
      data = this.mResponse.getString("data");
    } catch (JSONException e) {
    }
    return data;
  }

  /**
   * Gets the data object of the request cast to boolean
   * @return The data value as a boolean
   * @throws JSONException if the response wasn't a boolean
   */
  public boolean getDataBoolean() throws JSONException {
    return this.mResponse.getBoolean("data");
  }

  /**
   * Gets the data object of the request cast to double
   * @return The data value as a double
   * @throws JSONException if the response wasn't a double
   */
  public double getDataDouble() throws JSONException {
    return this.mResponse.getDouble("data");
  }

  /**
   * Gets the data object of the request cast to int
   * @return The data value as an int
   * @throws JSONException if the response wasn't an int
   */
  public int getDataInt() throws JSONException {
    return this.mResponse.getInt("data");
  }

  /**
   * Gets the data object of the request cast to JSONArray
   * @return The data value as a JSONArray, or an empty JSONArray if it isn't one
   */
  public JSONArray getDataJSONArray() throws JSONException {
    try {
      // Unlike the other typed getters, this one never throws: a missing or non-array "data"
      // yields an empty array, so callers cannot tell "no data" from "empty list".
      return this.mResponse.getJSONArray("data");
    } catch (JSONException ex) {
      // if the JSONObject doesn't have a JSONArray under 'data'
      // just return an empty json array
      return new JSONArray();
    }
  }

  /**
   * Gets the data object of the request cast to JSONObject
   * @return The data value as a JSONObject
   * @throws JSONException if the response wasn't a JSONObject
   */
  public JSONObject getDataJSONObject() throws JSONException {
    return this.mResponse.getJSONObject("data");
  }

  /**
   * Gets the data object of the request cast to long
   * @return The data value as a long
   * @throws JSONException if the response wasn't a long
   */
  public long getDataLong() throws JSONException {
    return this.mResponse.getLong("data");
  }

  /**
   * Gets the data object of the request cast to String
   * @return The data value as a String
   * @throws JSONException if the response didn't have data
   */
  public String getDataString() throws JSONException {
    return this.mResponse.getString("data");
  }

  /**
   * Gets the msg object of the request, this can be used for errors or to give extra information on a request
   * @return The msg or null if that wasn't set in the request
   */
  public String getMsg() {
    String msg = null;
    try {
      // A missing "msg" is swallowed and returns null, as getData does.
      msg = this.mResponse.getString("msg");
    } catch (JSONException e) {
    }
    return msg;
  }

  @Override
  public String toString() {
    return this.mResponse.toString();
  }

}
