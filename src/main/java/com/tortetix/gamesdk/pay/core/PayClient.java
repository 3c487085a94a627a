/*
 * Wraps Play's IInAppBillingService binder. startSetup binds the service and stores the proxy in
 * service; launchPurchaseFlow, queryInventory, querySkuDetails and consume then reach it through
 * connected(). A purchase runs in two halves: launchPurchaseFlow records requestCode and
 * pendingPurchase on the main thread, and handleActivityResult consumes them. Blocking queries run
 * on TaskExecutor and post their results back through mainHandler. Every outcome is a PayResult
 * holding either Play's RESPONSE_CODE or one of its own negative codes, and PayException carries
 * such a result out of the blocking methods.
 */
package com.tortetix.gamesdk.pay.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.valrelor.raccoonrescue.TaskExecutor;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's client of Google Play's in-app billing service (API version 3), bound as a service.
 * Purchases come back through the buying activity's onActivityResult, which hands them to
 * handleActivityResult. Every purchase's data must carry a valid SHA1withRSA signature of the
 * app's key; unsigned or badly signed purchases are never reported as owned or bought.
 * Codes of its own: -1001 remote error, -1002 bad response, -1003 signature does not verify,
 * -1004 the buy intent could not be sent, -1009 not connected; 1 is a cancelled purchase.
 */
public class PayClient {
    private static final String TAG = "PayClient";
    /**
     * Sent as the API version on every binder call.
     */
    private static final int API_VERSION = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * The application context, so the client can outlive the activity that created it.
     */
    private final Context context;
    private final String publicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debug;
    /**
     * Written by the connection callbacks on the main thread and read from worker threads, hence
     * volatile; null means not connected.
     */
    private volatile IInAppBillingService service;
    /**
     * Set by launchPurchaseFlow when a buy intent starts and cleared by handleActivityResult,
     * which accepts only a matching request code. One purchase is pending at a time, and a new
     * launch replaces the old one.
     */
    private int requestCode;
    private PurchaseCallback pendingPurchase;

    public PayClient(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    private void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Binds Play's billing service and checks that it sells in-app items. The listener runs on
     * the main thread; with no billing service on the device it gets 3 at once.
     */
    public void startSetup(final SetupListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // Queried first: an empty list means no billing app answers this intent, so binding is not
        // even tried.
        List<?> services = context.getPackageManager().queryIntentServices(intent, 0);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface turns the binder into a proxy; from here on connected() succeeds.
                service = IInAppBillingService.Stub.asInterface(binder);
                PayResult result;
                try {
                    // Code 0 means in-app items are supported; any other Play code is passed to
                    // the listener unchanged.
                    int code = service.isBillingSupported(API_VERSION, context.getPackageName(), "inapp");
                    result = new PayResult(code, code == 0 ? "Setup successful" : "In-app billing not supported");
                } catch (Exception e) {
                    // A failing remote call still finishes setup with -1001, so the listener is
                    // always answered once the service connects.
                    result = new PayResult(-1001, "Remote exception during setup");
                }
                log(result.toString());
                listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then fail in connected() with -1009 until the service connects
                // again.
                service = null;
            }
        };
        // || stops at the first true, so bindService runs only when a service was found. A false
        // from bindService also reports 3.
        if (services == null || services.isEmpty() || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            log("billing service unavailable");
            listener.onSetupFinished(new PayResult(3, "Billing service unavailable on device"));
        }
    }

    public boolean isDisconnected() {
        return service == null;
    }

    private IInAppBillingService connected() throws PayException {
        // Read once into a local, so a disconnect between the check and the use cannot hand back
        // null.
        IInAppBillingService s = service;
        if (s == null) {
            throw new PayException(-1009, "Billing service is not connected");
        }
        return s;
    }

    /**
     * Asks Play for a buy intent and starts it for result on the main thread; the callback gets
     * the outcome from handleActivityResult, or at once when no buy intent could be started.
     */
    public void launchPurchaseFlow(final Activity activity, final String sku, final String itemType,
                                   final int requestCode, final PurchaseCallback callback, final String extraData) {
        // Posted to the main thread, where the intent is started and where handleActivityResult
        // also reads the pending fields.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PayResult failure;
                try {
                    Bundle buy = connected().getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
                    // 0 means Play returned a BUY_INTENT; any other code goes straight to the
                    // callback.
                    int code = responseOf(buy);
                    if (code == 0) {
                        PendingIntent intent = buy.getParcelable("BUY_INTENT");
                        // Recorded before the intent starts, so the result can be matched when
                        // onActivityResult arrives.
                        PayClient.this.requestCode = requestCode;
                        pendingPurchase = callback;
                        log("launching buy intent for " + sku);
                        activity.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                        return;
                    }
                    failure = new PayResult(code, "Unable to buy item");
                } catch (PayException e) {
                    // PayException comes only from connected(), before the pending fields are set,
                    // so nothing needs clearing here.
                    failure = e.getResult();
                } catch (Exception e) {
                    // The failure may come after pendingPurchase was set. Clearing it stops a late
                    // activity result from calling back a second time.
                    pendingPurchase = null;
                    failure = new PayResult(-1004, "Failed to send buy intent");
                }
                log(failure.toString());
                callback.onPurchaseFinished(failure, null);
            }
        });
    }

    /**
     * Finishes the pending purchase with Play's answer; false when the request code is not the
     * purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        PurchaseCallback callback = pendingPurchase;
        // A foreign request code, or no pending purchase, returns false without a callback,
        // leaving the result to the caller.
        if (requestCode != this.requestCode || callback == null) {
            return false;
        }
        // Cleared first, so each purchase's callback runs at most once.
        pendingPurchase = null;
        int code = responseOf(data == null ? null : data.getExtras());
        // A non-OK result without a positive Play code counts as a cancel. RESULT_CANCELED with no
        // data, for example, gives -1002 from responseOf and then 1.
        if (resultCode != Activity.RESULT_OK && code <= 0) {
            code = 1;
        }
        PayResult result = new PayResult(code, code == 1 ? "User canceled" : "Purchase failed");
        Purchase purchase = null;
        if (code == 0) {
            // Code 0 implies data was non-null, since responseOf(null) gives -1002.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                // Only a purchase whose signature verifies is built and reported; otherwise the
                // result is -1003 and purchase stays null.
                if (verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                    purchase = new Purchase(purchaseData);
                    result = new PayResult(0, "Success");
                } else {
                    result = new PayResult(-1003, "Signature verification failed");
                }
            } catch (Exception e) {
                result = new PayResult(-1002, "Failed to parse purchase data");
            }
        }
        log("purchase finished: " + result);
        callback.onPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * The in-app items owned (only those whose signature verifies) and, when asked, the details
     * of those and the given SKUs. Blocking: call it off the main thread.
     */
    public PurchaseInventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws PayException {
        PurchaseInventory inventory = new PurchaseInventory();
        ArrayList<String> skus = new ArrayList<>();
        // A null continuation asks for the first page, and Play's INAPP_CONTINUATION_TOKEN then
        // pages on until it is empty.
        String continuation = null;
        try {
            do {
                Bundle owned = connected().getPurchases(API_VERSION, context.getPackageName(), "inapp", continuation);
                int code = responseOf(owned);
                if (code != 0) {
                    throw new PayException(code, "Failed to query purchases");
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are read in parallel by index.
                for (int i = 0; data != null && i < data.size(); i++) {
                    // Unverified entries are skipped, so their SKU is not queried for details
                    // either.
                    if (verify(data.get(i), signatures.get(i))) {
                        Purchase purchase = new Purchase(data.get(i));
                        inventory.add(purchase);
                        skus.add(purchase.getSku());
                    } else {
                        log("purchase with bad signature skipped");
                    }
                }
                // An absent or empty token ends the loop after this page.
                continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuation));
            if (querySkuDetails) {
                // moreSkus only widens the details query; those SKUs are not added as owned
                // purchases.
                if (moreSkus != null) {
                    skus.addAll(moreSkus);
                }
                for (SkuDetail detail : querySkuDetails(skus)) {
                    inventory.add(detail);
                    // Owned purchases take Play's title as their name; details for extra SKUs have
                    // no matching purchase.
                    Purchase purchase = inventory.getPurchase(detail.getSku());
                    if (purchase != null) {
                        purchase.setName(detail.getTitle());
                    }
                }
            }
        } catch (PayException e) {
            // A PayException is rethrown with its own code; any other exception, from a remote
            // call or from building a Purchase or SkuDetail, becomes -1001.
            throw e;
        } catch (Exception e) {
            throw new PayException(-1001, "Failed to query inventory: " + e);
        }
        return inventory;
    }

    /**
     * queryInventory on a worker thread; the callback runs on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final InventoryCallback callback) {
        TaskExecutor.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                PurchaseInventory inventory = null;
                // Starts as success; a PayException swaps in its result and leaves inventory null.
                PayResult result = new PayResult(0, "Inventory refresh successful");
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                } catch (PayException e) {
                    result = e.getResult();
                }
                // Copied into finals so the posted Runnable can capture them.
                final PurchaseInventory found = inventory;
                final PayResult answer = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onQueryInventoryFinished(answer, found);
                    }
                });
            }
        });
    }

    /**
     * Details of the given SKUs that Play sells, asked 20 at a time.
     */
    public List<SkuDetail> querySkuDetails(ArrayList<String> skus) throws PayException {
        List<SkuDetail> details = new ArrayList<>();
        try {
            // Sent in batches of 20: 45 SKUs go as items 0 to 19, 20 to 39 and 40 to 44. An empty
            // list makes no call and returns no details.
            for (int i = 0; i < skus.size(); i += 20) {
                Bundle query = new Bundle();
                // The subList view is copied into a new ArrayList, which is the type
                // putStringArrayList takes.
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus.subList(i, Math.min(i + 20, skus.size()))));
                Bundle answer = connected().getSkuDetails(API_VERSION, context.getPackageName(), "inapp", query);
                int code = responseOf(answer);
                ArrayList<String> list = code == 0 ? answer.getStringArrayList("DETAILS_LIST") : null;
                if (list == null) {
                    // A Play error keeps its own code; success without DETAILS_LIST becomes -1002.
                    throw new PayException(code != 0 ? code : -1002, "Failed to query SKU details");
                }
                for (String json : list) {
                    details.add(new SkuDetail(json));
                }
            }
        } catch (PayException e) {
            throw e;
        } catch (Exception e) {
            throw new PayException(-1001, "Failed to query SKU details: " + e);
        }
        return details;
    }

    /**
     * Consumes an owned item on a worker thread, so it can be bought again; the callback runs on
     * the main thread.
     */
    public void consume(final Purchase purchase, final ConsumeCallback callback) {
        TaskExecutor.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                PayResult result;
                try {
                    // An empty purchase token skips the service call and reports -1002.
                    int code = TextUtils.isEmpty(purchase.getToken()) ? -1002
                            : connected().consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    result = new PayResult(code, (code == 0 ? "Consumed " : "Error consuming ") + purchase.getSku());
                } catch (PayException e) {
                    result = e.getResult();
                } catch (Exception e) {
                    result = new PayResult(-1001, "Remote exception while consuming");
                }
                log(result.toString());
                final PayResult answer = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConsumeFinished(purchase, answer);
                    }
                });
            }
        });
    }

    /**
     * Whether the signature (base64) is a SHA1withRSA signature of the data by the public key.
     */
    private boolean verify(String data, String signature) {
        // A missing data string, signature or key gives a failed check instead of an exception.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(publicKey)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key text is base64 of an X.509 SubjectPublicKeyInfo and is decoded again on
            // every call.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            // The signature covers the UTF-8 bytes of the data string exactly as received.
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, such as a malformed key or signature, counts as unverified.
            return false;
        }
    }

    /**
     * Play leaves RESPONSE_CODE out for success and sends it as an int or a long otherwise; no
     * bundle at all is a bad response.
     */
    private static int responseOf(Bundle bundle) {
        if (bundle == null) {
            return -1002;
        }
        Object code = bundle.get(RESPONSE_CODE);
        // With no RESPONSE_CODE the result is 0, a Long 7 gives 7, and a String value gives -1002.
        return code == null ? 0 : code instanceof Number ? ((Number) code).intValue() : -1002;
    }

    public interface SetupListener {
        /**
         * Called on the main thread, either from the connection callback or at once when binding
         * is not possible.
         */
        void onSetupFinished(PayResult result);
    }

    public interface PurchaseCallback {
        /**
         * purchase is non-null only when the result code is 0.
         */
        void onPurchaseFinished(PayResult result, Purchase purchase);
    }

    public interface InventoryCallback {
        void onQueryInventoryFinished(PayResult result, PurchaseInventory inventory);
    }

    public interface ConsumeCallback {
        void onConsumeFinished(Purchase purchase, PayResult result);
    }
}
