package norrolio.publicsdk;

/**
 * Passed to chargeCoins(). Both methods receive the amount that was requested and the item ID
 * reported by the account service.
 */
public interface ChargeCoinsCallback {
    /**
     * Notifies the game when coins have been successfully charged
     * @param transactionId Holds the unique transaction ID for the charged currency
     * @param amountCharged Specifies the amount of coins that were charged
     * @param chargeItem Specifies the item that was bought
     */
	public void onSuccess(String transactionId, int amountCharged, String chargeItem);
	
	/**
	 * Notifies the game when there was a failure in charging coins
     * @param transactionId Holds the unique transaction ID for the failed transaction
     * @param amountToCharge Specifies the amount of coins that were to be charged
     * @param chargeItem Specifies the item that was tried to be bought
	 */
	public void onFail(String transactionId, int amountToCharge, String chargeItem);
}
