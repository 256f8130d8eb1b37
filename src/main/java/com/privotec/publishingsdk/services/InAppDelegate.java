/*
 * Contract for starting purchases, by product id or for a credit cost in a currency, checking
 * price and sale readiness, reading balances and naming the scene.
 */
package com.privotec.publishingsdk.services;

public interface InAppDelegate {
    public void purchase(String inAppID);
    public void purchase(String inAppID, int costInCredit, String currencyID);

    public String getPriceString(String inAppID);
    public boolean isReadyForSale(String inAppID);
    public boolean isReadyForSale(String itemID, int cost, String currencyID);
    public int getCurrencyBalance(String currencyID);

    /**
     *
     * @return the scene name, for analytics only.
     */
    public String getSceneName();
}
