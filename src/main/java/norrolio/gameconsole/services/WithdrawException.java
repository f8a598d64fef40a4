/*
 * Checked exception whose message reports the requested withdrawal amount and the current balance.
 */
package norrolio.gameconsole.services;

import com.dalrodex.utils.AndroidUtils;

public class WithdrawException extends Exception {
    private static final long serialVersionUID = 5815100695110363127L;

    public WithdrawException(int amount, int balance) {
        super(AndroidUtils.usFormat("Cannot withdraw %d - current balance: %d", amount, balance));
    }
}
