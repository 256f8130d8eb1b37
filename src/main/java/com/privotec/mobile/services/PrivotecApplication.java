/*
 * Builds the dependency injector from the application context when the process starts and injects
 * this object's configuration service field; any exception is swallowed and only printed when
 * Cocos2dx logging is on, so the field can stay null.
 */
package com.privotec.mobile.services;

import androidx.multidex.MultiDexApplication;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.di.DIModule;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PrivotecApplication extends MultiDexApplication
{
    @Inject
    ConfigurationService configurationService;

    @Override
    public void onCreate()
    {
        super.onCreate();

        try
        {
            Injector injector = DI.createInjector(new DIModule(getApplicationContext()));
            // Fills the @Inject field on this existing object, since the platform, not the
            // injector, constructs the Application.
            injector.injectMembers(this);
        }
        catch (Exception ex)
        {
            if (Cocos2dxActivity.LOG_ENABLE) {
                System.out.println("PrivotecApplication - Injector failed.");
            }
        }
    }
}
