/*
 * Single-method contract for anything that reports an eCPM as a float.
 */
package com.privotec.publishingsdk.services;

public interface EcpmProvider {
    public float getEcpm();
}
