/*
 * Tests unlocking and sponsoring a corner from its detail screen. After the screen opens,
 * WatchedStore takes the place of the activity's billing processor, recording every purchase and
 * consume request while passing each one on to the real library. The store's answer is then
 * simulated by calling onProductPurchased with TransactionDetails built here. Each flow is checked
 * end to end: what was bought, what was consumed, what the server and SharedPrefUtils hold
 * afterwards, and what the screen shows. The detail and sponsorIntent fields carry state from
 * openSponsor to the test that later returns a result to the detail screen.
 */
package cz.peldedex.contracts.android.whisperscorners;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import cz.peldedex.contracts.android.whisperscorners.activity.BaseActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.CornerDetailActivity;
import cz.peldedex.contracts.android.whisperscorners.activity.SponsorActivity;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 14 and 15: unlocking and sponsoring corners. The app store is not here, so the billing
 * library answers unpaid; a completed purchase is handed to the screen by the test alone.
 */
public class PurchaseTest extends HostTest {

    /**
     * The real billing processor, noting what the screen asks of it.
     */
    static class WatchedStore extends BillingProcessor {
        /**
         * Product ids, in the order in which a purchase was requested.
         */
        final List<String> purchases = new ArrayList<>();
        /**
         * Product ids, in the order in which consumption was requested. After a failed server call
         * this list must stay empty.
         */
        final List<String> consumed = new ArrayList<>();

        WatchedStore(BaseActivity activity) {
            // The activity serves both as the context and as the billing handler, so the library
            // reports its results back to the same screen.
            super(activity, activity.getString(R.string.license_key), activity);
        }

        @Override
        public boolean purchase(Activity activity, String productId) {
            purchases.add(productId);
            return super.purchase(activity, productId);
        }

        @Override
        public boolean consumePurchase(String productId) {
            consumed.add(productId);
            return super.consumePurchase(productId);
        }
    }

    private static WatchedStore watch(BaseActivity activity) {
        WatchedStore store = new WatchedStore(activity);
        // Swapped in after setup, so the screen's next purchase and consume calls go through this
        // recorder.
        activity.billingProcessor = store;
        return store;
    }

    /**
     * What the store hands back for a completed purchase; made here, among the tests, only.
     */
    private static TransactionDetails completed(String productId, String purchaseToken) throws Exception {
        // A purchaseState of 0 marks the purchase as completed. The order id is derived from the
        // token: "paid-1" gives "order-paid-1".
        JSONObject data = new JSONObject().put("productId", productId).put("orderId", "order-" + purchaseToken)
                .put("purchaseToken", purchaseToken).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0);
        return new TransactionDetails(new PurchaseInfo(data.toString(), "signature"));
    }

    @Test
    public void incubatingCornerIsNeitherUnlockedNorSponsored() throws Exception {
        // Corner 4 is incubating in the seed. Both buttons therefore only show a toast, start no
        // purchase and open no screen.
        CornerDetailActivity detail = openDetail(4);
        WatchedStore store = watch(detail);

        detail.findViewById(R.id.unlock).performClick();
        detail.findViewById(R.id.sponsor).performClick();

        assertTrue(toasts().contains(app.getString(R.string.corner_is_incubating_unlock)));
        assertTrue(toasts().contains(app.getString(R.string.corner_is_incubating_sponsor)));
        assertTrue(store.purchases.isEmpty());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void unlockIsBoughtSentConsumedAndShownAndATakenTokenIsConsumed() throws Exception {
        CornerDetailActivity detail = openDetail(2);
        WatchedStore store = watch(detail);

        detail.findViewById(R.id.unlock).performClick();
        assertEquals("[unlock_corner]", store.purchases.toString());
        // Requesting the purchase does not unlock the corner by itself, because the store's answer
        // has not arrived yet.
        assertFalse(app.getCornerById(2).isUnlocked());

        // Simulates the store's completed purchase. The screen sends it to the server, then
        // consumes the product and shows the unlocked icon.
        detail.onProductPurchased("unlock_corner", completed("unlock_corner", "paid-1"));
        awaitToast(R.string.corner_unlocked);
        assertEquals("[unlock_corner]", store.consumed.toString());
        assertTrue(app.getCornerById(2).isUnlocked());
        assertEquals(R.drawable.ic_unlocked, drawable(detail.findViewById(R.id.unlock)));
        // Confirms, through the server's own read of corner 2 with the saved token, that the
        // unlock was stored.
        assertTrue(backend.call("GET", "/api/v1/corners/2/",
                new JSONObject().put("token", SharedPrefUtils.getInstance(app).loadToken())).getBoolean("unlocked"));

        // The same purchase token is delivered a second time, after the server has already taken
        // it. The product is still consumed, so consumed reaches two entries, and the progress
        // indicator is hidden.
        detail.onProductPurchased("unlock_corner", completed("unlock_corner", "paid-1"));
        await(() -> store.consumed.size() == 2);
        assertEquals(View.GONE, detail.findViewById(R.id.progress).getVisibility());
    }

    /**
     * Set by openSponsor, so a test can later deliver the sponsor screen's result to this same
     * detail screen.
     */
    private CornerDetailActivity detail;
    private Intent sponsorIntent;

    private SponsorActivity openSponsor() throws Exception {
        detail = openDetail(2);
        detail.findViewById(R.id.sponsor).performClick();
        // The intent from the sponsor click is kept both to build the sponsor screen and to match
        // the result later.
        sponsorIntent = shadowOf(detail).getNextStartedActivity();
        return Robolectric.buildActivity(SponsorActivity.class, sponsorIntent).setup().get();
    }

    @Test
    public void sponsorTextAndLinkAreCheckedBoughtSentAndShown() throws Exception {
        SponsorActivity sponsor = openSponsor();
        WatchedStore store = watch(sponsor);
        Menu menu = ReflectionHelpers.getField(sponsor, "optionsMenu");

        // The text's length decides whether Done is enabled: "Bobs" (4 characters) and "Bobs Bikes
        // and Boats!" (21) leave it disabled, while "Bobs Bikes" (10) enables it.
        AccountTest.type(sponsor, R.id.sponsor_link, "bobs.example");
        AccountTest.type(sponsor, R.id.sponsor_text, "Bobs");
        assertFalse(menu.findItem(R.id.done).isEnabled());
        AccountTest.type(sponsor, R.id.sponsor_text, "Bobs Bikes and Boats!");
        assertFalse(menu.findItem(R.id.done).isEnabled());
        AccountTest.type(sponsor, R.id.sponsor_text, "Bobs Bikes");
        assertTrue(menu.findItem(R.id.done).isEnabled());

        AccountTest.type(sponsor, R.id.sponsor_link, "not a link");
        // The link is checked only when Done is chosen. An invalid link sets the field's error and
        // buys nothing.
        sponsor.onOptionsItemSelected(menu.findItem(R.id.done));
        assertEquals(app.getString(R.string.link_is_not_valid), ((EditText) sponsor.findViewById(R.id.sponsor_link)).getError());
        assertTrue(store.purchases.isEmpty());

        AccountTest.type(sponsor, R.id.sponsor_link, "http://bobs.example");
        sponsor.onOptionsItemSelected(menu.findItem(R.id.done));
        assertEquals("[sponsor_corner]", store.purchases.toString());

        // Once the server accepts the sponsorship, the screen consumes the product, saves the text
        // and link in SharedPrefUtils and finishes with RESULT_OK.
        sponsor.onProductPurchased("sponsor_corner", completed("sponsor_corner", "paid-2"));
        await(sponsor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sponsor).getResultCode());
        assertEquals("[sponsor_corner]", store.consumed.toString());
        assertEquals("Bobs Bikes", SharedPrefUtils.getInstance(app).loadSponsorText());
        assertEquals("http://bobs.example", SharedPrefUtils.getInstance(app).loadSponsorLink());

        // Hands RESULT_OK back to the detail screen, which reloads, shows the sponsor's text and
        // link, and hides its sponsor button.
        shadowOf(detail).receiveResult(sponsorIntent, Activity.RESULT_OK, null);
        awaitLoaded(detail);
        assertEquals("Bobs Bikes", text(detail.findViewById(R.id.sponsor_text)));
        assertEquals("http://bobs.example", text(detail.findViewById(R.id.sponsor_link)));
        assertEquals(View.GONE, detail.findViewById(R.id.sponsor).getVisibility());
    }

    @Test
    public void sponsorFormSurvivesARecreation() {
        ActivityController<SponsorActivity> controller = Robolectric.buildActivity(SponsorActivity.class,
                new Intent().putExtra(CornerDetailActivity.CORNER_ID, 2)).setup();
        AccountTest.type(controller.get(), R.id.sponsor_text, "Bobs Bikes");
        AccountTest.type(controller.get(), R.id.sponsor_link, "http://bobs.example");
        SponsorActivity sponsor = controller.recreate().get();
        // Editing the text after recreation enables Done, which shows that the restored form, link
        // included, survived.
        AccountTest.type(sponsor, R.id.sponsor_text, "Bobs Boats");
        Menu menu = ReflectionHelpers.getField(sponsor, "optionsMenu");
        assertTrue(menu.findItem(R.id.done).isEnabled());
    }

    @Test
    public void sponsoringWithTheServerUnreachableConsumesNothing() throws Exception {
        SponsorActivity sponsor = openSponsor();
        WatchedStore store = watch(sponsor);
        AccountTest.type(sponsor, R.id.sponsor_text, "Bobs Bikes");
        AccountTest.type(sponsor, R.id.sponsor_link, "http://bobs.example");
        // Stopping the backend makes the server call fail. The finally block restarts it with the
        // seed so that later tests find it running.
        Backend.stop();
        try {
            sponsor.onProductPurchased("sponsor_corner", completed("sponsor_corner", "paid-3"));
            awaitToast(R.string.exception_network_timeout);
            assertEquals(View.GONE, sponsor.findViewById(R.id.progress).getVisibility());
            // Nothing is consumed when the server has not recorded the purchase, and the screen
            // stays open.
            assertTrue(store.consumed.isEmpty());
            assertFalse(sponsor.isFinishing());
        } finally {
            Backend.start(Backend.SEED);
        }
    }
}
