/*
 * Holds one process-wide Guice injector, built on the first createInjector call. Later calls
 * return that same injector and ignore the modules they pass. getRootInjector returns it, or null
 * before any createInjector call.
 */
package com.privotec.mobile.acs.services.di;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DI {
    private static Injector rootInjector;

    public static Injector createInjector(AbstractModule module, Module... modules) {
        if (rootInjector == null) {
            List<Module> vals = new ArrayList<>();
            // The single module goes first, then the varargs in their given order.
            vals.add(module);
            vals.addAll(Arrays.asList(modules));
            rootInjector = Guice.createInjector(vals);
        }
        return rootInjector;
    }
    public static Injector createInjector(Module... modules){
        if ( rootInjector == null){
            List<Module> vals = new ArrayList<>();
            vals.addAll(Arrays.asList(modules));
            rootInjector = Guice.createInjector(vals);
        }

        return rootInjector;
    }
    public static Injector getRootInjector() {
        return rootInjector;
    }
}
