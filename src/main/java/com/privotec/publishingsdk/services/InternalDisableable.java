/*
 * Internal contract for services that can be disabled and later reset.
 */
package com.privotec.publishingsdk.services;

public interface InternalDisableable {
    public void disable ();
    public void reset ();
}
