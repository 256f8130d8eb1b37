// Stand-in for Amazon In-App Purchasing's FulfillmentResult.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    /**
     * Only FULFILLED here; Amazon's SDK also has UNAVAILABLE.
     */
    FULFILLED
}
