package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

/**
 * Read-only view of the runtime configuration's version, last error and status.
 */
public interface RuntimeConfig {

	String getGldVersion();
	PublishingSDKErrors getPSDKLastError();
	RuntimeConfigStatus getStatus();

	/** Converts a relative path into an absolute path.
	 * @param theEntry the relative path
	 * @return the absolute path
	 */
	String relativeToAbsolute(String theEntry);
}
