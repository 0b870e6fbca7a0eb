// Stand-in for the app store's billing service on the device, which the billing library binds to;
// not the real store. It holds what the store offers and what the user owns, and answers unpaid:
// a purchase flow ends as if the user canceled, unless a test's own call sets it to pay.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.SkuDetails;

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

public final class BillingStore extends Binder {
    /** The action and package under which the billing library looks for the service. */
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    /** The calls of the service interface that the library makes. */
    private static final int IS_BILLING_SUPPORTED = 1;
    private static final int GET_BUY_INTENT_EXTRA_PARAMS = 8;
    private static final int GET_PURCHASES_EXTRA_PARAMS = 11;
    private static final int CONSUME_PURCHASE_EXTRA_PARAMS = 12;
    private static final int GET_SKU_DETAILS_EXTRA_PARAMS = 901;
    private static final int ACKNOWLEDGE_PURCHASE_EXTRA_PARAMS = 902;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String DEBUG_MESSAGE = "DEBUG_MESSAGE";

    private static final List<SkuDetails> PRODUCTS = new ArrayList<>();
    /** The owned purchases' JSON, and their product types, by purchase token. */
    private static final Map<String, JSONObject> OWNED = new LinkedHashMap<>();
    private static final Map<String, String> OWNED_TYPES = new HashMap<>();
    private static boolean paying;
    private static int orders;

    private final Context context;

    public BillingStore(Context context) {
        this.context = context;
    }

    public static synchronized void offer(SkuDetails product) {
        PRODUCTS.add(product);
    }

    /** For tests only: whether the user pays in the purchase flows that follow. */
    public static synchronized void setPaying(boolean pays) {
        paying = pays;
    }

    /** Offers nothing, owns nothing and answers unpaid again. */
    public static synchronized void reset() {
        PRODUCTS.clear();
        OWNED.clear();
        OWNED_TYPES.clear();
        paying = false;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // the API version
        String packageName = data.readString();
        String argument = data.readString();
        Bundle answer;
        synchronized (BillingStore.class) {
            switch (code) {
                case IS_BILLING_SUPPORTED:
                    reply.writeNoException();
                    reply.writeInt(BillingResponseCode.OK);
                    return true;
                case GET_SKU_DETAILS_EXTRA_PARAMS:
                    answer = find(argument, readBundle(data).getStringArrayList("ITEM_ID_LIST"));
                    break;
                case GET_BUY_INTENT_EXTRA_PARAMS:
                    String type = data.readString();
                    data.readString(); // the developer payload
                    answer = buyIntent(packageName, argument, type, readBundle(data));
                    break;
                case GET_PURCHASES_EXTRA_PARAMS:
                    answer = owned(argument);
                    break;
                case CONSUME_PURCHASE_EXTRA_PARAMS:
                    OWNED_TYPES.remove(argument);
                    answer = answer(OWNED.remove(argument) != null);
                    break;
                case ACKNOWLEDGE_PURCHASE_EXTRA_PARAMS:
                    JSONObject purchase = OWNED.get(argument);
                    if (purchase != null) {
                        put(purchase, "acknowledged", true);
                    }
                    answer = answer(purchase != null);
                    break;
                default:
                    return false;
            }
        }
        reply.writeNoException();
        reply.writeInt(1); // a bundle follows
        answer.writeToParcel(reply, 0);
        return true;
    }

    /**
     * The store's purchase screen, opened by the buy intent that this service handed out: the
     * user's answer, as the data of the screen's result. If they paid, the purchase is owned.
     */
    public static synchronized Intent checkout(Intent screen) {
        if (!paying) {
            return new Intent().putExtra(RESPONSE_CODE, BillingResponseCode.USER_CANCELED)
                .putExtra(DEBUG_MESSAGE, "User canceled");
        }
        String type = screen.getStringExtra("type");
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject();
        put(json, "orderId", "order." + ++orders);
        put(json, "packageName", screen.getStringExtra("packageName"));
        put(json, "productIds", new JSONArray(Collections.singletonList(screen.getStringExtra("sku"))));
        put(json, "purchaseToken", token);
        put(json, "purchaseState", 0);
        put(json, "acknowledged", false);
        put(json, "autoRenewing", SkuType.SUBS.equals(type));
        put(json, "obfuscatedAccountId", screen.getStringExtra("accountId"));
        put(json, "obfuscatedProfileId", screen.getStringExtra("obfuscatedProfileId"));
        OWNED.put(token, json);
        OWNED_TYPES.put(token, type);
        return new Intent().putExtra(RESPONSE_CODE, BillingResponseCode.OK)
            .putExtra("INAPP_PURCHASE_DATA", json.toString())
            .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    private static Bundle find(String type, List<String> skus) {
        ArrayList<String> found = new ArrayList<>();
        for (SkuDetails product : PRODUCTS) {
            if (product.getType().equals(type) && skus.contains(product.getSku())) {
                found.add(product.getOriginalJson());
            }
        }
        Bundle answer = answer(true);
        answer.putStringArrayList("DETAILS_LIST", found);
        return answer;
    }

    private Bundle buyIntent(String packageName, String sku, String type, Bundle extras) {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE)
            .putExtras(extras).putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type);
        Bundle answer = answer(true);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    private static Bundle owned(String type) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> purchases = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : OWNED.entrySet()) {
            if (type.equals(OWNED_TYPES.get(entry.getKey()))) {
                skus.add(entry.getValue().optJSONArray("productIds").optString(0));
                purchases.add(entry.getValue().toString());
                signatures.add("");
            }
        }
        Bundle answer = answer(true);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    /** An OK answer, or one that the asked purchase is not owned. */
    private static Bundle answer(boolean ok) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, ok ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        answer.putString(DEBUG_MESSAGE, ok ? "" : "Item not owned");
        return answer;
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() == 0 ? new Bundle() : Bundle.CREATOR.createFromParcel(data);
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            json.putOpt(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
