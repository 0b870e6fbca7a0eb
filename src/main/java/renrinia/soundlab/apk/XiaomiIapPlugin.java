/*
 * Connects a Capacitor web layer to the Android billing library. Each plugin method first goes
 * through ensureReady, which connects the single BillingClient on demand. It then runs a billing
 * query or action and resolves or rejects the PluginCall with JSON built by the serialize helpers.
 * Product details fetched by getProducts or purchase are kept in a map keyed by product id and
 * type, so a later purchase of the same product can skip a lookup. A purchase finishes in two
 * asynchronous stages: launchPurchase stores the call and product id in fields, and
 * onPurchasesUpdated, the listener registered on the client, later takes them back out to answer
 * the call.
 */
package renrinia.soundlab.apk;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@CapacitorPlugin(name = "XiaomiIAP")
public class XiaomiIapPlugin extends Plugin implements PurchasesUpdatedListener {

    /**
     * Result of ensureReady: onReady once the client is connected, or onError with the billing
     * response code, or -1 when there is no activity to connect from.
     */
    private interface ReadyCallback {
        void onReady();

        void onError(int responseCode, String message);
    }

    /**
     * Delivered by queryPurchases; onError carries the library's response code and debug message.
     */
    private interface PurchasesCallback {
        void onSuccess(@NonNull List<Purchase> purchases);

        void onError(int responseCode, @NonNull String message);
    }

    /**
     * Delivered by querySkuDetails; the success list may be empty, which purchase treats as
     * "Product not found".
     */
    private interface SkuDetailsCallback {
        void onSuccess(@NonNull List<SkuDetails> skuDetails);

        void onError(int responseCode, @NonNull String message);
    }

    /**
     * Keyed by buildCacheKey as "productId:skuType", e.g. "pro:subs". Entries are added by
     * getProducts and purchase and never removed, so a purchase reuses whatever details were last
     * fetched for that id and type.
     */
    private final Map<String, SkuDetails> skuDetailsCache = new HashMap<>();

    /**
     * Created once in ensureBillingClient and reused for the plugin's life; ensureReady connects
     * it lazily.
     */
    private BillingClient billingClient;
    /**
     * Non-null from launchPurchase until onPurchasesUpdated or a failed launch clears it. While
     * set, purchase rejects new requests. It is cleared before the call is answered, so a later
     * update finds nothing to answer.
     */
    private PluginCall pendingPurchaseCall;
    /**
     * The sku being bought, used by onPurchasesUpdated to pick the matching entry from the updated
     * list; reset together with pendingPurchaseCall.
     */
    private String pendingProductId;

    @Override
    public void load() {
        super.load();
        // Builds the client at load without connecting; the connection waits for the first plugin
        // call.
        ensureBillingClient();
    }

    @PluginMethod
    public void checkEnvironment(PluginCall call) {
        // Resolves in both branches and never rejects, so the caller always gets the device
        // fields; a connection failure shows up as isReady false plus the response code and
        // message.
        ensureReady(new ReadyCallback() {
            @Override
            public void onReady() {
                JSObject result = new JSObject();
                result.put("isReady", billingClient != null && billingClient.isReady());
                result.put("isXiaomiDevice", isXiaomiDevice());
                result.put("manufacturer", getManufacturer());
                result.put("brand", getBrand());
                result.put("installerPackage", getInstallerPackage());
                call.resolve(result);
            }

            @Override
            public void onError(int responseCode, @NonNull String message) {
                JSObject result = new JSObject();
                result.put("isReady", false);
                result.put("isXiaomiDevice", isXiaomiDevice());
                result.put("manufacturer", getManufacturer());
                result.put("brand", getBrand());
                result.put("installerPackage", getInstallerPackage());
                result.put("responseCode", responseCode);
                result.put("message", message);
                call.resolve(result);
            }
        });
    }

    @PluginMethod
    public void getProducts(PluginCall call) {
        // A missing or empty productIds array resolves with an empty products list without
        // touching the billing client.
        final JSArray productIds = call.getArray("productIds");
        if (productIds == null || productIds.length() == 0) {
            JSObject result = new JSObject();
            result.put("products", new JSArray());
            call.resolve(result);
            return;
        }

        // A missing type defaults to 0, which resolveSkuType maps to one-time products.
        final Integer type = call.getInt("type", 0);
        ensureReady(new ReadyCallback() {
            @Override
            public void onReady() {
                querySkuDetails(productIds, type, new SkuDetailsCallback() {
                    @Override
                    public void onSuccess(@NonNull List<SkuDetails> skuDetails) {
                        JSArray products = new JSArray();
                        for (SkuDetails detail : skuDetails) {
                            // Caching each returned detail lets a later purchase of the same id
                            // and type launch without another query.
                            cacheSkuDetail(detail, type);
                            products.put(serializeProduct(detail, type));
                        }
                        JSObject result = new JSObject();
                        result.put("products", products);
                        call.resolve(result);
                    }

                    @Override
                    public void onError(int responseCode, @NonNull String message) {
                        // Rejections pass the billing response code as the string error code, e.g.
                        // a code of 3 becomes "3".
                        call.reject(message, String.valueOf(responseCode));
                    }
                });
            }

            @Override
            public void onError(int responseCode, @NonNull String message) {
                call.reject(message, String.valueOf(responseCode));
            }
        });
    }

    @PluginMethod
    public void obtainOwnedPurchases(PluginCall call) {
        // Lists the purchases the library reports for the resolved type, each shaped by
        // serializePurchase.
        final Integer type = call.getInt("type", 0);
        ensureReady(new ReadyCallback() {
            @Override
            public void onReady() {
                queryPurchases(type, new PurchasesCallback() {
                    @Override
                    public void onSuccess(@NonNull List<Purchase> purchases) {
                        JSArray result = new JSArray();
                        for (Purchase purchase : purchases) {
                            result.put(serializePurchase(purchase));
                        }
                        JSObject payload = new JSObject();
                        payload.put("purchases", result);
                        call.resolve(payload);
                    }

                    @Override
                    public void onError(int responseCode, @NonNull String message) {
                        call.reject(message, String.valueOf(responseCode));
                    }
                });
            }

            @Override
            public void onError(int responseCode, @NonNull String message) {
                call.reject(message, String.valueOf(responseCode));
            }
        });
    }

    @PluginMethod
    public void purchase(final PluginCall call) {
        final String productId = call.getString("productId");
        // A missing or empty id is rejected before any billing work starts.
        if (TextUtils.isEmpty(productId)) {
            call.reject("productId is required");
            return;
        }

        // Only one purchase may be open at a time. The pending field is set inside launchPurchase,
        // after readiness and any detail lookup have completed.
        if (pendingPurchaseCall != null) {
            call.reject("Another Xiaomi purchase is in progress");
            return;
        }

        final Integer type = call.getInt("type", 0);
        final String obfuscatedAccountId = call.getString("obfuscatedAccountId");
        final String obfuscatedProfileId = call.getString("obfuscatedProfileId");
        final String webHookUrl = call.getString("webHookUrl");

        ensureReady(new ReadyCallback() {
            @Override
            public void onReady() {
                // Details cached by an earlier getProducts or purchase for the same id and type
                // let the flow launch without a query.
                SkuDetails detail = skuDetailsCache.get(buildCacheKey(productId, type));
                if (detail != null) {
                    launchPurchase(call, detail, type, obfuscatedAccountId, obfuscatedProfileId, webHookUrl);
                    return;
                }

                // Without a cached entry, a lookup for this single id is made; its first result is
                // cached and used.
                JSArray ids = new JSArray();
                ids.put(productId);
                querySkuDetails(ids, type, new SkuDetailsCallback() {
                    @Override
                    public void onSuccess(@NonNull List<SkuDetails> skuDetails) {
                        if (skuDetails.isEmpty()) {
                            call.reject("Product not found");
                            return;
                        }
                        SkuDetails latestDetail = skuDetails.get(0);
                        cacheSkuDetail(latestDetail, type);
                        launchPurchase(call, latestDetail, type, obfuscatedAccountId, obfuscatedProfileId, webHookUrl);
                    }

                    @Override
                    public void onError(int responseCode, @NonNull String message) {
                        call.reject(message, String.valueOf(responseCode));
                    }
                });
            }

            @Override
            public void onError(int responseCode, @NonNull String message) {
                call.reject(message, String.valueOf(responseCode));
            }
        });
    }

    @PluginMethod
    public void acknowledgePurchase(final PluginCall call) {
        final String purchaseToken = call.getString("purchaseToken");
        if (TextUtils.isEmpty(purchaseToken)) {
            call.reject("purchaseToken is required");
            return;
        }

        ensureReady(new ReadyCallback() {
            @Override
            public void onReady() {
                // Acknowledges by purchase token. OK resolves with acknowledged true and the
                // response code; any other code rejects with the library's debug message.
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            JSObject result = new JSObject();
                            result.put("acknowledged", true);
                            result.put("responseCode", billingResult.getResponseCode());
                            call.resolve(result);
                            return;
                        }
                        call.reject(billingResult.getDebugMessage(), String.valueOf(billingResult.getResponseCode()));
                    }
                });
            }

            @Override
            public void onError(int responseCode, @NonNull String message) {
                call.reject(message, String.valueOf(responseCode));
            }
        });
    }

    @PluginMethod
    public void consumeProduct(final PluginCall call) {
        final String purchaseToken = call.getString("purchaseToken");
        if (TextUtils.isEmpty(purchaseToken)) {
            call.reject("purchaseToken is required");
            return;
        }

        ensureReady(new ReadyCallback() {
            @Override
            public void onReady() {
                // Consumes by purchase token; on OK the resolved object echoes the token the
                // library returns to the listener.
                ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

                billingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String token) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            JSObject result = new JSObject();
                            result.put("consumed", true);
                            result.put("purchaseToken", token);
                            result.put("responseCode", billingResult.getResponseCode());
                            call.resolve(result);
                            return;
                        }
                        call.reject(billingResult.getDebugMessage(), String.valueOf(billingResult.getResponseCode()));
                    }
                });
            }

            @Override
            public void onError(int responseCode, @NonNull String message) {
                call.reject(message, String.valueOf(responseCode));
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Updates that arrive with no purchase pending are ignored.
        if (pendingPurchaseCall == null) {
            return;
        }

        // The field is cleared before the call is answered so another purchase can start, and a
        // repeated update cannot answer the same call twice.
        PluginCall call = pendingPurchaseCall;
        pendingPurchaseCall = null;

        // Success needs an OK code and a non-empty list. Any other combination, including OK with
        // a null or empty list, rejects with the response code as the error code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            // findMatchedPurchase picks the purchase whose first sku equals the pending id,
            // falling back to the first element.
            Purchase purchase = findMatchedPurchase(purchases, pendingProductId);
            pendingProductId = null;
            call.resolve(serializePurchase(purchase));
            return;
        }

        pendingProductId = null;
        call.reject(billingResult.getDebugMessage(), String.valueOf(billingResult.getResponseCode()));
    }

    private void ensureBillingClient() {
        // Builds the client only once; the builder registers this plugin as the purchases-updated
        // listener and calls enablePendingPurchases.
        if (billingClient != null) {
            return;
        }

        billingClient = BillingClient.newBuilder(getContext())
            .setListener(this)
            .enablePendingPurchases()
            .build();
    }

    private void ensureReady(final ReadyCallback callback) {
        ensureBillingClient();

        // A connected client runs onReady right away on the caller's thread, with no new
        // connection attempt.
        if (billingClient.isReady()) {
            callback.onReady();
            return;
        }

        // Without an activity, the UI thread cannot be reached, so the callback fails with -1 and
        // no connection is started.
        if (getActivity() == null) {
            callback.onError(-1, "Activity unavailable");
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The connection is started on the UI thread; its outcome reaches the callback
                // through onBillingSetupFinished, with OK mapped to onReady and any other code to
                // onError.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            callback.onReady();
                            return;
                        }
                        callback.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            }
        });
    }

    private void querySkuDetails(JSArray productIds, int type, final SkuDetailsCallback callback) {
        ArrayList<String> ids = new ArrayList<>();
        // Copies the JS array into a string list, skipping entries that opt returns as null;
        // non-string values are converted with String.valueOf, e.g. the number 42 becomes "42".
        for (int i = 0; i < productIds.length(); i++) {
            Object value = productIds.opt(i);
            if (value != null) {
                ids.add(String.valueOf(value));
            }
        }

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
            .setSkusList(ids)
            .setType(resolveSkuType(type))
            .build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetails) {
                // Success needs an OK code and a non-null list; anything else goes to onError with
                // the library's code and debug message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                    callback.onSuccess(skuDetails);
                    return;
                }
                callback.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        });
    }

    private void queryPurchases(int type, final PurchasesCallback callback) {
        // Asks the library for owned purchases of the resolved type; any non-OK code goes to
        // onError.
        billingClient.queryPurchasesAsync(resolveSkuType(type), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    callback.onSuccess(purchases);
                    return;
                }
                callback.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        });
    }

    private void launchPurchase(
        PluginCall call,
        SkuDetails skuDetails,
        int type,
        @Nullable String obfuscatedAccountId,
        @Nullable String obfuscatedProfileId,
        @Nullable String webHookUrl
    ) {
        // Rejects at once when no activity is attached, before any pending state is recorded.
        if (getActivity() == null) {
            call.reject("Activity unavailable");
            return;
        }

        final BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails);

        // Each optional id is set on the builder only when it is non-empty.
        if (!TextUtils.isEmpty(obfuscatedAccountId)) {
            builder.setObfuscatedAccountId(obfuscatedAccountId);
        }

        if (!TextUtils.isEmpty(obfuscatedProfileId)) {
            builder.setObfuscatedProfileId(obfuscatedProfileId);
        }

        // Pending state is recorded before the flow starts so onPurchasesUpdated can find the call
        // and product id once the flow ends.
        pendingPurchaseCall = call;
        pendingProductId = skuDetails.getSku();
        // Capacitor's saveCall retains the call after this method returns, since it is answered
        // later from a listener.
        saveCall(call);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BillingResult result = billingClient.launchBillingFlow(getActivity(), builder.build());
                // When the launch itself returns a non-OK code, the pending state is cleared and
                // the stored call is rejected here, so another purchase can start.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    PluginCall currentCall = pendingPurchaseCall;
                    pendingPurchaseCall = null;
                    pendingProductId = null;
                    if (currentCall != null) {
                        currentCall.reject(result.getDebugMessage(), String.valueOf(result.getResponseCode()));
                    }
                }
            }
        });
    }

    private void cacheSkuDetail(SkuDetails skuDetails, int type) {
        // The key uses the sku from the details rather than the requested id, together with the
        // caller's type.
        skuDetailsCache.put(buildCacheKey(skuDetails.getSku(), type), skuDetails);
    }

    private String buildCacheKey(String productId, int type) {
        // Example: productId "pro" with type 2 gives "pro:subs"; type 0 or 5 both give
        // "pro:inapp", so every non-2 type shares one key.
        return productId + ":" + resolveSkuType(type);
    }

    // Type 2 means subscription; anything else is a one-time in-app product.
    private String resolveSkuType(int type) {
        return type == 2 ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
    }

    private JSObject serializeProduct(SkuDetails skuDetails, int type) {
        // productType is taken from the requested type, not read from the details.
        // priceAmountMicros is the price times 1,000,000, e.g. 1.99 becomes 1990000.
        JSObject result = new JSObject();
        result.put("productId", skuDetails.getSku());
        result.put("title", skuDetails.getTitle());
        result.put("description", skuDetails.getDescription());
        result.put("productType", resolveSkuType(type));
        result.put("price", skuDetails.getPrice());
        result.put("priceAmountMicros", skuDetails.getPriceAmountMicros());
        result.put("currencyCode", skuDetails.getPriceCurrencyCode());
        result.put("originalJson", skuDetails.getOriginalJson());
        // The subscription fields are added only when the requested type is 2.
        if (type == 2) {
            result.put("billingPeriod", skuDetails.getSubscriptionPeriod());
            result.put("freeTrialPeriod", skuDetails.getFreeTrialPeriod());
            result.put("introductoryPrice", skuDetails.getIntroductoryPrice());
        }
        return result;
    }

    private JSObject serializePurchase(Purchase purchase) {
        // Builds a flat summary plus a nested purchaseData object that repeats the same fields and
        // adds originalJson and packageName; signature is set to an empty string.
        String productId = extractProductId(purchase);
        JSObject purchaseData = new JSObject();
        purchaseData.put("orderId", purchase.getOrderId());
        purchaseData.put("purchaseToken", purchase.getPurchaseToken());
        purchaseData.put("productId", productId);
        purchaseData.put("purchaseState", purchase.getPurchaseState());
        purchaseData.put("acknowledged", purchase.isAcknowledged());
        purchaseData.put("autoRenewing", purchase.isAutoRenewing());
        purchaseData.put("originalJson", purchase.getOriginalJson());
        purchaseData.put("packageName", purchase.getPackageName());

        JSObject result = new JSObject();
        result.put("orderId", purchase.getOrderId());
        result.put("purchaseToken", purchase.getPurchaseToken());
        result.put("productId", productId);
        result.put("purchaseState", purchase.getPurchaseState());
        result.put("acknowledged", purchase.isAcknowledged());
        result.put("autoRenewing", purchase.isAutoRenewing());
        result.put("purchaseData", purchaseData);
        result.put("signature", "");
        return result;
    }

    private Purchase findMatchedPurchase(List<Purchase> purchases, @Nullable String productId) {
        // A null id or no match falls back to the first element, so the list must be non-empty;
        // onPurchasesUpdated checks this before calling.
        if (productId == null) {
            return purchases.get(0);
        }

        for (Purchase purchase : purchases) {
            if (productId.equals(extractProductId(purchase))) {
                return purchase;
            }
        }

        return purchases.get(0);
    }

    private String extractProductId(Purchase purchase) {
        // Only the first sku of a purchase is considered; a null or empty list gives "", which
        // never equals a non-empty pending id.
        List<String> skus = purchase.getSkus();
        if (skus == null || skus.isEmpty()) {
            return "";
        }
        return skus.get(0);
    }

    private boolean isXiaomiDevice() {
        // Both values are already lowercased, so the match ignores case. A hit on any of the three
        // fixed substrings in either the manufacturer or the brand returns true.
        String manufacturer = getManufacturer();
        String brand = getBrand();
        return manufacturer.contains("xiaomi")
            || manufacturer.contains("redmi")
            || manufacturer.contains("poco")
            || brand.contains("xiaomi")
            || brand.contains("redmi")
            || brand.contains("poco");
    }

    private String getManufacturer() {
        // A null value becomes "" so the contains checks in isXiaomiDevice can run on it.
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
    }

    private String getBrand() {
        return Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
    }

    private String getInstallerPackage() {
        try {
            // The platform lookup can return null when no installer is recorded; any exception it
            // throws is turned into "".
            return getContext().getPackageManager().getInstallerPackageName(getContext().getPackageName());
        } catch (Exception e) {
            return "";
        }
    }
}
