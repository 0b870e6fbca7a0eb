package renrinia.soundlab.apk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.BillingStore;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Capacitor would do it: runs the XiaomiIAP calls of a calls file (the system
 * property "calls", by default example/calls.json) and prints how each was settled.
 */
@RunWith(RobolectricTestRunner.class)
public class XiaomiIapExample {

    @Test
    public void run() throws Exception {
        JSONObject file = new JSONObject(new String(Files.readAllBytes(
            Paths.get(System.getProperty("calls", "example/calls.json"))), "UTF-8"));
        JSONObject device = file.getJSONObject("device");
        ShadowBuild.setManufacturer(device.getString("manufacturer"));
        ShadowBuild.setBrand(device.getString("brand"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getPackageManager().setInstallerPackageName(
            activity.getPackageName(), device.optString("installerPackage", null));
        installStore();
        JSONArray products = file.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            BillingStore.offer(new SkuDetails(products.getJSONObject(i).toString()));
        }

        Plugin plugin = load(XiaomiIapPlugin.class, activity);
        String name = XiaomiIapPlugin.class.getAnnotation(CapacitorPlugin.class).name();
        JSONArray calls = file.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject entry = calls.getJSONObject(i);
            String method = entry.getString("method");
            PluginCall call = invoke(plugin, method, new JSObject(entry.optString("options", "{}")));
            System.out.println(name + "." + method + " " + (call.getErrorMessage() == null
                ? "resolve " + call.getResult()
                : "reject " + call.getErrorMessage() + (call.getErrorCode() == null ? "" : " " + call.getErrorCode())));
        }
    }

    /** Puts the store's billing service on the device, where the billing library looks for it. */
    static void installStore() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = BillingStore.PACKAGE;
        service.serviceInfo.name = BillingStore.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(BillingStore.BIND).setPackage(BillingStore.PACKAGE), service);
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(BillingStore.PACKAGE, BillingStore.class.getName()), new BillingStore(app));
    }

    /** Creates a plugin, hands it the app's Context and the Activity (which may be null), and loads it. */
    static <T extends Plugin> T load(Class<T> type, Activity activity) throws Exception {
        T plugin = type.getDeclaredConstructor().newInstance();
        plugin.attach(RuntimeEnvironment.getApplication(), activity);
        plugin.load();
        return plugin;
    }

    /** Calls the plugin's method of that name, as JavaScript would, and runs the device until it is settled. */
    static PluginCall invoke(Plugin plugin, String method, JSObject options) throws Exception {
        Method target = plugin.getClass().getMethod(method, PluginCall.class);
        if (!target.isAnnotationPresent(PluginMethod.class)) {
            throw new NoSuchMethodException(method + " is not a @PluginMethod");
        }
        PluginCall call = new PluginCall(options);
        target.invoke(plugin, call);
        runUntil(() -> call.getResult() != null || call.getErrorMessage() != null, true);
        return call;
    }

    /**
     * Runs the main looper, while the billing library's own threads work, until done; if the user
     * answers, the store's purchase screen answers each purchase flow that the library starts.
     */
    static void runUntil(BooleanSupplier done, boolean userAnswers) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());
            Intent flow = userAnswers ? device.getNextStartedActivity() : null;
            if (flow != null) {
                // The library's proxy activity opens the store's purchase screen and hands on its result.
                ShadowActivity proxy = shadowOf(Robolectric.buildActivity(ProxyBillingActivity.class, flow).create().get());
                Intent screen = device.getNextStartedActivity();
                proxy.callOnActivityResult(proxy.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                    BillingStore.checkout(screen));
            }
            Thread.sleep(10);
        }
    }
}
