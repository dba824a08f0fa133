package com.meldelix.core.dapi;

import com.meldelix.sdk.installtracker.InstallTrackerResponse;

import org.json.JSONException;

/**
 * A DAPI reply: { "result":"success|failure", "data":..., "msg":"..." }, the same shape the
 * install tracker's server answers, so the parsing is InstallTrackerResponse's.
 */
public class DAPIResponse extends InstallTrackerResponse {

    /**
     * Throws when the text is not valid JSON. DAPIClient turns that into an error for the
     * listener.
     */
    public DAPIResponse(String response) throws JSONException {
        super(response);
    }
}
