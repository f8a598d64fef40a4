package norrolio.common.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * Billing using Google Play API.
 */
public interface GooglePlayBilling {

    /**
     * Code to use as a request code for {@link Activity#startActivityForResult(android.content.Intent, int)} to start a
     * purchase through {@link #startPurchase(android.app.Activity, String)}.
     */
    int REQUEST_CODE_PURCHASE = 0x1001;

    void init(String base64EncodedPublicKey);

    boolean isBillingSupported();

    /**
     * Returns the price directly, unlike the Amazon query, which reports it through a callback.
     */
    float queryPrice(String itemId);

    /**
     * The boolean only tells whether the purchase could be started. The outcome arrives later
     * through onGooglePlayActivityResult with REQUEST_CODE_PURCHASE.
     */
    boolean startPurchase(Activity activity, String itemId);

    /**
     * When starting a purchase, this method should be called with the result to the request.
     *
     * @param requestCode Request code which is given by {@link #REQUEST_CODE_PURCHASE}.
     * @param data        Result data from the purchase.
     *
     * @return BillingPurchaseResult return a result enriched with itemId.
     */
    BillingPurchaseResult onGooglePlayActivityResult(int requestCode, Intent data);

    void checkForUnconsumedItems();

    List<String> getUnconsumedItems();
}
