package com.privotec.publishingsdk.core;

public interface Connector {
	boolean startDownload(final String url, final String filePath, final boolean checkPath);
	int getDownloadPercentage();
	ConnectorStatus getStatus();
}
