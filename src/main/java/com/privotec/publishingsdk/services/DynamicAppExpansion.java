/*
 * Marker interface that declares no methods.
 */
package com.privotec.publishingsdk.services;

public interface DynamicAppExpansion {
}
