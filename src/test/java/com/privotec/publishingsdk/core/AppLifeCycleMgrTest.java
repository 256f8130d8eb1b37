package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.privotec.publishingsdk.services.ConsentFormType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLifeCycleMgrTest {

    static class NoStartupDelegate implements StartupDelegate {
        public void onConfigurationReady() { }
        public void onPSDKReady() { }
        public void onRemoteConsentModeReady(ConsentFormType isGDPRNeeded) { }
    }

    @After
    public void tearDown() {
        if (ServiceManager.instance() != null)
            ServiceManager.instance().getAppLifeCycleMgr().onDestroy();
    }

    @Test
    public void sessionDetection() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceManager sm = ServiceManager.start(activity, new NoStartupDelegate(), null);
        assertNotNull(sm);
        AppLifeCycleMgr mgr = sm.getAppLifeCycleMgr();
        mgr.setConfigParams(1, 3600, 8);

        assertEquals(AppLifeCycleResumeState.ALCRS_RESTART_APP, mgr.onResume());
        assertEquals(AppLifeCycleResumeState.ALCRS_NONE, mgr.onResume());
        mgr.onPaused();
        assertEquals(AppLifeCycleResumeState.ALCRS_RESUME, mgr.onResume());
        mgr.onPaused();
        Thread.sleep(2100);
        assertEquals(AppLifeCycleResumeState.ALCRS_NEW_SESSION, mgr.onResume());
        assertEquals(2, mgr.getSessionNumber());
    }
}
