/*
 * Signs the user in with nickname and password, then hands off to the radar screen. Done shows a
 * progress overlay and queues a login request. A LOGIN success stores the nick and token in shared
 * preferences and calls loggedIn, which starts RadarActivity on a cleared task. A failure shows
 * the server's "error" text or a generic message and hides the overlay. Registration is started
 * for a result, and result code 1 from it counts as already signed in. Back and Up both restart
 * EntryActivity, because that screen was destroyed when it opened this one on a cleared task.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.factory.RequestFactory;
import cz.peldedex.contracts.android.whisperscorners.model.RequestType;
import cz.peldedex.contracts.android.whisperscorners.service.MyRequestService;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private EditText nickname;
    private EditText password;

    private TextView dontHaveAccount;
    private TextView forgottenPassword;

    private RelativeLayout progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        getUI();
        setupUI();
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen. Because the entry screen was cleared when login opened, it
        // is started again explicitly, without animation.
        super.onBackPressed();

        startActivity(new Intent(this, EntryActivity.class));
        overridePendingTransition(0, 0);
    }

    private void getUI() {
        nickname = (EditText) findViewById(R.id.nickname);
        password = (EditText) findViewById(R.id.password);

        dontHaveAccount = (TextView) findViewById(R.id.dont_have_account);
        forgottenPassword = (TextView) findViewById(R.id.forgotten_password);

        progress = (RelativeLayout) findViewById(R.id.progress);
    }

    private void setupUI() {

        nickname.requestFocus();

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.join_in));
        }

        dontHaveAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent register = new Intent(LoginActivity.this, RegisterActivity.class);
                // Request code 0 is the value onActivityResult matches.
                startActivityForResult(register, 0);
            }
        });

        forgottenPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent forgottenPassword = new Intent(LoginActivity.this, ForgottenPassword.class);
                // Login is finished before the recovery screen starts, so leaving that screen does
                // not return here.
                LoginActivity.this.finish();
                startActivity(forgottenPassword);
            }
        });
    }

    /**
     * finish() plus NEW_TASK and CLEAR_TASK make RadarActivity the root of a fresh task, with no
     * login or entry screen left beneath it.
     */
    private void loggedIn() {
        finish();
        Intent radar = new Intent(this, RadarActivity.class);
        radar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(radar);
        overridePendingTransition(0, 0);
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
                startActivity(new Intent(this, EntryActivity.class));
                finish();
                overridePendingTransition(0, 0);
                break;
            case R.id.done:
                // The overlay is shown before the request is queued. The error path hides it, and
                // the success path leaves the screen.
                progress.setVisibility(View.VISIBLE);
                JsonObjectRequest login = RequestFactory.login(this, nickname.getText().toString(), password.getText().toString());
                MyRequestService.getRequestQueue().add(login);
                break;
        }
        return true;
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        switch (requestType) {
            case LOGIN:
                // getString throws when a key is missing, and the catch leaves both values null.
                // Nick and token are saved only if both arrived, but loggedIn is called in either
                // case.
                String nick = null;
                String token = null;

                try {
                    nick = response.getString("nick");
                    token = response.getString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (nick != null && token != null) {
                    SharedPrefUtils.getInstance(getApplicationContext()).saveNick(nick);
                    // EntryActivity.onStart checks this stored token to skip the entry screen, and
                    // feedback requests send it along.
                    SharedPrefUtils.getInstance(getApplicationContext()).saveToken(token);
                }

                loggedIn();
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError exception) {
        super.onErrorResponse(exception);
        JSONObject jsonError = responseError(exception, this);

        // The generic text is the default. {"error":"x"} shows "x", while {} makes getString
        // throw, and the catch keeps the generic message, as does a reply with no body.
        String error = getString(R.string.something_went_wrong);
        try {
            if (jsonError != null && jsonError.getString("error") != null) {
                error = jsonError.getString("error");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SuperToast.create(getApplicationContext(), error, SuperToast.Duration.MEDIUM, Style.getStyle(Style.RED)).show();
        progress.setVisibility(View.GONE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {

            // Result code 1 from registration goes straight to the radar screen; any other result
            // leaves the login form open.
            if (resultCode == 1) {
                loggedIn();
            }

        }
    }
}
