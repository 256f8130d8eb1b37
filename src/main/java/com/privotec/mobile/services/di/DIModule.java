/*
 * Guice module that wires the app's services. It binds a single ApplicationService built from the
 * given context, binds the banners interface to its PSDK implementation, and binds an in-app
 * purchase service chosen by the configured store.
 */
package com.privotec.mobile.services.di;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.IBannersServiceWrapper;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.acs.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.mobile.acs.services.billing.google.GoogleInAppPurchaseService;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;

public class DIModule extends AbstractModule {
    private final Context context;

    public DIModule(Context context) {
        this.context = context;
    }

    @Override
    protected void configure() {
        // toInstance binds this one object, so every injection receives the same
        // ApplicationService.
        bind(ApplicationService.class).toInstance(new ApplicationService(context));
        bind(IBannersServiceWrapper.class).to(PSDKBannersServiceWrapper.class);
        // The provider runs on the first request, and the Singleton scope caches its result, so
        // the store check runs once.
        bind(InAppPurchaseServiceBase.class).toProvider(new Provider<InAppPurchaseServiceBase>() {
            // Guice injects the members of a provider instance passed to toProvider, which fills
            // this injector field.
            @Inject Injector injector;

            public InAppPurchaseServiceBase get() {
                // Only a store value equal to "amazon", in any letter case, picks Amazon; null or
                // any other value falls back to Google, since calling equalsIgnoreCase on the
                // literal accepts null.
                if ("amazon".equalsIgnoreCase(injector.getInstance(ConfigurationService.class).get("store"))) {
                    return injector.getInstance(AmazonInAppPurchaseService.class);
                }
                return injector.getInstance(GoogleInAppPurchaseService.class);
            }
        }).in(Singleton.class);
    }
}
