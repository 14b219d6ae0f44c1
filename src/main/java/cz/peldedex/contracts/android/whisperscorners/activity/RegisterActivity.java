/*
 * Collects a nickname, email and password, sends them as a register request when the done menu
 * item is tapped, and shows a progress overlay meanwhile. If the reply carries field errors, each
 * first message is shown on its input. If the reply carries a token, the token, email and nick are
 * saved to shared preferences, the result is set to 1 and the screen finishes.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.factory.RequestFactory;
import cz.peldedex.contracts.android.whisperscorners.model.RequestType;
import cz.peldedex.contracts.android.whisperscorners.service.MyRequestService;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.SmartLog;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

	public final static int REGISTERED = 0;

	private EditText nickname;
	private EditText password;
	private EditText email;
	private RelativeLayout progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_activity);

		getUI();
		setupUI();
	}

	private void getUI() {
		nickname = (EditText) findViewById(R.id.nickname);
		password = (EditText) findViewById(R.id.password);
		email = (EditText) findViewById(R.id.email);
		progress = (RelativeLayout) findViewById(R.id.progress);
	}

	private void setupUI() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getString(R.string.create_account));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case (android.R.id.home): {
				finish();
				break;
			}
			case (R.id.done): {
				// The inputs are sent as typed, with no local checks. This activity is passed in,
				// so replies come back to onErrorResponse and onSuccessResponse.
				JsonObjectRequest register = RequestFactory.register(this, nickname.getText().toString(), email.getText().toString(), password.getText().toString());
				MyRequestService.getRequestQueue().add(register);
				progress.setVisibility(View.VISIBLE);
				break;
			}
		}
		// Every item, including unknown ones, is reported as handled.
		return true;
	}

	@Override
	public void onErrorResponse(VolleyError exception) {
		// responseError turns the Volley error into JSON whose error object maps each field name
		// to an array of messages; only the first message of each array is used.
		JSONObject jsonError = responseError(exception, this);

		progress.setVisibility(View.GONE);
		SmartLog.Log(SmartLog.LogLevel.ERROR, "jsonError", String.valueOf(jsonError));
		String emailError = null;
		String passwordError = null;
		String nickError = null;
		try {
			if (jsonError != null && jsonError.has("error") && jsonError.getJSONObject("error") != null) {
				if (jsonError.getJSONObject("error").has("email")) {
					emailError = jsonError.getJSONObject("error").getJSONArray("email").getString(0);
				}
				if (jsonError.getJSONObject("error").has("password")) {
					passwordError = jsonError.getJSONObject("error").getJSONArray("password").getString(0);
				}
				if (jsonError.getJSONObject("error").has("nick")) {
					nickError = jsonError.getJSONObject("error").getJSONArray("nick").getString(0);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Fields without a message are cleared, so errors from an earlier attempt do not linger.
		if (emailError != null) {
			email.setError(emailError);
		} else {
			email.setError(null);
		}
		if (passwordError != null) {
			password.setError(passwordError);
		} else {
			password.setError(null);
		}
		if (nickError != null) {
			nickname.setError(nickError);
		} else {
			nickname.setError(null);
		}
	}

	@Override
	public void onSuccessResponse(JSONObject response, RequestType requestType) {
		SmartLog.Log(SmartLog.LogLevel.DEBUG, "response", String.valueOf(response));
		switch (requestType) {
			case REGISTER: {

				String token = null;
				try {
					token = response.getString("token");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Without a token the screen stays open, and the progress overlay stays visible,
				// since only onErrorResponse hides it.
				if (token != null) {
					SharedPrefUtils.getInstance(getApplicationContext()).saveToken(token);
					SharedPrefUtils.getInstance(getApplicationContext()).saveEmail(email.getText().toString());
					SharedPrefUtils.getInstance(getApplicationContext()).saveNick(nickname.getText().toString());
					setResult(1);
					finish();
				}
				break;
			}
		}
	}

}
