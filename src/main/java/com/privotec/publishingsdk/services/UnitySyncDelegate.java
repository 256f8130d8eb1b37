package com.privotec.publishingsdk.services;

public interface UnitySyncDelegate {
    public String sendSyncMessageWithReturn(String className, String functionName);
    public void sendSyncMessage(String className, String functionName);
}
