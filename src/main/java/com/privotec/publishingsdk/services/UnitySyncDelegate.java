/*
 * Sends a method name and string value, with or without a string reply.
 */
package com.privotec.publishingsdk.services;

public interface UnitySyncDelegate {
    public String sendSyncMessageWithReturn(String method, String value);
    public void sendSyncMessage(String method, String value);
}
