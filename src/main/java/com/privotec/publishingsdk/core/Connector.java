/*
 * Download contract with progress percentage and status polling.
 */
package com.privotec.publishingsdk.core;

public interface Connector {
	boolean startDownload(final String url, final String destDir, final boolean verifyCert);
	int getDownloadPercentage();
	ConnectorStatus getStatus();
}
