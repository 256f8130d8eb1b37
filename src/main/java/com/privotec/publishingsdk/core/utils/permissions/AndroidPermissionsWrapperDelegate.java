/*
 * Callback that receives permission results as one ';'-separated string of name and True/False
 * pairs.
 */
package com.privotec.publishingsdk.core.utils.permissions;

public interface AndroidPermissionsWrapperDelegate {
    void onRequestPermissionsResult(String result);
}
