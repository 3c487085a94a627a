/*
 * Drives GameSdkApi's payment flow end to end under Robolectric, against the local server
 * TestSupport starts and the PlayBillingStandIn that PlayBilling.connect returns. Each test starts
 * the server and a fresh Activity. startPay logs a guest in, connects Play, calls pay and waits
 * until the order is placed and the buy intent sender has been launched. The test then hands
 * Play's purchase result back through payResultHandler with request code 4369. Rec records what
 * the SDK reports to the game, and pendingOrder reads getIncompleteOrders to tell whether an order
 * is still kept for later completion. Tests that break the server's replies restart it afterwards.
 */
package com.tortetix.gamesdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.tortetix.gamesdk.GameSdkApi;
import com.tortetix.gamesdk.SdkLogger;
import com.tortetix.gamesdk.common.bean.OrderInfo;
import com.tortetix.gamesdk.pay.callback.IPayListener;
import com.tortetix.gamesdk.pay.core.PayResult;
import com.tortetix.gamesdk.pay.core.SkuDetail;
import com.tortetix.gamesdk.widget.PayLoadingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.billing.PlayBillingStandIn;
import testsupport.PlayBilling;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    /**
     * Item names are appended to this prefix, so "coins35" becomes the full product id passed to
     * pay and Play.
     */
    private static final String SKU = "com.gomogame.bubbleshooter.";
    private Activity activity;
    /**
     * Set by startPay and used later in the same test to build and inspect purchases.
     */
    private PlayBillingStandIn play;
    private String openId;

    /** What the SDK told the game. */
    static class Rec implements IPayListener {
        volatile OrderInfo ordered, paid;
        volatile PayResult failure;

        public void onOrderSuccess(OrderInfo o) {
            ordered = o;
        }

        public void onPaySuccess(OrderInfo o) {
            paid = o;
        }

        /**
         * Only the result is kept; tests read its response code.
         */
        public void onPayFailure(OrderInfo o, PayResult r) {
            failure = r;
        }
    }

    @Before
    public void setUp() {
        TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** PayService keeps its loading dialog while the owner activity is not finishing. */
    @After
    public void tearDown() {
        activity.finish();
    }

    /** Logs in, connects Play, pays and waits until the buy intent reached the activity. */
    private Rec startPay(String item, boolean paying) {
        // Play must be connected before pay, or pay fails at once with 5000, as
        // payWithoutPlayBillingFails5000 shows.
        play = PlayBilling.connect();
        play.setPaying(paying);
        openId = GameSdkApi.guestLogin().getOpenId();
        Rec rec = new Rec();
        // 4369 is the request code the activity result must later carry for payResultHandler to
        // accept it.
        GameSdkApi.pay(activity, openId, SKU + item, 4369, "", rec);
        // Both conditions are needed: ordered alone means only the server preorder succeeded,
        // while the intent sender request shows the Play purchase was actually launched.
        TestSupport.waitUntil(() -> rec.ordered != null && shadowOf(activity).getLastIntentSenderRequest() != null);
        return rec;
    }

    /**
     * Matches on the full product id and returns null once the SDK no longer keeps an incomplete
     * order for it, which tests use to tell that an order was dropped or completed.
     */
    private static OrderInfo pendingOrder(String item) {
        for (OrderInfo o : GameSdkApi.getIncompleteOrders()) {
            if (o.getSku().equals(SKU + item)) {
                return o;
            }
        }
        return null;
    }

    /** Waits for the verify-fail dialog and gives up. */
    private static void giveUp(Rec rec) {
        // The dialog appears when verification fails; pressing its negative button gives up, and
        // the SDK then reports failure 5001.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitUntil(() -> rec.failure != null);
        assertEquals(5001, rec.failure.getResponse());
    }

    @Test
    public void payRunsPreorderPlayVerificationAndConsumption() throws Exception {
        Rec rec = startPay("coins35", true);
        // The preorder has given the order a non-empty customer order id, and the order stays
        // pending until verification and consumption finish.
        assertFalse(rec.ordered.getCustomerOrderId().isEmpty());
        assertEquals(4369, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertNotNull(pendingOrder("coins35"));
        // A result with any other request code, such as 17, is left alone and reported as not
        // handled.
        assertFalse(GameSdkApi.payResultHandler(17, Activity.RESULT_OK, null));
        assertTrue(GameSdkApi.payResultHandler(4369, Activity.RESULT_OK, play.purchaseResult()));
        TestSupport.waitUntil(() -> rec.paid != null);
        assertEquals(rec.ordered.getCustomerOrderId(), rec.paid.getCustomerOrderId());
        assertTrue(rec.paid.isPay());
        // Play no longer owning the item shows the purchase was consumed, and the pending order is
        // removed only after that.
        assertFalse(play.owns(SKU + "coins35"));
        assertNull(pendingOrder("coins35"));
        assertNull(rec.failure);
    }

    @Test
    public void payWithoutPlayBillingFails5000() {
        Rec rec = new Rec();
        // Play was never connected here, so the failure arrives synchronously, before any
        // preorder, and can be read without waiting.
        GameSdkApi.pay(activity, GameSdkApi.guestLogin().getOpenId(), SKU + "coins35", 4369, "", rec);
        assertEquals(5000, rec.failure.getResponse());
        assertNull(rec.ordered);
    }

    @Test
    public void payWithoutLoginFailsMinusOne() {
        Rec rec = new Rec();
        // An open id that no login produced is refused with -1 before anything else runs.
        GameSdkApi.pay(activity, "not-a-player", SKU + "coins35", 4369, "", rec);
        assertEquals(-1, rec.failure.getResponse());
    }

    @Test
    public void unpaidPurchaseIsCancelledAndOrderDropped() throws Exception {
        Rec rec = startPay("coins110", false);
        // A cancelled result is reported as response 1 and the order is dropped, so nothing is
        // left to complete later.
        GameSdkApi.payResultHandler(4369, Activity.RESULT_CANCELED, play.purchaseResult());
        assertEquals(1, rec.failure.getResponse());
        assertNull(pendingOrder("coins110"));
        assertFalse(play.owns(SKU + "coins110"));
    }

    @Test
    public void badSignatureIsRefusedBeforeVerificationAndRestoredNextTime() throws Exception {
        // Logging is on so the SDK's requests show up in TestSupport.logs("GameSdk"); finally
        // turns it off so other tests are unaffected.
        SdkLogger.setEnabled(true);
        try {
            Rec rec = startPay("coins190", true);
            Intent data = play.purchaseResult();
            // Editing the purchase JSON after Play produced it is refused with -1003: the payOrder
            // request is logged, but no payVerification request follows.
            data.putExtra("INAPP_PURCHASE_DATA", data.getStringExtra("INAPP_PURCHASE_DATA").replace("GPA.", "GPB."));
            GameSdkApi.payResultHandler(4369, Activity.RESULT_OK, data);
            assertEquals(-1003, rec.failure.getResponse());
            List<String> logs = TestSupport.logs("GameSdk");
            assertTrue(logs.stream().anyMatch(m -> m.contains("payOrder")));
            assertFalse(logs.stream().anyMatch(m -> m.contains("payVerification")));
            // The refused purchase is never consumed, so Play keeps it.
            assertTrue(play.owns(SKU + "coins190"));
            // Play still owns it: the next buy gets 7 and restores, verifies and consumes it.
            Rec again = new Rec();
            GameSdkApi.pay(activity, openId, SKU + "coins190", 4369, "", again);
            TestSupport.waitUntil(() -> again.paid != null);
            assertFalse(play.owns(SKU + "coins190"));
        } finally {
            SdkLogger.setEnabled(false);
        }
    }

    @Test
    public void skuDetailsCarryPlayPrices() {
        PlayBilling.connect();
        assertEquals("$1.99", GameSdkApi.getSkuDetail(SKU + "noads").getPrice());
        // The unknown id is dropped, leaving two details in request order: noadsx first, then
        // coins835.
        List<SkuDetail> details = GameSdkApi.getSkuDetails(new ArrayList<>(Arrays.asList(SKU + "noadsx", "unknown", SKU + "coins835")));
        assertEquals(2, details.size());
        assertEquals(SKU + "coins835", details.get(1).getSku());
        assertEquals("$2.99 $19.99", details.get(0).getPrice() + " " + details.get(1).getPrice());
    }

    @Test
    public void orderGivenUpAtVerificationIsCompletedLater() throws Exception {
        Rec rec = startPay("coins400", true);
        // Both hosts are pointed at port 1 on the local machine, so the verification request
        // cannot connect and the verify-fail dialog appears.
        System.setProperty("gamesdk.hosts", "api.example=127.0.0.1:1,pay.example=127.0.0.1:1");
        GameSdkApi.payResultHandler(4369, Activity.RESULT_OK, play.purchaseResult());
        giveUp(rec);
        // The server is started again so that the later completeOrder reaches it.
        TestSupport.startServer();
        // After giving up, the order is still pending with the same customer order id, and
        // completeOrder with it verifies and consumes the purchase.
        OrderInfo order = pendingOrder("coins400");
        assertEquals(rec.ordered.getCustomerOrderId(), order.getCustomerOrderId());
        Rec done = new Rec();
        GameSdkApi.completeOrder(activity, order, done);
        TestSupport.waitUntil(() -> done.paid != null);
        assertFalse(play.owns(SKU + "coins400"));
        assertNull(pendingOrder("coins400"));
    }

    @Test
    public void verificationRefusedByServerKeepsPurchaseUnconsumed() throws Exception {
        startPay("coins835", true);
        play.purchaseResult(); // bought at Play; the result never reached the game
        Rec rec = new Rec();
        // The server does not know this customer order id, so it refuses verification; after
        // giving up, the purchase must stay unconsumed at Play.
        GameSdkApi.completeOrder(activity, new OrderInfo(openId, SKU + "coins835", "", "no-such-order", false), rec);
        giveUp(rec);
        assertNull(rec.paid);
        assertTrue(play.owns(SKU + "coins835"));
    }

    @Test
    public void repliesWithoutAnErrorResultFailTheOrder() throws Exception {
        Rec rec = startPay("coins35", true);
        // While this server answers with empty JSON, both verification and a new preorder fail:
        // verification brings up the give-up dialog, and the preorder fails with 5003.
        HttpServer empty = TestSupport.answerEmptyJson(new ArrayList<>());
        try {
            GameSdkApi.payResultHandler(4369, Activity.RESULT_OK, play.purchaseResult());
            giveUp(rec);
            Rec preorder = new Rec();
            GameSdkApi.pay(activity, openId, SKU + "coins110", 4369, "", preorder);
            TestSupport.waitUntil(() -> preorder.failure != null);
            assertEquals(5003, preorder.failure.getResponse());
        } finally {
            // finally stops the empty-reply server and starts the normal one, so later tests are
            // unaffected even if an assertion fails.
            empty.stop(0);
            TestSupport.startServer();
        }
    }

    @Test
    public void failedConsumptionClosesTheLoadingDialog() throws Exception {
        Rec rec = startPay("coins35", true);
        Intent data = play.purchaseResult();
        // Consumed elsewhere before the SDK gets to it: Play refuses the SDK's consumption.
        play.consumePurchase(3, activity.getPackageName(), new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken"));
        GameSdkApi.payResultHandler(4369, Activity.RESULT_OK, data);
        TestSupport.waitUntil(() -> rec.failure != null);
        // The refused consumption is reported as -4, and the loading dialog must be closed rather
        // than left showing.
        assertEquals(-4, rec.failure.getResponse());
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayLoadingDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void orderInfoJsonRoundTrip() {
        // The quote in the open id and the JSON in the extra data must survive serialisation
        // unchanged.
        OrderInfo o = OrderInfo.jsonToItem(OrderInfo.itemToJson(new OrderInfo("p\"1", "sku", "{\"a\":1}", "ord-9", true)));
        assertEquals("p\"1 sku {\"a\":1} ord-9 true", o.getOpenId() + " " + o.getSku() + " " + o.getExtraData()
                + " " + o.getCustomerOrderId() + " " + o.isPay());
        // A null open id comes back null and an empty order id comes back empty; input that is not
        // JSON yields null instead of throwing.
        o = OrderInfo.jsonToItem(OrderInfo.itemToJson(new OrderInfo(null, "sku", null, "", false)));
        assertNull(o.getOpenId());
        assertEquals("", o.getCustomerOrderId());
        assertFalse(o.isPay());
        assertNull(OrderInfo.jsonToItem("not json"));
    }
}
