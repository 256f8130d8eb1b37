/*
 * Lifecycle states a RuntimeConfig reports through getStatus.
 */
package com.privotec.publishingsdk.services;

public enum RuntimeConfigStatus {
	NotInitialized,
	Initialized,
	Downloading,
	Installing,
	Aborted,
	Done,
	Error
}
