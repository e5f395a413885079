// Stand-in for the Google Play billing handler (Google Play billing can't be had here).
// It answers unpaid: billing not supported, no products, every purchase fails.
// Only a test's own call to setProducts or setPaidPurchase changes that.
package googleBilling;

public class GoogleBillingHandler {
    private String[][] products = new String[0][];
    private String purchaseData;
    private String signature;

    public boolean supportInappBilling() {
        return false;
    }

    public String[][] getPurchaseProductList() {
        return products;
    }

    public void googlePlayPurchase(String productId, GoogleBillingResultListener listener, String extraData) {
        listener.onBillingResult(purchaseData != null, productId, purchaseData, signature);
    }

    public void setProducts(String[][] products) {
        this.products = products;
    }

    public void setPaidPurchase(String purchaseData, String signature) {
        this.purchaseData = purchaseData;
        this.signature = signature;
    }
}
