/*
 * Robolectric tests of the billing service from the game's start to purchase, restore and refund.
 * Three shadows replace the native-facing wrappers and record into static fields: game messages
 * into game, scores into scores and banner state into banners. setUp resets those fields, the
 * BillingClient and PurchasingService states, and the billing classes' mutable statics, so no test
 * sees another's purchases. start selects the store before launch and swaps in analytics that
 * record reported revenue. Both start and each purchase end with settle, which lets the store's
 * answers arrive.
 */
package com.privotec.mobile.acs.services.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.android.billingclient.api.BillingClient;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.GameDataManagerWrapperJni;
import com.privotec.mobile.acs.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mpandroid.CocosStartExample;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** The game's in-app purchases, called as the C++ side calls them, against the store stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InAppPurchaseTest.ShadowActionUtils.class, InAppPurchaseTest.ShadowGameData.class, InAppPurchaseTest.ShadowBanners.class})
public class InAppPurchaseTest {
    // Store product ids; the game refers to the same products as inAppProduct_pack1,
    // inAppProduct_coins and inAppProductRemoveAds.
    static final String PACK = "com.privotec.mpandroid_pack1", COINS = "com.privotec.mpandroid_coins", NO_ADS = "com.privotec.mpandroid_removeads";
    // These are static because the shadow instances are created by Robolectric and have no
    // reference to the test object.
    static final List<String> game = new ArrayList<>();
    static final Map<String, Integer> scores = new HashMap<>();
    static String banners;

    /** The game's C++ side as told by billing. */
    @Implements(ActionUtilsWrapperJni.class)
    public static class ShadowActionUtils {
        /**
         * The second argument is the result code; the tests expect 0 for a completed purchase.
         */
        @Implementation protected void inAppPurchaseComplete(String productId, int result) { game.add("complete " + productId + " " + result); }
        @Implementation protected void inAppPurchaseRefund() { game.add("refund"); }
        @Implementation protected void newPurchase(String productId) { game.add("newPurchase " + productId); }
    }

    @Implements(GameDataManagerWrapperJni.class)
    public static class ShadowGameData {
        @Implementation protected boolean scoreExists(String name) { return scores.containsKey(name); }
        @Implementation protected void setScore(String name, int value) { scores.put(name, value); }
        @Implementation protected int getScore(String name) { return scores.get(name); }
    }

    @Implements(PSDKBannersServiceWrapper.class)
    public static class ShadowBanners {
        @Implementation protected boolean show() { banners = "shown"; return true; }
        @Implementation protected void hide() { banners = "hidden"; }
    }

    private ActivityController<MainActivity> controller;
    private final List<String> revenue = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        game.clear();
        scores.clear();
        BillingClient.reset();
        PurchasingService.reset();
        // The reset reaches only static, non-final fields. Maps are cleared in place, booleans are
        // set to false, and other object fields except Strings are set to null. Strings and
        // non-boolean primitives keep their values.
        for (Class<?> c : new Class<?>[] {InAppPurchaseServiceBase.class, AmazonInAppPurchaseService.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                if (f.get(null) instanceof Map) ((Map<?, ?>) f.get(null)).clear();
                else if (f.getType() == boolean.class) f.set(null, false);
                else if (!f.getType().isPrimitive() && f.getType() != String.class) f.set(null, null);
            }
        }
    }

    @After
    public void tearDown() {
        // pause, stop and destroy run in order so the activity goes through the whole shutdown
        // lifecycle. controller is set only in start, so every test must call start.
        controller.pause().stop().destroy();
    }

    /** The game starts with the given store; returns the purchase service once the store has answered. */
    private InAppPurchaseServiceBase start(String store) throws Exception {
        CocosStartExample.startApplication();
        // The store is set before launch because the billing service is picked for that store
        // while the game starts.
        DI.getRootInjector().getInstance(ConfigurationService.class).set("store", store);
        controller = CocosStartExample.launch();
        ServiceManager sm = ServiceManager.instance();
        // Analytics is replaced after launch, so only revenue reported from here on lands in the
        // revenue list.
        ReflectionHelpers.setField(sm, "mAnalytics", sm.new AnalyticsFake() {
            @Override public void reportPurchase(String price, String currency, String sku) { revenue.add(price + " " + currency + " " + sku); }
        });
        // The store answers asynchronously, so the product query and any restore must have
        // finished before the instance is returned.
        settle();
        return InAppPurchaseServiceBase.getInstance();
    }

    private static void settle() throws InterruptedException {
        // Twenty rounds of idle plus 50 ms, about 1 s in all, with no early exit, unlike a
        // condition wait.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void pricesComeFromTheStore() throws Exception {
        BillingClient.addProduct(PACK, "€1.99", "EUR", 1990000);
        InAppPurchaseServiceBase billing = start("google");

        assertEquals("€1.99", billing.getProductPriceAndCurrencyString("inAppProduct_pack1"));
        // The last addProduct argument is read as micros: 1990000 / 1000000 = 1.99.
        assertEquals(1.99f, billing.getProductPrice("inAppProduct_pack1"), 0.001);
        assertEquals("EUR", billing.getProductCurrencyCode("inAppProduct_pack1"));
    }

    @Test
    public void googlePurchaseIsAcknowledgedReportedAndOwned() throws Exception {
        BillingClient.addProduct(PACK, "€1.99", "EUR", 1990000);
        // sellNext makes the following purchase of PACK succeed; without it, the purchase fails,
        // as in the next test.
        BillingClient.sellNext(PACK);
        InAppPurchaseServiceBase billing = start("google");
        assertTrue(billing.isAvailableForPurchase("inAppProduct_pack1"));
        // Messages sent during start are dropped so the checks below see only what the purchase
        // caused.
        game.clear();

        billing.purchase("inAppProduct_pack1");
        settle();

        assertEquals(1, BillingClient.acknowledged.size());
        // Revenue is reported with the price 1.99, the currency and the store sku, not the game's
        // product name.
        assertEquals("[1.99 EUR " + PACK + "]", revenue.toString());
        assertTrue(billing.isPurchased("inAppProduct_pack1"));
        assertTrue(game.contains("complete inAppProduct_pack1 0"));
    }

    @Test
    public void googlePurchaseWithoutSaleFails() throws Exception {
        BillingClient.addProduct(PACK, "€1.99", "EUR", 1990000);
        InAppPurchaseServiceBase billing = start("google");
        game.clear();

        billing.purchase("inAppProduct_pack1");
        settle();

        assertTrue(BillingClient.acknowledged.isEmpty());
        assertTrue(revenue.isEmpty());
        assertFalse(billing.isPurchased("inAppProduct_pack1"));
        // A failed purchase is expected to reach the game only as a refund, with nothing
        // acknowledged or reported.
        assertEquals("[refund]", game.toString());
    }

    @Test
    public void googleConsumableRaisesTheScoreAndIsConsumed() throws Exception {
        BillingClient.addProduct(COINS, "€0.99", "EUR", 990000);
        BillingClient.sellNext(COINS);
        InAppPurchaseServiceBase billing = start("google");
        game.clear();

        billing.purchase("inAppProduct_coins");
        settle();

        // The coins score starts absent and is expected to be 1 after one purchase.
        assertEquals(Integer.valueOf(1), scores.get("coins"));
        // Every acknowledged purchase is expected to be consumed too, so the coins can be bought
        // again.
        assertEquals(BillingClient.acknowledged, BillingClient.consumed);
        // The game is told of the consumable by its short name, coins, not with a completion
        // message.
        assertEquals("[newPurchase coins]", game.toString());
    }

    @Test
    public void ownedRemoveAdsIsRestoredAtStartAndHidesBanners() throws Exception {
        BillingClient.addProduct(NO_ADS, "€2.99", "EUR", 2990000);
        BillingClient.setOwned(NO_ADS);
        InAppPurchaseServiceBase billing = start("google");

        assertTrue(billing.isPurchased("inAppProductRemoveAds"));
        assertFalse(billing.isPurchased("inAppProduct_pack1"));
        // An owned remove-ads product found at start is expected to hide the banners through the
        // shadowed wrapper.
        assertEquals("hidden", banners);
    }

    @Test
    public void amazonRestoresAndPurchases() throws Exception {
        PurchasingService.addProduct(NO_ADS, ProductType.ENTITLED, "$2.99", "No ads");
        PurchasingService.addProduct(PACK, ProductType.ENTITLED, "$1.99", "Pack 1");
        PurchasingService.setOwned(NO_ADS);
        PurchasingService.sellNext(PACK);
        InAppPurchaseServiceBase billing = start("amazon");
        // Setting store to amazon is expected to select the Amazon implementation.
        assertTrue(billing instanceof AmazonInAppPurchaseService);
        assertTrue(billing.isPurchased("inAppProductRemoveAds"));
        assertEquals("hidden", banners);
        assertFalse(billing.isPurchased("inAppProduct_pack1"));
        game.clear();

        billing.purchase("inAppProduct_pack1");
        settle();

        assertTrue(billing.isPurchased("inAppProduct_pack1"));
        assertTrue(game.contains("complete inAppProduct_pack1 0"));
        // Two fulfilments are expected by the end, across the restored entitlement and the new
        // purchase.
        assertEquals(2, PurchasingService.fulfilled.size());
    }

    @Test
    public void amazonPurchaseKeptOnTheDeviceIsReportedAtStart() throws Exception {
        PurchasingService.addProduct(PACK, ProductType.ENTITLED, "$1.99", "Pack 1");
        File userData = new File(RuntimeEnvironment.getApplication().getDir("privateDir", Context.MODE_PRIVATE), "userData.json");
        // A purchase flag already saved in userData.json before launch is expected to be reported
        // to the game at start.
        Files.write(userData.toPath(), "{\"inAppProduct_pack1\":\"1\"}".getBytes());
        start("amazon");
        assertTrue(game.toString(), game.contains("complete inAppProduct_pack1 0"));
    }

    @Test
    public void amazonStoreWithoutInAppPurchasingSellsNothing() throws Exception {
        PurchasingService.addProduct(PACK, ProductType.ENTITLED, "$1.99", "Pack 1");
        // With in-app purchasing reported as unsupported, no product may be offered for sale.
        PurchasingService.setSupported(false);
        InAppPurchaseServiceBase billing = start("amazon");

        assertFalse(billing.isAvailableForPurchase("inAppProduct_pack1"));
    }
}
