package com.privotec.publishingsdk.services;

import org.json.JSONObject;

public interface PSDKSingular {
    // logs an event
    // if 'eventParams' object is not needed, set to null
    public void logEvent(String eventID, JSONObject eventParams);
    // report an 'In app purchase' event
    public void reportPurchase(String price, String currencyCode);
    // report the 'tutorial complete' event
    public void reportTutorialComplete();
}
