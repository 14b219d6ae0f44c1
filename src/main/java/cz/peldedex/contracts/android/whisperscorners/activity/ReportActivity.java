/*
 * Lets the user report a corner or a whisp as either a mistake or abuse, with free text, and sends
 * that report to the server. onCreate reads the target ids from the intent, the two radio buttons
 * set the report type, and the send button builds the request and queues it. While the request
 * runs, the send button is disabled and a progress overlay is shown. An error restores both, and
 * success shows a toast and closes the screen.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.johnpersano.supertoasts.SuperToast;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.factory.RequestFactory;
import cz.peldedex.contracts.android.whisperscorners.model.RequestType;
import cz.peldedex.contracts.android.whisperscorners.service.MyRequestService;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;

import org.json.JSONObject;

public class ReportActivity extends BaseActivity implements View.OnClickListener {

    private ImageView send;
    private EditText text;
    private AppCompatRadioButton mistake;
    private AppCompatRadioButton abuse;
    private RelativeLayout progress;

    private int cornerId;
    private int whispId;
    /**
     * Report category sent to the server: 0 for mistake, 1 for abuse. onClick keeps it in step
     * with the radio buttons, and it stays 0 if no button is ever tapped.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_activity);

        // Bundle.getInt returns 0 for a missing key, so a caller that supplies only a whisp id
        // leaves cornerId at 0, which sendReport treats as "report the whisp".
        cornerId = getIntent().getExtras().getInt(CornerDetailActivity.CORNER_ID);
        whispId = getIntent().getExtras().getInt(CornerDetailActivity.WHISP_ID);

        getUI();
        setupUI();
    }

    private void getUI() {
        mistake = (AppCompatRadioButton) findViewById(R.id.mistake);
        abuse = (AppCompatRadioButton) findViewById(R.id.abuse);
        text = (EditText) findViewById(R.id.text);
        send = (ImageView) findViewById(R.id.send);
        progress = (RelativeLayout) findViewById(R.id.progress);
    }

    private void setupUI() {
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        mistake.setOnClickListener(this);
        abuse.setOnClickListener(this);
        send.setOnClickListener(this);
    }

    private void sendReport(){

        JsonObjectRequest request;

        // A non-zero cornerId wins, so if both ids were supplied only the corner is reported.
        if (cornerId!=0){
            request = RequestFactory.reportCorner(this, cornerId, type, text.getText().toString()
                    ,SharedPrefUtils.getInstance(this).loadToken());
        }else{
            request = RequestFactory.reportWhisp(this, whispId, type, text.getText().toString()
                    ,SharedPrefUtils.getInstance(this).loadToken());
        }

        MyRequestService.getRequestQueue().add(request);

        // Disabling send stops repeated taps from queueing duplicate reports while this one is in
        // flight; onErrorResponse re-enables it.
        send.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.mistake:
                type = 0;
                // Both buttons are set explicitly on each tap, so together they act as one
                // exclusive choice.
                mistake.setChecked(true);
                abuse.setChecked(false);
                break;
            case R.id.abuse:
                type = 1;
                mistake.setChecked(false);
                abuse.setChecked(true);
                break;
            case R.id.send:
                sendReport();
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError exception) {
        super.onErrorResponse(exception);

        progress.setVisibility(View.GONE);
        send.setEnabled(true);
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        super.onSuccessResponse(response, requestType);

        // The toast lasts 2750 ms and uses the application context, because finish() closes this
        // activity right after.
        SuperToast.create(getApplicationContext(), getString(R.string.report_posted), SuperToast.Duration.MEDIUM)
                .show();

        finish();
    }
}
