/*
 * Contract for the user id and whether a bundle name counts as a local app.
 */
package com.privotec.publishingsdk.services;

public interface UserData {

	boolean isLocalApp(String bundleName);

	String getUserId();
}
