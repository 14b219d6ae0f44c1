/*
 * Receives every outcome of requests built by RequestFactory: parsed-JSON successes tagged with
 * their RequestType, and untyped Volley errors.
 */
package cz.peldedex.contracts.android.whisperscorners.factory;

import com.android.volley.VolleyError;

import cz.peldedex.contracts.android.whisperscorners.model.RequestType;

import org.json.JSONObject;

public interface RequestFactoryListener {
    void onSuccessResponse(JSONObject response,RequestType requestType);
    void onErrorResponse(VolleyError error);
}
