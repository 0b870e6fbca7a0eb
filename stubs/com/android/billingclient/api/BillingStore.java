// Stand-in for the app store's billing service on the device, which the billing library talks to;
// not the real store. It holds what the store offers and what the user owns, and answers unpaid:
// a purchase flow ends as if the user canceled, unless a test's own call sets it to pay.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingStore {
    /** Purchase.PurchaseState.PURCHASED of the billing library. */
    private static final int PURCHASED = 1;

    private static final List<SkuDetails> PRODUCTS = new ArrayList<>();
    /** The owned purchases' JSON, and their product types, by purchase token. */
    private static final Map<String, JSONObject> OWNED = new LinkedHashMap<>();
    private static final Map<String, String> OWNED_TYPES = new HashMap<>();
    private static boolean paying;
    private static int orders;

    private BillingStore() {
    }

    public static void offer(SkuDetails product) {
        PRODUCTS.add(product);
    }

    /** For tests only: whether the user pays in the purchase flows that follow. */
    public static void setPaying(boolean pays) {
        paying = pays;
    }

    /** Offers nothing, owns nothing and answers unpaid again. */
    public static void reset() {
        PRODUCTS.clear();
        OWNED.clear();
        OWNED_TYPES.clear();
        paying = false;
    }

    static List<SkuDetails> find(List<String> skus, String type) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : PRODUCTS) {
            if (product.getType().equals(type) && skus.contains(product.getSku())) {
                found.add(product);
            }
        }
        return found;
    }

    static List<Purchase> owned(String type) {
        List<Purchase> purchases = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : OWNED.entrySet()) {
            if (type.equals(OWNED_TYPES.get(entry.getKey()))) {
                purchases.add(read(entry.getValue()));
            }
        }
        return purchases;
    }

    /** The user's answer to a purchase flow: the new purchase if they paid, or null. */
    static Purchase pay(BillingFlowParams params, String packageName) {
        if (!paying) {
            return null;
        }
        SkuDetails product = params.skuDetails;
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "order." + ++orders);
            json.put("packageName", packageName);
            json.put("productIds", new JSONArray(Collections.singletonList(product.getSku())));
            json.put("purchaseToken", token);
            json.put("purchaseState", PURCHASED);
            json.put("acknowledged", false);
            json.put("autoRenewing", BillingClient.SkuType.SUBS.equals(product.getType()));
            json.putOpt("obfuscatedAccountId", params.obfuscatedAccountId);
            json.putOpt("obfuscatedProfileId", params.obfuscatedProfileId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        OWNED.put(token, json);
        OWNED_TYPES.put(token, product.getType());
        return read(json);
    }

    static boolean acknowledge(String token) {
        JSONObject json = OWNED.get(token);
        if (json == null) {
            return false;
        }
        try {
            json.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    static boolean consume(String token) {
        OWNED_TYPES.remove(token);
        return OWNED.remove(token) != null;
    }

    private static Purchase read(JSONObject json) {
        try {
            return new Purchase(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
