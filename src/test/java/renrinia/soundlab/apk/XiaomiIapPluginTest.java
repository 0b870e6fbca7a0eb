package renrinia.soundlab.apk;

import android.app.Activity;

import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.BillingStore;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XiaomiIapPluginTest {
    private XiaomiIapPlugin plugin;

    /**
     * BillingStore keeps its products, owned purchases and paying flag in static fields, so
     * without reset() products would pile up, purchases carry over and a paying store would stay
     * paying from one test to the next.
     */
    @Before
    public void setUp() throws Exception {
        BillingStore.reset();
        // Robolectric gives each test a new application, so the store's service has to be
        // registered again here.
        XiaomiIapExample.installStore();
        BillingStore.offer(new SkuDetails("{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"6.00\"}"));
        // vip's period, trial and introductory price are what getProductsKeepsToTheAskedIdsAndType
        // expects back.
        BillingStore.offer(new SkuDetails("{\"productId\":\"vip\",\"type\":\"subs\",\"subscriptionPeriod\":\"P1M\","
            + "\"freeTrialPeriod\":\"P7D\",\"introductoryPrice\":\"9.00\"}"));
        // withoutAnActivityBillingIsNotReady replaces this plugin with one loaded without an
        // Activity.
        plugin = XiaomiIapExample.load(XiaomiIapPlugin.class, Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * Returns only after the call is resolved or rejected; on a rejection getResult() is null.
     */
    private PluginCall call(String method, String options) throws Exception {
        return XiaomiIapExample.invoke(plugin, method, new JSObject(options));
    }

    /**
     * The paying flag stays set for every later purchase flow in the same test.
     */
    private JSObject paidPurchase(String productId, int type) throws Exception {
        BillingStore.setPaying(true);
        return call("purchase", "{\"productId\":\"" + productId + "\",\"type\":" + type + "}").getResult();
    }

    /**
     * Throws a NullPointerException if the call is rejected, since there is no result to read.
     */
    private JSONArray owned(int type) throws Exception {
        return call("obtainOwnedPurchases", "{\"type\":" + type + "}").getResult().getJSONArray("purchases");
    }

    private JSONArray products(String options) throws Exception {
        return call("getProducts", options).getResult().getJSONArray("products");
    }

    @Test
    public void checkEnvironmentReportsAReadyXiaomiDevice() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        RuntimeEnvironment.getApplication().getPackageManager()
            .setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), "com.xiaomi.market");
        JSObject result = call("checkEnvironment", "{}").getResult();
        assertTrue(result.getBoolean("isReady"));
        assertTrue(result.getBoolean("isXiaomiDevice"));
        assertEquals("com.xiaomi.market", result.getString("installerPackage"));
    }

    @Test
    public void getProductsListsTheOfferedProduct() throws Exception {
        JSONObject product = products("{\"productIds\":[\"gold\"]}").getJSONObject(0);
        assertEquals("gold", product.getString("productId"));
        assertEquals("inapp", product.getString("productType"));
        assertEquals("6.00", product.getString("price"));
    }

    @Test
    public void obtainOwnedPurchasesListsAPaidPurchaseUnderItsTypeOnly() throws Exception {
        String token = paidPurchase("gold", 0).getString("purchaseToken");
        assertEquals(token, owned(0).getJSONObject(0).getString("purchaseToken"));
        // The store lists owned purchases by the type they were bought under, so gold does not
        // show up under type 2.
        assertEquals(0, owned(2).length());
    }

    @Test
    public void purchaseResolvesWhenTheUserPays() throws Exception {
        JSObject purchase = paidPurchase("vip", 2);
        assertEquals("vip", purchase.getString("productId"));
        // The store sets autoRenewing only for subscription purchases, and every new purchase
        // starts unacknowledged.
        assertTrue(purchase.getBoolean("autoRenewing"));
        assertFalse(purchase.getBoolean("acknowledged"));
    }

    @Test
    public void acknowledgePurchaseAcknowledgesAnOwnedPurchase() throws Exception {
        String token = paidPurchase("gold", 0).getString("purchaseToken");
        // Acknowledging sets the flag in the store's own copy, which the later owned list reads.
        assertTrue(call("acknowledgePurchase", "{\"purchaseToken\":\"" + token + "\"}").getResult().getBoolean("acknowledged"));
        assertTrue(owned(0).getJSONObject(0).getBoolean("acknowledged"));
    }

    @Test
    public void consumeProductConsumesAnOwnedPurchase() throws Exception {
        String token = paidPurchase("gold", 0).getString("purchaseToken");
        JSObject result = call("consumeProduct", "{\"purchaseToken\":\"" + token + "\"}").getResult();
        assertTrue(result.getBoolean("consumed"));
        assertEquals(token, result.getString("purchaseToken"));
        // Consuming removes the token from the store, so nothing is owned any more.
        assertEquals(0, owned(0).length());
    }

    @Test
    public void requiredFieldsAreRejected() throws Exception {
        assertEquals("productId is required", call("purchase", "{}").getErrorMessage());
        assertEquals("purchaseToken is required", call("acknowledgePurchase", "{}").getErrorMessage());
        assertEquals("purchaseToken is required", call("consumeProduct", "{}").getErrorMessage());
    }

    @Test
    public void getProductsKeepsToTheAskedIdsAndType() throws Exception {
        // With no productIds the plugin is expected to resolve with an empty list.
        assertEquals(0, products("{}").length());
        // The store only returns offered products, so the unknown id is dropped.
        assertEquals(1, products("{\"productIds\":[\"gold\",\"unknown\"]}").length());
        JSONObject subscription = products("{\"productIds\":[\"vip\"],\"type\":2}").getJSONObject(0);
        assertEquals("P1M", subscription.getString("billingPeriod"));
        assertEquals("P7D", subscription.getString("freeTrialPeriod"));
        assertEquals("9.00", subscription.getString("introductoryPrice"));
        assertFalse(products("{\"productIds\":[\"gold\"],\"type\":1}").getJSONObject(0).has("billingPeriod"));
    }

    @Test
    public void purchaseIsUnpaidUnlessTheUserPaysAndOneAtATime() throws Exception {
        PluginCall first = new PluginCall(new JSObject("{\"productId\":\"gold\"}"));
        // Called directly so the first call stays open; runUntil with false leaves the started
        // flow unanswered, and peek does not take it off the queue.
        plugin.purchase(first);
        XiaomiIapExample.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, false);
        assertEquals("Another Xiaomi purchase is in progress", call("purchase", "{\"productId\":\"gold\"}").getErrorMessage());
        // Now the flow is answered; because the store is not paying, the first call ends rejected
        // with no result.
        XiaomiIapExample.runUntil(() -> first.getErrorCode() != null, true);
        assertNull(first.getResult());
        assertEquals("1", first.getErrorCode());
        // Once the first call has ended, a new purchase is taken again and ends unpaid the same
        // way.
        assertEquals("1", call("purchase", "{\"productId\":\"gold\"}").getErrorCode());
        assertEquals("Product not found", call("purchase", "{\"productId\":\"unknown\"}").getErrorMessage());
    }

    @Test
    public void tokensTheStoreDoesNotHoldAreNotOwned() throws Exception {
        // The store answers not-owned for a token it does not hold, and both methods are expected
        // to reject with the same code.
        assertEquals("8", call("acknowledgePurchase", "{\"purchaseToken\":\"unknown\"}").getErrorCode());
        assertEquals("8", call("consumeProduct", "{\"purchaseToken\":\"unknown\"}").getErrorCode());
    }

    @Test
    public void xiaomiDevicesAreKnownByManufacturerOrBrand() throws Exception {
        // Rows are manufacturer, brand, expected: Samsung passes by its Redmi brand, Poco by its
        // manufacturer.
        String[][] devices = {{"Samsung", "Redmi", "true"}, {"Poco", "Android", "true"}, {"Google", "google", "false"}};
        for (String[] device : devices) {
            ShadowBuild.setManufacturer(device[0]);
            ShadowBuild.setBrand(device[1]);
            assertEquals(device[0], Boolean.parseBoolean(device[2]),
                call("checkEnvironment", "{}").getResult().getBoolean("isXiaomiDevice"));
        }
    }

    @Test
    public void withoutAnActivityBillingIsNotReady() throws Exception {
        plugin = XiaomiIapExample.load(XiaomiIapPlugin.class, null);
        JSObject result = call("checkEnvironment", "{}").getResult();
        assertFalse(result.getBoolean("isReady"));
        // With no Activity the plugin is expected to report -1 and this message instead of a store
        // answer.
        assertEquals(-1, result.getInt("responseCode"));
        assertEquals("Activity unavailable", result.getString("message"));
    }
}
