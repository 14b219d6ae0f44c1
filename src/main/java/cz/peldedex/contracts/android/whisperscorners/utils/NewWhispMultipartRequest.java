/*
 * Sends a new whisp as a Volley POST with a multipart form body holding an optional image plus
 * text, latitude, longitude and token parts. The body is built once in the constructor.
 * getBodyContentType and getBody then expose that body. The reply is decoded to a String in
 * parseNetworkResponse and turned into a JSONObject for the listener in deliverResponse.
 */
package cz.peldedex.contracts.android.whisperscorners.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class NewWhispMultipartRequest extends Request<String> {

	private static final String LONGITUDE_PART_NAME = "longitude";
	private static final String LATITUDE_PART_NAME = "latitude";
	private static final String IMAGE_PART_NAME = "image";
	private static final String TEXT_PART_NAME = "text";
	private static final String TOKEN_PART_NAME = "token";

	private final Response.Listener<JSONObject> listener;
	private MultipartEntity entity = new MultipartEntity();
	private final float latitudePart;
	private final float longitudePart;
	private final Bitmap bitmap;
	private final String stringPart;
	private final String tokenPart;	
	private final Context context;

	public NewWhispMultipartRequest(Context context, String url,
			Response.ErrorListener errorListener,
			Response.Listener<JSONObject> listener, Bitmap bitmap, String stringPart, float latitudePart, float longitudePart, String tokenPart) {
		super(Method.POST, url, errorListener);
		
		this.context = context;
		this.listener = listener;
		this.bitmap = bitmap;
		this.stringPart = stringPart;
		this.latitudePart = latitudePart;
		this.longitudePart = longitudePart;
		this.tokenPart = tokenPart;
		
		// Building the entity here means getBodyContentType and getBody both use the same entity,
		// and so the same multipart boundary.
		buildMultipartEntity();
	}

	private void buildMultipartEntity() {
		
		try {

			// The image part is added only for a non-null bitmap. It is first written to a file
			// named "temp.jpg" through BitmapUtils, and the FileBody reads that file when the body
			// is written.
			if (this.bitmap != null) {
				File bitmapFile = BitmapUtils.saveToFile(this.context, this.bitmap, "temp.jpg");
				entity.addPart(IMAGE_PART_NAME, new FileBody(bitmapFile));	
			}

			// Only the text part names UTF-8 explicitly; the other parts use StringBody's default
			// charset. A null stringPart is sent as the text "null".
			entity.addPart(TEXT_PART_NAME, new StringBody(String.valueOf(this.stringPart),Charset.forName("UTF-8")));
			// The floats are sent as decimal text, for example 50.08f becomes "50.08".
			entity.addPart(LATITUDE_PART_NAME, new StringBody(String.valueOf(this.latitudePart)));	
			entity.addPart(LONGITUDE_PART_NAME, new StringBody(String.valueOf(this.longitudePart)));
			entity.addPart(TOKEN_PART_NAME, new StringBody(this.tokenPart));

		} catch (IOException e) {
			// If an IOException occurs, the parts added before it remain and the rest are missing,
			// yet the request is still built and can be sent.
			e.printStackTrace();
		}
	}

	@Override
	public String getBodyContentType() {
		// The multipart entity's content type carries the boundary parameter, which the server
		// needs to split the parts.
		return entity.getContentType().getValue();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try {
			
			entity.writeTo(bos);
			
		} catch (IOException e) {
			// If writing fails, the bytes written so far are returned, which may be an empty
			// array.
			VolleyLog.e("IOException writing to ByteArrayOutputStream");
		}
		
		return bos.toByteArray();
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		
		Response<String> result = null;
		
		try {
			// The charset comes from the Content-Type header, and Volley's HttpHeaderParser falls
			// back to ISO-8859-1 when none is given.
			String json = new String(
					response.data,
					HttpHeaderParser.parseCharset(response.headers));
			result = Response.success(
					json,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// Any decoding failure becomes a ParseError, which Volley hands to the error listener
			// instead of deliverResponse.
			result = Response.error(new ParseError(e));
		}
		
		return result;
	}

	@Override
	protected void deliverResponse(String response) {
		
		this.listener.onResponse(StringUtils.stringToJSONObject(response));
	}

}
