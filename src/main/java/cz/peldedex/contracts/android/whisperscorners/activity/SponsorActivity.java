/*
 * Lets the user sponsor a corner by paying for the in-app product "sponsor_corner" and attaching a
 * short text and a link. The done item is enabled only while the text has 5 to 20 characters and
 * the link has at least 5. Tapping it checks that the link is a web URL and starts the purchase.
 * The billing result comes back through onActivityResult to the billing processor, and
 * onProductPurchased then sends the purchase token, text and link to the server. On success the
 * purchase is consumed, the cached corner and saved defaults are updated, and the screen finishes
 * with RESULT_OK; backing out gives RESULT_CANCELED.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.WhispersApplication;
import cz.peldedex.contracts.android.whisperscorners.factory.RequestFactory;
import cz.peldedex.contracts.android.whisperscorners.model.RequestType;
import cz.peldedex.contracts.android.whisperscorners.service.MyRequestService;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SponsorActivity extends BaseActivity{

    private int cornerId;
    /**
     * Kept so the text watcher can toggle the done item; it is assigned only in
     * onCreateOptionsMenu.
     */
    private Menu optionsMenu;

    private EditText sponsorText;
    private EditText sponsorLink;
    private WhispersApplication app;

    private RelativeLayout progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sponsor_activity);

        app = (WhispersApplication) getApplication();

        cornerId = getIntent().getExtras().getInt(CornerDetailActivity.CORNER_ID);

        getUI();
        setupUI();
    }

    private void getUI(){
        sponsorText = (EditText) findViewById(R.id.sponsor_text);
        sponsorLink = (EditText) findViewById(R.id.sponsor_link);
        progress = (RelativeLayout) findViewById(R.id.progress);
    }

    private void setupUI(){
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.sponsor_corner));
        }

        // Pre-fills the text and link from the last successful sponsorship, which
        // onSuccessResponse saves.
        sponsorText.setText(SharedPrefUtils.getInstance(this).loadSponsorText());
        sponsorLink.setText(SharedPrefUtils.getInstance(this).loadSponsorLink());

        // Both fields share one watcher because it checks both lengths whichever field changed.
        sponsorText.addTextChangedListener(textWatcher);
        sponsorLink.addTextChangedListener(textWatcher);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.done, menu);
        // Done starts disabled, and only the text watcher enables it.
        optionsMenu.findItem(R.id.done).setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.done:
                String link = sponsorLink.getText().toString();
                // On a mismatch the error message stays on the link field and no purchase starts.
                if (Patterns.WEB_URL.matcher(link).matches()){
                    sponsorLink.setText(link);

                    progress.setVisibility(View.VISIBLE);
                    // Starts the purchase flow, but the server call waits for onProductPurchased,
                    // so the progress overlay stays up across the billing screen.
                    billingProcessor.purchase(this, "sponsor_corner");
                    sponsorLink.setError(null);
                }else{
                    sponsorLink.setError(getString(R.string.link_is_not_valid));
                }
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text restored after a recreation arrives before the menu exists.
            if (optionsMenu == null) return;
            int textLength = sponsorText.getText().length();
            int linkLength = sponsorLink.getText().length();

            // Example: text "Hello" (5 characters) with link "a.com" (5) enables done, while a
            // 21-character text disables it whatever the link.
            if (textLength >=5 && textLength <=20 && linkLength >=5){
                optionsMenu.findItem(R.id.done).setEnabled(true);
            }else{
                optionsMenu.findItem(R.id.done).setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        super.onSuccessResponse(response, requestType);
        switch (requestType){
            case SPONSOR_CORNER:
                SuperToast.create(getApplicationContext(), getString(R.string.corner_sponsoring_succesful), SuperToast.Duration.MEDIUM,
                        Style.getStyle(Style.GREEN)).show();

                // Consuming the product lets the same item be bought again for the next
                // sponsorship.
                billingProcessor.consumePurchase("sponsor_corner");

                // The corner may not be cached in the application; in that case only the server
                // copy changes.
                if (app.getCornerById(cornerId)!=null) {
                    app.getCornerById(cornerId).setSponsorLink(sponsorLink.getText().toString());
                    app.getCornerById(cornerId).setSponsorText(sponsorText.getText().toString());
                }

                progress.setVisibility(View.GONE);
                SharedPrefUtils.getInstance(this).saveSponsorText(sponsorText.getText().toString());
                SharedPrefUtils.getInstance(this).saveSponsorLink(sponsorLink.getText().toString());

                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError exception) {
        super.onErrorResponse(exception);

        String error = null;
        JSONObject jsonError = responseError(exception, this);
        try {
            // Reads the server's message from error.purchase_token[0]. If there is no body or any
            // level is missing, error stays null and nothing is consumed.
            error = jsonError == null ? null : jsonError
                    .getJSONObject("error")
                    .getJSONArray("purchase_token")
                    .get(0)
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This message means the server already holds this purchase token, so the purchase is
        // consumed locally to free the product for a new buy.
        if (error!=null && error.equals("has already been taken")){
            billingProcessor.consumePurchase("sponsor_corner");
        }

        progress.setVisibility(View.GONE);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        super.onBillingError(errorCode, error);

        progress.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The billing processor gets the result first; handleActivityResult returns false when the
        // result is not a billing one.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        super.onProductPurchased(productId, details);
        switch (details.productId) {
            case "sponsor_corner":
                // Without a purchase token there is nothing to send, so no request is made.
                if (details.purchaseToken != null) {

                    String token = SharedPrefUtils.getInstance(this).loadToken();
                    JsonObjectRequest sponsorCorner = RequestFactory.sponsorCorner(this,
                            cornerId, token, details.purchaseToken, sponsorText.getText().toString(),
                            sponsorLink.getText().toString());
                    MyRequestService.getRequestQueue().add(sponsorCorner);
                    progress.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

}
