/*
 * Native declarations for reading and writing named scores and for querying currency balances;
 * their bodies are supplied through JNI.
 */
package com.privotec.mobile.acs.services;

public class GameDataManagerWrapperJni {
    public native boolean scoreExists(String name);
    public native void setScore(String name, int value);
    public native int getScore(String name);
    public native boolean balanceExists(String currency);
    public native int getCurrencyBalance(String currency);
}
