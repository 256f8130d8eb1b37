// Stand-in for Amazon In-App Purchasing's PurchaseUpdatesResponse.
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {
    /**
     * Lacks NOT_SUPPORTED, which the Amazon SDK's RequestStatus has.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus requestStatus;
    private final UserData userData;
    private final List<Receipt> receipts;
    private final boolean hasMore;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, UserData userData, List<Receipt> receipts, boolean hasMore) {
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
