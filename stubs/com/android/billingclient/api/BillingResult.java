// Stand-in for the app store's billing library; not the real library.
package com.android.billingclient.api;

/** A response code of BillingClient.BillingResponseCode, with a message for the developer. */
public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
