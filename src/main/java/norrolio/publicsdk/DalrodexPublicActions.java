package norrolio.publicsdk;

import android.content.ActivityNotFoundException;
import android.content.Context;

import com.dalrodex.utils.Ln;

import java.util.concurrent.Exchanger;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.account.ApplicationNotFoundException;
import norrolio.common.services.account.IAccountService;

public class DalrodexPublicActions {

    /**
     * Deposits {@code amount} coins into players account.
     * 
     * @param amount Amount of coins to be deposited
     */
    public static void depositCoins(int amount) {
        IAccountService accountService = DalrodexSdk.getAccountService();
        // Deposit, charge and balance query all use the same "dalrodex_coins" currency key.
        accountService.earnCoins("dalrodex_coins", amount);
    }
    
    /**
     * Charge {@code amount} coins for the purchase.
     * 
     * @param amount - amount of coins to be charged
     * @param chargeItem - title of item that is being purchased
     * @param callback - callback upon which will inform if the charge was successful
     */
    public static String chargeCoins(final int amount, String chargeItem, final ChargeCoinsCallback callback) {
    	IAccountService accountService = DalrodexSdk.getAccountService();
    	
    	IAccountService.SpendCoinsCallback spendCoinsCallback = new IAccountService.SpendCoinsCallback() {
    		
			@Override
			public void onSpendFailed(String transactionId, String itemId, int reason) {
				// The failure reason code is dropped; the callback gets the requested amount, not
				// a charged one.
				callback.onFail(transactionId, amount, itemId);
				// call callback with failed action
			}
			
			@Override
			public void onSpendCompleted(String transactionId, String itemId) {
				callback.onSuccess(transactionId, amount, itemId);
			}
		};
    	return accountService.spendCoins("dalrodex_coins", chargeItem, amount, spendCoinsCallback);    	    	
    }
    
    /**
     * Exactly like chargeCoins() but waits until it knows wheter the 
     * charge was successfull. Once it knows, it returns true or false 
     * respectively. This method is blocking.
     * Do NOT call it from the main thread as it will make your application
     * not responsive.
     * 
     * @param amount
     * @param chargeItem
     * @return true if chargeCoins was successfull
     */
    public static boolean chargeCoinsSync(final int amount, String chargeItem) {
    	// A two-party rendezvous: the calling thread blocks in exchange() until a callback calls
    	// exchange() too. The exchanged values are ignored.
    	final Exchanger<Integer> exchanger = new Exchanger<Integer>();
    	// A one-element array, so the anonymous callback can write the result.
    	final boolean[] state = new boolean[1];
    	chargeCoins(amount, chargeItem, new ChargeCoinsCallback() {
			
			@Override
			public void onSuccess(String transactionId, int amountCharged, String chargeItem) {
				try {
					// Set before exchange() so the waiting thread sees it after its own exchange()
					// returns.
					state[0] = true;
					exchanger.exchange(Integer.valueOf(42));
				} catch (InterruptedException e) {
					Ln.d(e);
				}
			}
			
			@Override
			public void onFail(String transactionId, int amountToCharge, String chargeItem) {
				try {
					exchanger.exchange(Integer.valueOf(42));
				} catch (InterruptedException e) {
					Ln.d(e);
				}				
			}
		});
    	
    	try {
			exchanger.exchange(Integer.valueOf(41));
		} catch (InterruptedException e) {
			Ln.d(e);
		}
    	
    	return state[0];
    }
    
    public static int queryCoinBalance() {
    	IAccountService accountService = DalrodexSdk.getAccountService();
    	return accountService.queryCoinBalance("dalrodex_coins");
    }

    public static boolean isBadgeUnlocked(String badgeId) {
        final IAccountService accountService = DalrodexSdk.getAccountService();
        try {
            // A false result also means the application could not be found; the exception is only
            // logged.
            return accountService.isBadgeUnlocked(badgeId);
        } catch (ApplicationNotFoundException e) {
            Ln.e(e, "PublicSdk isBadgeUnlocked failure!");
            return false;
        }
    }

    /** Unlocks a badge */
    public static void unlockBadge(String badgeId) {
    	final IAccountService accountService = DalrodexSdk.getAccountService();
		try {
			// A missing application is only logged; the caller gets no error.
			accountService.unlockBadge(badgeId);
		} catch (ApplicationNotFoundException e) {
			Ln.e(e, "PublicSdk unlockBadge failure!");
		} 
    }

    /** Shows Apps and Games Catalog */
    public static void showCatalog(Context context) {
        try {
            // If no activity can handle the request, this logs and returns without error. The same
            // holds for showGamePage and showDrawer.
            DalrodexSdk.showCatalog(context, null);
        } catch (ActivityNotFoundException e) {
            Ln.e(e, "PublicSdk showCatalog failure!");
        }
    }

    /** Shows Game Page */
    public static void showGamePage(Context context) {
        try {
            DalrodexSdk.showGamePage(context, null);
        } catch (ActivityNotFoundException e) {
            Ln.e(e, "PublicSdk showGamePage failure!");
        }
    }

    /** Shows Drawer */
    public static void showDrawer(Context context) {
        try {
            DalrodexSdk.showDrawer(context, null);
        } catch (ActivityNotFoundException e) {
            Ln.e(e, "PublicSdk showDrawer failure!");
        }
    }

}
