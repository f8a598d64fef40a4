/*
 * Stand-in for Google Play's in-app billing service, which cannot be had here.
 *
 * It answers unpaid: nothing can be paid for, so no purchase starts and none has a price. The
 * purchases the store holds for this device are the entries of the preferences file
 * "billing.GooglePlay" (signed purchase data = its signature); none is there unless a test's own
 * call puts one, and one counts only when its signature verifies against the game's licence key
 * (SHA1withRSA, the way Google Play signs them).
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import norrolio.common.billing.BillingPurchaseResult;
import norrolio.common.billing.GooglePlayBilling;

public class GooglePlayStandIn implements GooglePlayBilling {

    private static final String STORE = "billing.GooglePlay";

    private final Context mContext;
    private String mLicenceKey;
    private List<String> mUnconsumedItems;

    @Inject
    public GooglePlayStandIn(Context context) {
        mContext = context;
    }

    @Override
    public void init(String base64EncodedPublicKey) {
        mLicenceKey = base64EncodedPublicKey;
    }

    @Override
    public boolean isBillingSupported() {
        return mLicenceKey != null;
    }

    @Override
    public float queryPrice(String itemId) {
        return -1;
    }

    @Override
    public boolean startPurchase(Activity activity, String itemId) {
        return false;
    }

    @Override
    public BillingPurchaseResult onGooglePlayActivityResult(int requestCode, Intent data) {
        // Both arguments are ignored, so every activity result reports a failed purchase with a
        // null item id; Google Play's in-app billing instead returns the purchase data and its
        // signature in the result intent.
        return new BillingPurchaseResult(null, BillingPurchaseResult.PurchaseState.Failed);
    }

    /** Lists the items of the store's purchases whose signature verifies. */
    @Override
    public void checkForUnconsumedItems() {
        List<String> items = new ArrayList<String>();
        for (Map.Entry<String, ?> purchase : mContext.getSharedPreferences(STORE, Context.MODE_PRIVATE).getAll().entrySet()) {
            if (verified(purchase.getKey(), String.valueOf(purchase.getValue()))) {
                try {
                    items.add(new JSONObject(purchase.getKey()).getString("productId"));
                } catch (JSONException e) {
                    Ln.w(e, "Purchase without a product: %s", purchase.getKey());
                }
            }
        }
        mUnconsumedItems = items;
    }

    /** Null until checkForUnconsumedItems has asked the store. */
    @Override
    public List<String> getUnconsumedItems() {
        return mUnconsumedItems;
    }

    private boolean verified(String purchaseData, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mLicenceKey, Base64.DEFAULT))));
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Ln.w(e, "Purchase signature does not verify: %s", purchaseData);
            return false;
        }
    }
}
