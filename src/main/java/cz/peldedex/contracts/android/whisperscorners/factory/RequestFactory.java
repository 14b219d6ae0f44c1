/*
 * Builds Volley JsonObjectRequest objects for the app's backend calls. Each static method
 * assembles an endpoint URL and packs its arguments into a JSONObject body or a query string. It
 * then logs the call through SmartLog and returns the request without queueing it, so the caller
 * must add it to a Volley RequestQueue for it to run. All requests send their outcome to the
 * caller's RequestFactoryListener through two private helpers. Successes arrive tagged with a
 * RequestType naming the call that produced them, while errors arrive as a bare VolleyError. No
 * state is kept between calls; each call builds fresh objects.
 */
package cz.peldedex.contracts.android.whisperscorners.factory;

import android.graphics.Bitmap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import cz.peldedex.contracts.android.whisperscorners.model.RequestType;
import cz.peldedex.contracts.android.whisperscorners.utils.BitmapUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.SmartLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so calls go through the class name.
 */
public class RequestFactory {

    /**
     * 10000 ms, that is ten seconds.
     */
    public static final int DEFAULT_TIMEOUT_MS = 10000;

    /**
     * Posts nick, email and password as a JSON body, with the success callback tagged
     * RequestType.REGISTER. A null argument makes JSONObject.put drop that key rather than send a
     * JSON null.
     */
    public static JsonObjectRequest register(RequestFactoryListener listener, String nick, String email, String pass) {
        String url = "https://corners-backend.example/api/v1/users/register";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nick", nick);
            jsonObject.put("email", email);
            jsonObject.put("password", pass);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a build failure this method sends a null body, which Volley sends as no body at
            // all. The other methods instead keep whatever keys were put before the failure.
            jsonObject = null;
        }

        // Only the URL is logged here; the body with the password is not.
        SmartLog.Log(SmartLog.LogLevel.INFO, "register", "post " + url);
        return new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                createMyReqSuccessListener(listener, RequestType.REGISTER),
                createMyReqErrorListener(listener)) {
            // Replaces the Content-Type that Volley's JsonRequest would send by default with the
            // literal string returned below. The methods that repeat this override behave the
            // same; the others keep Volley's default.
            @Override
            public String getPostBodyContentType() {
                return "charset=UTF-8";
            }
        };
    }

    /**
     * Sends only the email, tagged FORGOTTEN_PASSWORD.
     */
    public static JsonObjectRequest forgottenPassword(RequestFactoryListener listener,String email) {
        String url = "https://corners-backend.example/api/v1/users/password";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SmartLog.Log(SmartLog.LogLevel.INFO, "forgottenPassword", "post " + url);
        // Logs the serialized body at DEBUG level, after the INFO line with the URL.
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(jsonObject));
        return new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                createMyReqSuccessListener(listener, RequestType.FORGOTTEN_PASSWORD),
                createMyReqErrorListener(listener))  {
            @Override
            public String getPostBodyContentType() {
                return "charset=UTF-8";
            }
        };
    }

    /**
     * Posts nick and password, tagged LOGIN. Like register, it logs only the URL and not the body.
     */
    public static JsonObjectRequest login(RequestFactoryListener listener,String nick, String pass) {
        String url = "https://corners-backend.example/api/v1/users/login";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nick", nick);
            jsonObject.put("password", pass);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SmartLog.Log(SmartLog.LogLevel.INFO, "login", "post " + url);
        return new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                createMyReqSuccessListener(listener, RequestType.LOGIN),
                createMyReqErrorListener(listener))  {
            @Override
            public String getPostBodyContentType() {
                return "charset=UTF-8";
            }
        };
    }

    /**
     * The float coordinates are widened to double by JSONObject.put. For example, 50.1f is stored
     * as 50.099998474121094.
     */
    public static JsonObjectRequest newCorner(RequestFactoryListener listener, String name,float latitude,float longitude,String token) {
        String url = "https://corners-backend.example/api/v1/corners/new";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            // A NaN or infinite coordinate makes put throw JSONException. The request is still
            // built, but without this key and the ones after it, including token.
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SmartLog.Log(SmartLog.LogLevel.INFO, "newCorner", "post " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(jsonObject));
        return new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                createMyReqSuccessListener(listener, RequestType.NEW_CORNER),
                createMyReqErrorListener(listener))  {
            @Override
            public String getPostBodyContentType() {
                return "charset=UTF-8";
            }
        };
    }

    /**
     * Sends a GET whose data is all in the query string, with the radius fixed at 2.0. Values are
     * concatenated as they are, without URL encoding: 50.08f appears as 50.08, and the token
     * appears verbatim.
     */
    public static JsonObjectRequest getCorners(RequestFactoryListener listener, float latitude,float longitude,String token) {
        String url = "https://corners-backend.example/api/v1/corners/index?latitude=" + latitude +
                "&longitude=" + longitude + "&token=" + token + "&radius=2.0";
        // The empty object only fills the constructor's body argument.
        JSONObject jsonObject = new JSONObject();

        SmartLog.Log(SmartLog.LogLevel.INFO, "getCorners", "post " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(jsonObject));
        // Unlike the body-carrying POST methods, no Content-Type override is attached.
        return new JsonObjectRequest(Request.Method.GET, url, jsonObject,
                createMyReqSuccessListener(listener, RequestType.GET_CORNERS),
                createMyReqErrorListener(listener));
    }

    /**
     * The corner id becomes a path segment followed by a slash before the query string. The
     * success callback is tagged GET_CORNER, not GET_CORNERS.
     */
    public static JsonObjectRequest getCornerDetail(RequestFactoryListener listener, int cornerId, float latitude, float longitude, String token) {
        String url = "https://corners-backend.example/api/v1/corners/" + cornerId + "/?latitude=" + latitude +
                "&longitude=" + longitude + "&token=" + token;
        JSONObject jsonObject = new JSONObject();

        SmartLog.Log(SmartLog.LogLevel.INFO, "getCornerDetail", "post " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(jsonObject));
        return new JsonObjectRequest(Request.Method.GET, url, jsonObject,
                createMyReqSuccessListener(listener, RequestType.GET_CORNER),
                createMyReqErrorListener(listener));
    }

    /**
     * Returns the raw Request type rather than JsonObjectRequest. The image key is present only
     * when a bitmap is given, and its text comes from BitmapUtils.bitmapToString.
     */
    public static Request postNewWhisp(RequestFactoryListener listener, int cornerId, String text, Bitmap image, float latitude, float longitude, String token) {
        String url = "https://corners-backend.example/api/v1/corners/" + cornerId +
                "/whisps/new";
        JSONObject jsonObject = new JSONObject();
        JsonObjectRequest request;
        try {
            if (image != null) {
                String bitmapString = BitmapUtils.bitmapToString(image);
                // Logs the whole encoded image string at DEBUG level.
                SmartLog.Log(SmartLog.LogLevel.DEBUG, "bitmapString", bitmapString);
                jsonObject.put("image", bitmapString);
            }

            jsonObject.put("text", text);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("token", token);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request is built after the try block. So a NaN latitude still yields a request,
        // carrying text and any image but lacking latitude, longitude and token.
        request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                createMyReqSuccessListener(listener, RequestType.POST_NEW_WHISP),
                createMyReqErrorListener(listener)) {
            @Override
            public String getPostBodyContentType() {
                return "charset=UTF-8";
            }
        };
        SmartLog.Log(SmartLog.LogLevel.INFO, "postNewWhisp", "post " + url);
        // This logs the request object's toString, not the JSON body.
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(request));
        return request;
    }
    /**
     * Uses the same body as postNewWhisp but posts to the parent whisp's reply path. Its success
     * is also tagged POST_NEW_WHISP, so the listener receives replies under the same type as new
     * whisps.
     */
    public static Request postNewWhispReply(RequestFactoryListener listener,int whispId, String text, Bitmap image,float latitude ,float longitude, String token) {
        String url = "https://corners-backend.example/api/v1/whisps/" + whispId +
                "/reply";
        JSONObject jsonObject = new JSONObject();
        JsonObjectRequest request;
        try {
            if(image != null) {
                jsonObject.put("image", BitmapUtils.bitmapToString(image));
            }
            jsonObject.put("text", text);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude",longitude);
            jsonObject.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                createMyReqSuccessListener(listener,RequestType.POST_NEW_WHISP),
                createMyReqErrorListener(listener)) {
            @Override
            public String getPostBodyContentType() {
                return "charset=UTF-8";
            }
        };
        SmartLog.Log(SmartLog.LogLevel.INFO, "postNewWhispReply", "post " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(request));
        return request;
    }

    /**
     * Posts the location and token to the corner's favorite path, tagged ADD_CORNER_TO_FAVORITES,
     * with Volley's default Content-Type.
     */
    public static JsonObjectRequest addCornerToFavorites(RequestFactoryListener listener,int id, float latitude, float longitude, String token) {
        String url = "https://corners-backend.example/api/v1/corners/" + id + "/favorite";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SmartLog.Log(SmartLog.LogLevel.INFO, "addCornerToFavorites", "post " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(jsonObject));
        return new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                createMyReqSuccessListener(listener, RequestType.ADD_CORNER_TO_FAVORITES),
                createMyReqErrorListener(listener));
    }

    /**
     * Uses HTTP DELETE on the same favorite path, with the token in the query string instead of a
     * body.
     */
    public static JsonObjectRequest removeCornerFromFavorites(RequestFactoryListener listener,int id,String token) {
        String url = "https://corners-backend.example/api/v1/corners/" + id + "/favorite?token=" + token;
        JSONObject jsonObject = new JSONObject();

        SmartLog.Log(SmartLog.LogLevel.INFO, "removeCornerFromFavorites", "delete " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(jsonObject));
        return new JsonObjectRequest(Request.Method.DELETE, url, jsonObject,
                createMyReqSuccessListener(listener, RequestType.REMOVE_CORNER_FROM_FAVORITES),
                createMyReqErrorListener(listener));
    }

    /**
     * like is stored as a JSON boolean next to the feedback text, tagged FEEDBACK.
     */
    public static JsonObjectRequest sendFeedback(RequestFactoryListener listener, boolean like, String feedback, String token) {
        String url = "https://corners-backend.example/api/v1//feedbacks";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("feedback", feedback);
            jsonObject.put("like", like);
            jsonObject.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SmartLog.Log(SmartLog.LogLevel.INFO, "sendFeedback", "post " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(jsonObject));
        return new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                createMyReqSuccessListener(listener, RequestType.FEEDBACK),
                createMyReqErrorListener(listener));
    }

    /**
     * The integer type is passed through unchanged as report_type, and the corner id goes into the
     * path.
     */
    public static JsonObjectRequest reportCorner(RequestFactoryListener listener, int cornerId, int type, String text, String token) {
        String url = "https://corners-backend.example/api/v1/reports/corner/" + cornerId;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("report_text", text);
            jsonObject.put("report_type", type);
            jsonObject.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SmartLog.Log(SmartLog.LogLevel.INFO, "reportCorner", "post " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(jsonObject));
        return new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                createMyReqSuccessListener(listener, RequestType.REPORT_CORNER),
                createMyReqErrorListener(listener));
    }

    /**
     * Has the same body shape as reportCorner but targets the whisp path and is tagged
     * REPORT_WHISP.
     */
    public static JsonObjectRequest reportWhisp(RequestFactoryListener listener, int whispId, int type, String text, String token) {
        String url = "https://corners-backend.example/api/v1/reports/whisp/" + whispId;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("report_text", text);
            jsonObject.put("report_type", type);
            jsonObject.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SmartLog.Log(SmartLog.LogLevel.INFO, "reportCorner", "post " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(jsonObject));
        return new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                createMyReqSuccessListener(listener, RequestType.REPORT_WHISP),
                createMyReqErrorListener(listener));
    }

    /**
     * Sends the user token and the purchase token together in the body, tagged UNLOCK_CORNER.
     */
    public static JsonObjectRequest unlockCorner(RequestFactoryListener listener, int cornerId, String token, String purchaseToken) {
        String url = "https://corners-backend.example/api/v1/purchase/unlock/" + cornerId;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            jsonObject.put("purchase_token", purchaseToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SmartLog.Log(SmartLog.LogLevel.INFO, "unlockCorner", "post " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(jsonObject));

        return new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                createMyReqSuccessListener(listener, RequestType.UNLOCK_CORNER),
                createMyReqErrorListener(listener));
    }

    /**
     * sponsorLink is sent under the key sponsor_url, the same key ResponseFactory reads back into
     * a Corner's sponsor link.
     */
    public static JsonObjectRequest sponsorCorner(RequestFactoryListener listener, int cornerId, String token, String purchaseToken, String sponsorText, String sponsorLink) {

        String url = "https://corners-backend.example/api/v1/purchase/sponsor/" + cornerId;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            jsonObject.put("purchase_token", purchaseToken);
            jsonObject.put("sponsor_text", sponsorText);
            jsonObject.put("sponsor_url", sponsorLink);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SmartLog.Log(SmartLog.LogLevel.INFO, "sponsorCorner", "post " + url);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "json", String.valueOf(jsonObject));

        return new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                 createMyReqSuccessListener(listener, RequestType.SPONSOR_CORNER),
                   createMyReqErrorListener(listener));
    }

    /**
     * Binds a request type to the shared listener, so one callback method can tell which call
     * answered. The listener is dereferenced only when a response arrives, so a null listener
     * fails then rather than here.
     */
    private static Response.Listener<JSONObject> createMyReqSuccessListener(final RequestFactoryListener listener,final RequestType requestType) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onSuccessResponse(response, requestType);
            }
        };
    }

    /**
     * Errors carry no RequestType, so the callback alone does not say which request failed.
     */
    private static Response.ErrorListener createMyReqErrorListener(final RequestFactoryListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        };
    }
}
