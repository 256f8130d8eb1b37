/*
 * Named consent form variants: NONE, NO_PURCHASE and ANY.
 */
package com.privotec.publishingsdk.services;

public enum ConsentFormType {
    NONE, NO_PURCHASE, ANY
}
