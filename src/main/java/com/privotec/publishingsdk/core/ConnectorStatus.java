/*
 * Lists the states a connector can be in: not initialized, ready, failed.
 */
package com.privotec.publishingsdk.core;

public enum ConnectorStatus {
    NotInitialized, Ready, Failed
}
