// Stand-in for Amazon In-App Purchasing's PurchasingService: the Amazon Appstore on this device, unpaid unless a test says otherwise.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = false;

    private static final UserData user = new UserData("user1", "US");
    private static final Map<String, Product> products = new LinkedHashMap<>();
    private static final Map<String, Receipt> owned = new LinkedHashMap<>();
    private static final Set<String> forSale = new HashSet<>();
    private static boolean supported = true;
    private static PurchasingListener listener;
    private static int requests;
    /** Receipt ids the app reported as fulfilled. */
    public static final List<String> fulfilled = new ArrayList<>();

    /** The store lists the sku, e.g. ("..._coins", CONSUMABLE, "$0.99", "Coins"). */
    public static synchronized void addProduct(String sku, ProductType type, String price, String title) {
        products.put(sku, new Product(sku, type, price, title));
    }

    /** The user already bought the sku: its receipt comes with the purchase updates. */
    public static synchronized void setOwned(String sku) {
        owned.put(sku, newReceipt(sku));
    }

    /** The next purchase of the sku succeeds. */
    public static synchronized void sellNext(String sku) {
        forSale.add(sku);
    }

    /** In-app purchasing is not supported on this device. */
    public static synchronized void setSupported(boolean isSupported) {
        supported = isSupported;
    }

    public static synchronized void reset() {
        products.clear();
        owned.clear();
        forSale.clear();
        fulfilled.clear();
        supported = true;
        listener = null;
    }

    private static Receipt newReceipt(String sku) {
        return new Receipt("receipt-" + sku + "-" + (++requests), sku, products.get(sku).getProductType(), new Date());
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /**
     * The context is unused here, unlike the Amazon SDK, which needs it.
     */
    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * Returns nothing and always answers SUCCESSFUL with the fixed user, whereas the Amazon SDK
     * returns a RequestId and can report failure.
     */
    public static synchronized void getUserData() {
        PurchasingListener to = listener;
        post(() -> to.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, user)));
    }

    public static synchronized void getProductData(Set<String> skus) {
        Map<String, Product> found = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (products.containsKey(sku)) {
                found.put(sku, products.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        ProductDataResponse.RequestStatus status = supported ? ProductDataResponse.RequestStatus.SUCCESSFUL
                : ProductDataResponse.RequestStatus.NOT_SUPPORTED;
        PurchasingListener to = listener;
        post(() -> to.onProductDataResponse(new ProductDataResponse(status, unavailable, supported ? found : new HashMap<>())));
    }

    public static synchronized void purchase(String sku) {
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
        Receipt receipt = null;
        if (!products.containsKey(sku)) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (owned.containsKey(sku) && products.get(sku).getProductType() != ProductType.CONSUMABLE) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else if (forSale.remove(sku)) {
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
            receipt = newReceipt(sku);
            if (receipt.getProductType() != ProductType.CONSUMABLE) {
                owned.put(sku, receipt);
            }
        }
        PurchaseResponse response = new PurchaseResponse("request-" + (++requests), status, user, receipt);
        PurchasingListener to = listener;
        post(() -> to.onPurchaseResponse(response));
    }

    /**
     * The reset flag is ignored and every owned receipt comes back each time with hasMore false;
     * in the Amazon SDK, reset false gives only receipts since the last call.
     */
    public static synchronized void getPurchaseUpdates(boolean reset) {
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user,
                new ArrayList<>(owned.values()), false);
        PurchasingListener to = listener;
        post(() -> to.onPurchaseUpdatesResponse(response));
    }

    /**
     * Only records the receipt id and ignores the result, which the Amazon SDK reports to the
     * Appstore.
     */
    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        fulfilled.add(receiptId);
    }
}
