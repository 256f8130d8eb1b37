/*
 * Contract for logging named events with JSON values and reporting purchases, with or without a
 * serial.
 */
package com.privotec.publishingsdk.services;

import org.json.JSONObject;

public interface AppsFlyer {
    boolean logEvent(String eventID, JSONObject eventValue);
    void reportPurchase(String price, String currency);
    void reportPurchase(String price, String currencyCode, String serial);
}
