package norrolio.common.billing;

import android.app.Activity;

/**
 * Billing using Amazon Store InApp API.
 * {@link #onActivityStart(android.app.Activity, norrolio.common.billing.AmazonBillingResultListener)} must be called on every
 * Activity change.
 */
public interface AmazonStoreBilling {

    /**
     * Start a purchase of the given item.
     *
     * @param itemId Item ID to purchase.
     */
    void startPurchase(String itemId);

    /**
     * Callback which receives the price of an item.
     */
    abstract class QueryPriceCallback {
        /**
         * ID for item which price is being received
         */
        public final String mItemId;

        /**
         * The item ID is fixed when the callback is built and cannot change, so a price that
         * arrives asynchronously can always be matched to its item. Each callback instance serves
         * a single item query.
         */
        public QueryPriceCallback(String itemId) {
            mItemId = itemId;
        }

        /**
         * Receive price for {@link #mItemId} item.
         */
        public abstract void onReceivedPrice(float price);
    }

    /**
     * Query the Amazon store inApp billing price of an item, asynchronously notifying the callback given in
     * parameter.
     *
     * @param callback callback which receives the price of its item ID. must not be NULL.
     */
    void queryPrice(QueryPriceCallback callback);

    /**
     * Register a listener for purchase results of the given activity.
     * After registration, subsequent calls to {@link #startPurchase(String)} deliver their
     * purchase results via {@code listener}'s callback.
     *
     * @param activity The calling activity for which the register is effective.
     * @param listener Listener for purchase results.
     */
    void onActivityStart(Activity activity, AmazonBillingResultListener listener);

    /**
     * @return whether StoreInApp billing is supported
     */
    boolean isBillingSupported();
}
