package norrolio.common.billing;

/**
 * Defines callback for the amazon billing result.
 */
public interface AmazonBillingResultListener {
    /**
     * Receives one purchase outcome, carrying the item ID and its final state.
     */
    void onBillingResult(BillingPurchaseResult result);
}
