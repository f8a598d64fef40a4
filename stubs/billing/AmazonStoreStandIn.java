/*
 * Stand-in for the Amazon Appstore's in-app purchasing, which cannot be had here.
 *
 * It answers unpaid: nothing can be paid for, so every purchase ends Failed for the listener of
 * the activity last started, and no item has a price.
 */
package billing;

import android.app.Activity;

import norrolio.common.billing.AmazonBillingResultListener;
import norrolio.common.billing.AmazonStoreBilling;
import norrolio.common.billing.BillingPurchaseResult;

public class AmazonStoreStandIn implements AmazonStoreBilling {

    private AmazonBillingResultListener mListener;

    @Override
    public void startPurchase(String itemId) {
        if (mListener != null) {
            mListener.onBillingResult(new BillingPurchaseResult(itemId, BillingPurchaseResult.PurchaseState.Failed));
        }
    }

    @Override
    public void queryPrice(QueryPriceCallback callback) {
        callback.onReceivedPrice(-1);
    }

    @Override
    public void onActivityStart(Activity activity, AmazonBillingResultListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isBillingSupported() {
        return true;
    }
}
