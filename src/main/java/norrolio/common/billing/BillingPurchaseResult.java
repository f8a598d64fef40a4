package norrolio.common.billing;

/**
 * Purchase result model entity.
 */
public class BillingPurchaseResult {

    /**
     * AlreadyPurchased and Canceled are separate from Failed, so callers can handle an owned item
     * or a user cancel differently from an error.
     */
    public enum PurchaseState {
        Success, Failed, AlreadyPurchased, Canceled,
    }

    private final String mItemId;
    private final PurchaseState mState;

    public BillingPurchaseResult(String itemId, PurchaseState state) {
        mItemId = itemId;
        mState = state;
    }

    /**
     * Product code of the purchased SKU
     *
     * @return product code
     */
    public String getItemId() {
        return mItemId;
    }

    /**
     * Purchase state
     *
     * @return Purchase state
     */
    public PurchaseState getState() {
        return mState;
    }
}
