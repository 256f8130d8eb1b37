/*
 * Kinds of resume passed to lifecycle delegates' onResume: none, a plain resume, a new session, or
 * an app restart.
 */
package com.privotec.publishingsdk.core;

public enum AppLifeCycleResumeState {
    ALCRS_NONE, ALCRS_RESUME, ALCRS_NEW_SESSION, ALCRS_RESTART_APP
}
