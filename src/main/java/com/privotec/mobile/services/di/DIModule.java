package com.privotec.mobile.services.di;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.privotec.mobile.acs.services.ApplicationService;

public class DIModule extends AbstractModule {
    private final Context context;

    public DIModule(Context context) {
        this.context = context;
    }

    @Override
    protected void configure() {
        bind(ApplicationService.class).toInstance(new ApplicationService(context));
    }
}
