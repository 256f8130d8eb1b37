/*
 * Status type passed with content load failures; it declares no constants.
 */
package com.privotec.publishingsdk.services;

public enum LoadingStatus {
}
