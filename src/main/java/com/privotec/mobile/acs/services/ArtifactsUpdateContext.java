/*
 * Carries the state of one artifact update run: the repository directory and the updated and
 * failed flags. createContext must inject members before calling init, because init reads the
 * injected ApplicationService when no directory was given.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.di.DI;

import java.io.File;

public class ArtifactsUpdateContext {
    public boolean updated;
    public File repositoryHome;
    public boolean failed = false;


    @Inject
    private ApplicationService applicationService;

    private ArtifactsUpdateContext(File repositoryHome) {
        updated = false;
        this.repositoryHome = repositoryHome;
    }

    private void init() {
        if (repositoryHome == null) {
            // The millisecond timestamp gives each new context its own directory, such as
            // "repository.<millis>" under the external files directory.
            repositoryHome = new File(applicationService.getExternalFilesDir(), "repository" + "." + System.currentTimeMillis());
        }
    }

    public static ArtifactsUpdateContext createContext(File repositoryHome) {
        ArtifactsUpdateContext artifactsUpdateContext = new ArtifactsUpdateContext(repositoryHome);
        DI.getRootInjector().injectMembers(artifactsUpdateContext);
        artifactsUpdateContext.init();
        return artifactsUpdateContext;
    }
}
