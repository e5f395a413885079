/*
 * Receives the outcome of a billing purchase.
 */
package googleBilling;

public interface GoogleBillingResultListener {
    void onBillingResult(boolean result, String productId, String purchased_data, String signature);
}
