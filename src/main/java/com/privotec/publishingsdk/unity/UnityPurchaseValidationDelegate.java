/*
 * Reports a purchase validation result to Unity as a JSON object holding the price, currency,
 * product id and validity, sent through ServiceManager.unitySyncMessage.
 */
package com.privotec.publishingsdk.unity;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.PurchaseValidationDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnityPurchaseValidationDelegate implements PurchaseValidationDelegate {
    @Override
    public void validationResponse(String price, String currency, String productId, Boolean isValid) {

        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("price", price);
        jsonMap.put("currency",currency);
        jsonMap.put("productId", productId);
        jsonMap.put("valid", isValid);

        // JSONObject quotes the string values itself, and the valid flag becomes a JSON boolean.
        JSONObject json = new JSONObject(jsonMap);
        ServiceManager.instance().unitySyncMessage("OnValidateResponse", json.toString());
    }
}
