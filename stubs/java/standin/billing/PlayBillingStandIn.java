// Stand-in for Google Play's in-app billing service: sells the SKUs of stubs/play-billing.json
// and keeps the items owned. It answers unpaid: the buy intent it hands out ends cancelled unless
// a test's own setPaying(true) call lets it complete the purchase, signed with the data file's
// private key. Tests register it as the installed Play service (testsupport.PlayBilling).
package standin.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    /** sku to {purchase data, signature, token} */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private final PrivateKey key;
    private boolean paying;
    /** {packageName, sku, developerPayload} of the buy intent handed out last */
    private String[] pending;
    private int orders;

    public PlayBillingStandIn(Context context) {
        this.context = context;
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/play-billing.json")), "UTF-8"));
            JSONArray skus = data.getJSONArray("skus");
            for (int i = 0; i < skus.length(); i++) {
                catalog.put(skus.getJSONObject(i).getString("productId"), skus.getJSONObject(i));
            }
            key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(data.getString("privateKey"), Base64.DEFAULT)));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read stubs/play-billing.json", e);
        }
    }

    /** Whether purchases complete (true) or end cancelled (false, the start). */
    public synchronized void setPaying(boolean paying) {
        this.paying = paying;
    }

    public synchronized boolean owns(String sku) {
        return owned.containsKey(sku);
    }

    /**
     * The result Intent Play hands the buying activity for the last buy intent: when paying,
     * RESPONSE_CODE 0 with the signed purchase data (the item is then owned), to deliver with
     * RESULT_OK; else RESPONSE_CODE 1, to deliver with RESULT_CANCELED.
     */
    public synchronized Intent purchaseResult() throws Exception {
        if (pending == null) {
            throw new IllegalStateException("no buy intent handed out");
        }
        String[] buy = pending;
        pending = null;
        if (!paying) {
            return new Intent().putExtra("RESPONSE_CODE", 1);
        }
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("orderId", "GPA.0000-" + (++orders)).put("packageName", buy[0])
                .put("productId", buy[1]).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buy[2]).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(buy[1], new String[] {data, signature, token});
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp at API 3 or above gives 0 here, else 3; Play's service also answers 0 for
        // subs where subscriptions are supported.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalog.containsKey(sku)) {
                details.add(catalog.get(sku).toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /** 4 for an unknown SKU, 7 for one owned; else a buy intent for it. */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        int code = !catalog.containsKey(sku) ? 4 : owned.containsKey(sku) ? 7 : isBillingSupported(apiVersion, packageName, type);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        if (code == 0) {
            pending = new String[] {packageName, sku, developerPayload};
            // The PendingIntent names a standin.billing.BUY action, not Play's purchase screen;
            // its outcome comes only from purchaseResult().
            Intent buy = new Intent("standin.billing.BUY").setPackage("com.android.vending").putExtra("sku", sku);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // continuationToken is ignored and every owned item comes in one answer with no
        // INAPP_CONTINUATION_TOKEN, whereas Play may split a long list across calls.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    /** 0 when the token is an owned item's (no longer owned then), 8 (not owned) otherwise. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> item : owned.entrySet()) {
            if (item.getValue()[2].equals(purchaseToken)) {
                owned.remove(item.getKey());
                return 0;
            }
        }
        return 8;
    }
}
