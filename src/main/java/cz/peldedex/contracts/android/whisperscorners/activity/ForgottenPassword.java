/*
 * Asks for an email address and sends a password-recovery request when Done is pressed. The
 * address goes to the request factory as entered, with no local checks. A FORGOTTEN_PASSWORD
 * success shows a green confirmation toast and closes the screen. An error shows the server's
 * "error" text in a red toast and leaves the screen open for another attempt.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.factory.RequestFactory;
import cz.peldedex.contracts.android.whisperscorners.model.RequestType;
import cz.peldedex.contracts.android.whisperscorners.service.MyRequestService;
import cz.peldedex.contracts.android.whisperscorners.utils.SmartLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgottenPassword extends BaseActivity {

    private TextView email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgotten_password);

        getUI();
        setupUI();
    }

    private void getUI() {
        email = (TextView) findViewById(R.id.email);
    }

    private void setupUI() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.forgotten_pasword));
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
            case android.R.id.home:
                finish();
                break;

            case R.id.done:
                // The text is not trimmed or format-checked, and nothing is shown while the
                // request is pending.
                JsonObjectRequest forgottenPassword = RequestFactory.forgottenPassword(this, email.getText().toString());
                MyRequestService.getRequestQueue().add(forgottenPassword);
                break;
        }

        return true;
    }

    @Override
    public void onErrorResponse(VolleyError exception) {

        // The inherited responseError turns the failure into JSON, which is logged at ERROR level.
        // This override does not call super, so all error handling for this screen happens here.
        JSONObject jsonError = responseError(exception, this);
        SmartLog.Log(SmartLog.LogLevel.ERROR, "jsonError", String.valueOf(jsonError));

        // Stays null when there is no parsed body, it has no "error" key or reading it throws.
        String error = null;
        try {
            if (jsonError != null && jsonError.has("error")) {
                error = jsonError.getString("error");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SuperToast.create(this, error, SuperToast.Duration.LONG, Style.getStyle(Style.RED, SuperToast.Animations.FLYIN)).show();
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        super.onSuccessResponse(response, requestType);
        SmartLog.Log(SmartLog.LogLevel.INFO, "response", String.valueOf(response));

        switch (requestType) {
            case FORGOTTEN_PASSWORD:
                // Green 3500 ms toast, after which this screen closes.
                SuperToast.create(this, getString(R.string.password_recovery), SuperToast.Duration.LONG, Style.getStyle(Style.GREEN, SuperToast.Animations.FLYIN)).show();
                finish();
                break;
        }
    }


}
