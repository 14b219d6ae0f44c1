/*
 * Collects a like or dislike choice and a text message and posts them to the server. The like flag
 * starts true and is toggled by the two image buttons, which also swap their icons. The Done menu
 * item stays disabled until the text has at least 5 characters. Done builds a feedback request
 * with the stored token, queues it and shows a progress overlay. The reply arrives through the
 * overridden callbacks: a FEEDBACK success shows a toast, sets RESULT_OK and closes, while an
 * error only hides the overlay so the user can send again.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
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

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Sent unchanged if neither button is tapped, so the feedback counts as a like by default.
     */
    private boolean like = true;

    private ImageView likeButton;
    private ImageView dislikeButton;
    private EditText feedbackText;

    /**
     * Captured in onCreateOptionsMenu. The text watcher reads it on every edit, so the menu must
     * already be created by the time the user types.
     */
    private Menu optionsMenu;
    private RelativeLayout progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);

        getUI();
        setupUI();
    }

    private void getUI() {
        likeButton = (ImageView) findViewById(R.id.like);
        dislikeButton = (ImageView) findViewById(R.id.dislike);
        feedbackText = (EditText) findViewById(R.id.feedback);

        progress = (RelativeLayout) findViewById(R.id.progress);
    }

    private void setupUI() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.send_feedback);
        }

        likeButton.setOnClickListener(this);
        dislikeButton.setOnClickListener(this);

        feedbackText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checked again on every change. "abcd" (4 chars) leaves Done disabled, "abcde"
                // (5) enables it, and deleting back to 4 disables it again. Text restored after a
                // recreation arrives before the menu exists, which then follows the text itself.
                if (optionsMenu == null) return;
                if (s.length() >= 5) {
                    optionsMenu.findItem(R.id.done).setEnabled(true);
                } else {
                    optionsMenu.findItem(R.id.done).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.like:
                like = true;
                // Both icons are reset on each tap, so exactly one of the pair shows its active
                // variant.
                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_icon_active));
                dislikeButton.setImageDrawable(getResources().getDrawable(R.drawable.dislike_icon));
                break;

            case R.id.dislike:
                like = false;
                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_icon));
                dislikeButton.setImageDrawable(getResources().getDrawable(R.drawable.dislike_icon_active));
                break;
        }
    }

    private void sendFeedback() {
        // The token is read from shared preferences at send time, and the text is sent exactly as
        // typed.
        JsonObjectRequest feedback = RequestFactory.sendFeedback(this, like, feedbackText.getText().toString(), SharedPrefUtils.getInstance(getApplicationContext()).loadToken());
        MyRequestService.getRequestQueue().add(feedback);
        // The overlay is hidden again only in onErrorResponse; on success the screen finishes
        // instead.
        progress.setVisibility(View.VISIBLE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.done, menu);
        // Starts disabled while the text field is empty, and enabled for restored text of 5 or more.
        menu.findItem(R.id.done).setEnabled(feedbackText.length() >= 5);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                FeedbackActivity.this.finish();
                break;
            case R.id.done:
                sendFeedback();
                break;
        }
        // Returns true for every item, so ids not listed are consumed as well.
        return true;
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        super.onSuccessResponse(response, requestType);

        switch (requestType) {
            case FEEDBACK:
                // The application context is used so the toast stays visible after finish() closes
                // this activity.
                SuperToast.create(getApplicationContext(), getString(R.string.feedback_posted), SuperToast.Duration.SHORT).show();
                // Lets a caller that started this screen for a result know the feedback went
                // through.
                FeedbackActivity.this.setResult(Activity.RESULT_OK);
                FeedbackActivity.this.finish();
                break;
        }

    }

    @Override
    public void onErrorResponse(VolleyError exception) {
        super.onErrorResponse(exception);
        // The base class handles the error first; this screen only removes the overlay so the form
        // is usable again.
        progress.setVisibility(View.GONE);
    }

}
