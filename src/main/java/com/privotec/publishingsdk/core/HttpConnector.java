/*
 * Sends JSON posts and downloads resources over a scheme fixed at construction: plain HTTP, or
 * HTTPS when the global configuration asks for it. Each request first goes through
 * getResourcePath, which forces that scheme onto the URL. Over HTTPS, verifyCertificate may
 * install a per-connection trust manager and hostname verifier before connect() is called. File
 * downloads record progress in mTotal and mContentLength and the outcome in mStatus. They also
 * publish the live connection in mConnection, so another thread can poll progress, read headers or
 * call cancel. All of this state is overwritten by each call, so the getters describe the most
 * recent download only.
 */
package com.privotec.publishingsdk.core;

import android.os.StatFs;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpConnector implements Connector {
	private static final String TAG = HttpConnector.class.getSimpleName();

	/**
	 * Taken from the Content-Length of the last 200 file download. It is -1 when the server sends
	 * no usable length and 0 before any download.
	 */
	private int mContentLength;
	/**
	 * Bytes written to the destination file so far by the current or last file download.
	 */
	private int mTotal;
	private ConnectorStatus mStatus = ConnectorStatus.NotInitialized;
	/**
	 * Set to true when there is too little free space or a download throws an IOException. It is
	 * not cleared when a new download starts; only the catch block in downloadToFile reassigns it.
	 */
	private boolean mHadIOException = false;
	/**
	 * Volatile because cancel, isDownloadingToFile and getHeader may read it from another thread.
	 * It is non-null while a file is streaming, after a 304, or after a string download received a
	 * response.
	 */
	private volatile HttpURLConnection mConnection = null;
	/**
	 * Polled between buffer reads in downloadToFile; cancel sets it from another thread.
	 */
	private volatile boolean mIsCancelled = false;

    private final boolean mWorkWithHttps;
    private final String mUrlPrefix;
    private Map<String, List<String>> mResponseHeaders;
    /**
     * Stays at 500 until a download receives a real status line.
     */
    private int mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;

    //ctor
    public HttpConnector()
    {
        // The scheme is read once, so changing the global setting later does not affect an
        // existing instance.
        mWorkWithHttps = ((GlobalData)ServiceManager.instance().getGlobalData()).doesWorkWithHttps();
        mUrlPrefix = mWorkWithHttps?"https://":"http://";
    }

    /**
     * Returns the status code with the body joined into one string, or null on any exception. For
     * codes of 400 and above the body comes from the error stream.
     */
    public Pair<Integer,String> postData(String aResource, String data, int timeout, boolean verifyCert) {

        StringBuilder response = new StringBuilder();

        try
        {
            String urlStr = getResourcePath(aResource);
            URL url = new URL(urlStr);
            // openConnection does not contact the server yet, so TLS setup and every request
            // property below must come before connect().
            HttpURLConnection myconn = (HttpURLConnection) url.openConnection();

            if (mWorkWithHttps) {
                Log.d(TAG, "postData add trust mgr");
                verifyCertificate((HttpsURLConnection) myconn, verifyCert);
            } else {
                Log.d(TAG, "postData not adding trust mgr");
            }

            myconn.setRequestMethod("POST");

            // The length is counted in UTF-8 bytes, not chars; for example "é" is one char but two
            // bytes.
            byte[] body = data.getBytes("UTF-8");
            myconn.setRequestProperty("content-type", "application/json");
            myconn.setRequestProperty("content-length", Integer.toString(body.length));

            myconn.setConnectTimeout(timeout);
            myconn.setReadTimeout(timeout);

            myconn.setUseCaches(false);

            myconn.setDoOutput(true);
            myconn.connect();

            DataOutputStream wr = new DataOutputStream(myconn.getOutputStream());
            wr.write(body);
            wr.flush();
            wr.close();

            BufferedReader br = null;

            // getErrorStream can return null when the server sent no body, so an empty stream is
            // used instead and the read loop ends at once.
            InputStream in = myconn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? myconn.getInputStream() : myconn.getErrorStream();
            br = new BufferedReader(new InputStreamReader(in != null ? in : new ByteArrayInputStream(new byte[0])));

            String input;

            try{
                // readLine drops line terminators, so a multi-line body comes back with its lines
                // joined and no newlines.
                while ((input = br.readLine()) != null){
                    response.append(input);
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.out.println(response.toString());
            int retCode = myconn.getResponseCode();
            return new Pair<Integer, String> (retCode, response.toString());
        } catch (MalformedURLException ex) {
            Log.e(TAG, "postData MalformedURLException: " + ex.getMessage());
        }
        catch (Exception e)
        {
            Log.e(TAG, "postData IOException: " + e.getMessage());
        }

        return null;
    }

    /**
     * Unlike the overload above, this one sets no timeouts and returns only the body. For error
     * codes getInputStream throws, and the method returns null.
     */
    public String postData(String aResource, String data, Map<String, String> headerFields, boolean verifyCert) {

        StringBuilder response = new StringBuilder();

        try
        {
            String urlStr = getResourcePath(aResource);
            URL url = new URL(urlStr);
            HttpURLConnection myconn = (HttpURLConnection) url.openConnection();

            if (mWorkWithHttps) {
                verifyCertificate((HttpsURLConnection) myconn, verifyCert);
            }

            myconn.setRequestMethod("POST");

            byte[] body = data.getBytes("UTF-8");
            myconn.setRequestProperty("content-type", "application/json");
            myconn.setRequestProperty("content-length", Integer.toString(body.length));

            myconn.setUseCaches(false);

            myconn.setDoOutput(true);

            // request properties can only be set before connecting
            if (headerFields != null) {
                for (Map.Entry<String, String> entry : headerFields.entrySet()) {
                    myconn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            myconn.connect();

            DataOutputStream wr = new DataOutputStream (myconn.getOutputStream());
            wr.write(body);
            wr.flush();
            wr.close();

            BufferedReader br = null;

            br = new BufferedReader(new InputStreamReader(myconn.getInputStream()));

            String input;

            try{
                while ((input = br.readLine()) != null){
                    response.append(input);
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.out.println(response.toString());

            return response.toString();
        } catch (MalformedURLException ex) {
            Log.e(TAG, "postData MalformedURLException: " + ex.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "postData IOException: " + e.getMessage());
        }

        return null;
    }

    @Override
    public boolean startDownload(String aResource, String aDestDir, boolean verifyCert) {
        // Takes the file name from the last path segment and drops any query string. For example,
        // "h/dir/file.zip?alt=media" becomes "file.zip?alt=media" and then "file.zip". With no
        // '/', lastIndexOf gives -1 and the whole string is kept.
        String lastPart = aResource.substring(aResource.lastIndexOf('/') + 1);
        //lastPart may carry a query string (e.g. "name?alt=media")
        //the part after '?' must be ignored!
        if (lastPart.contains("?")){
            lastPart = lastPart.substring(0, lastPart.indexOf("?"));
        }
        String destination = aDestDir + "/" + lastPart;

        return downloadToFile(aResource, destination, null, verifyCert);
    }

	public boolean startDownload(String aResource, String aDestDir) {
        return startDownload(aResource, aDestDir, false);
	}

    public boolean startDownload(String aResource, String aDestDir, Map<String, String> headerFields, boolean verifyCert) {
        // This overload does not strip a query string, so "a/b.zip?x=1" is saved as "b.zip?x=1".
        String destination = aDestDir + "/" + aResource.substring(aResource.lastIndexOf('/') + 1);

        return downloadToFile(aResource, destination, headerFields, verifyCert);
    }

	public boolean downloadToFile(String aResource, String aDestination) {
		return downloadToFile(aResource, aDestination, null, false);
	}

    public boolean downloadToFile(String aResource, String aDestination, boolean verifyCert) {
        return downloadToFile(aResource, aDestination, null, verifyCert);
    }

    /**
     * Replaces the socket factory and hostname verifier of this single connection only; the
     * process-wide defaults stay untouched.
     */
    private void verifyCertificate(final HttpsURLConnection connection,
                                   final boolean shouldVerifyCert)
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        // The platform's default trust manager validates the certificate chain
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        factory.init((KeyStore) null);
        // Only the first trust manager is used, and it is cast to X509TrustManager.
        final X509TrustManager defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];

        // Trust manager that can additionally check the certificate issuer
        final TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {
            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException{

            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                // The default chain validation runs first; if it throws, the issuer test below
                // never runs.
                defaultTrustManager.checkServerTrusted(certs, authType);
                // Require an Amazon issued certificate when asked to verify
                if (shouldVerifyCert) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("Certificate for connection with url:");
                    builder.append(connection.getURL().toString());
                    builder.append(" and CertNames:");
                    boolean foundCertToCheck = false;

                    for (X509Certificate cert : certs) {
                        if (cert.getIssuerDN().getName().toLowerCase().contains("amazon")){
                            builder.append(cert.getIssuerDN().getName());
                            builder.append("...");
                            foundCertToCheck = true;
                        }
                    }

                    if (foundCertToCheck == false) {
                        Log.d(TAG, "TrustManager::checkServerTrusted - FAILED");
                        builder.append(" ..FAILED!");
                        throw new CertificateException(builder.toString());
                    } else {
                        Log.d(TAG, "TrustManager::checkServerTrusted - SUCCESS");
                        builder.append(" ..SUCCESS!");
                        Log.v(TAG, builder.toString());
                    }
                }
            }

        }};

        // Install the trust manager
        SSLContext sc = SSLContext.getInstance("SSL");
        // The custom trust manager becomes the only one in this context, so it alone decides
        // server trust for the connection.
        sc.init(null, trustManagers, new SecureRandom());
        connection.setSSLSocketFactory(sc.getSocketFactory());

        // Host name verifier backed by the platform default
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Hostname matching is delegated to whatever default verifier is current when the
                // handshake runs.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }

        };

        // Install the host verifier
        connection.setHostnameVerifier(hostnameVerifier);
    }

    /**
     * Returns true when a 200 body has been fully written to aDestination, or on a 304 where the
     * file is left untouched. It returns false on any other code, on too little space, on
     * cancellation or on an exception.
     */
    public boolean downloadToFile(String aResource, String aDestination, Map<String, String> headerFields, boolean verifyCert) {
        InputStream is = null;
        OutputStream os = null;
        // Cleared up front so that a cancel aimed at an earlier download cannot abort this one.
        mIsCancelled = false;

        HttpURLConnection connection = null;
        try {
            String urlStr = getResourcePath(aResource);
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            // Unlike postData, the trust manager is installed here only when verifyCert is true;
            // otherwise the platform's default TLS handling applies.
            if (mWorkWithHttps && verifyCert) {
                verifyCertificate((HttpsURLConnection) connection, verifyCert);
            }

            if (headerFields != null) {
                for (Map.Entry<String, String> entry : headerFields.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            connection.connect();
            mResponseCode = connection.getResponseCode();
            // On a 304 the connection is kept in mConnection so getHeader can read the response
            // headers, and the finally block leaves that reference in place.
            if (mResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.d(TAG, "resource wasn't modified, no need to download");
                mConnection = connection;
                mStatus = ConnectorStatus.Ready;
                return true;
            } else if (mResponseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG,
                        "startDownload: Server returned HTTP "
                                + connection.getResponseCode() + " "
                                + connection.getResponseMessage());
                mStatus = ConnectorStatus.Failed;
                return false;
            } else {
                // getContentLength is -1 when the header is missing or too large for an int, and
                // in that case the free-space check is skipped.
                mContentLength = connection.getContentLength();
                if (mContentLength > 0) {

                    File file = new File(aDestination);
                    String path = file.getParent();
                    StatFs stat = new StatFs(path);
                    long blockSize = stat.getBlockSize();
                    long availableBlocks = stat.getAvailableBlocks();
                    // Free bytes are block size times available blocks. For example, 4096 × 1000
                    // gives 4,096,000 bytes, so a 5,000,000-byte body is refused. That return
                    // leaves mStatus unchanged.
                    long freeSize = blockSize * availableBlocks;

                    if (freeSize < mContentLength) {
                        //not enough space
                        mHadIOException = true;
                        return false;
                    }
                }

                // Published before streaming starts so that cancel() sees isDownloadingToFile() as
                // true.
                mConnection = connection;
                is = connection.getInputStream();
                os = new FileOutputStream(aDestination);

                byte[] buffer = new byte[4096];
                int bytesRead = 0;
                mTotal = 0;

                while ((bytesRead = is.read(buffer)) != -1) {
                    // Cancellation is noticed only after a read returns, so up to one 4096-byte
                    // buffer more is fetched before the partial file is deleted. mStatus is not
                    // updated on this path.
                    if (mIsCancelled) {
                        os.close();
                        is.close();
                        //delete the file as it is partially downloaded
                        File df = new File(aDestination);
                        if (!df.delete()) {
                            Log.v(TAG, "deletion of : " + aDestination + " failed!");
                        }
                        return false;
                    }

                    mTotal += bytesRead;
                    os.write(buffer, 0, bytesRead);
                }

                os.close();
                is.close();
                // Cleared once the file is complete so isDownloadingToFile() reports false again.
                mConnection = null;
                if (connection != null) {
                    connection.disconnect();
                }

                mStatus = ConnectorStatus.Ready;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "startDownload: " + e.getMessage());
            mStatus = ConnectorStatus.Failed;
            // Any exception marks the status Failed. mHadIOException becomes true only for
            // IOException subclasses such as timeouts or disk errors.
            mHadIOException = (e instanceof IOException);
        } finally {

            // Covers the paths that leave early through an exception or a return before the
            // streams are closed above.
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {

            }
            // The connection reference survives only a successful 304; every other outcome clears
            // it.
            if (mResponseCode != HttpURLConnection.HTTP_NOT_MODIFIED || mStatus != ConnectorStatus.Ready) {
                mConnection = null;
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return false;
    }

    public int getResponseCode(){
        return mResponseCode;
    }

    /**
     * Returns null when no connection is stored, for example after a failed download or a
     * completed file download.
     */
    public String getHeader(String name){
        if (mConnection == null){
            return null;
        } else {
            return mConnection.getHeaderField(name);
        }
    }

    public String startDownload(String aResource, boolean verifyCert) {
        return startDownload(aResource, (Map<String, String>)null, verifyCert);
    }

	public String startDownload(String aResource) {
		return startDownload(aResource, (Map<String, String>)null, false);
	}

    public String startDownload(String aResource, Map<String, String> hdr) {
        return startDownload(aResource, hdr, false);
    }

    private String removeProtocolPrefix(String originalUrl){
        String result = originalUrl;
        int protIndex = originalUrl.indexOf("://");
        if (protIndex == -1){
            //the url does not contain the protocol, return it as is
        } else {
            result = originalUrl.substring(protIndex + "://".length());
        }
        return result;
    }

    private String getResourcePath(String aResource){
        String retVal = aResource;
        if (!(retVal.startsWith("http://")) && !(retVal.startsWith("https://"))) {
            retVal = mUrlPrefix + aResource;
        } else  if (!(retVal.startsWith(mUrlPrefix))) {
            retVal = mUrlPrefix + removeProtocolPrefix(aResource);
        }
        return retVal;
    }

    /**
     * Reads the whole body into memory and returns it for a 200. It returns null for a 304, for
     * any other code and on exceptions, so callers tell these cases apart with getResponseCode.
     * mConnection stays set after a response so getHeader can read it.
     */
    public String startDownload(String aResource, Map<String, String> reqProps, boolean verifyCert) {
        InputStream is = null;

        HttpURLConnection connection = null;
		try {
            String urlStr = getResourcePath(aResource);
            URL url = new URL(urlStr);
			connection = (HttpURLConnection) url.openConnection();
            if (mWorkWithHttps && verifyCert) {
                verifyCertificate((HttpsURLConnection) connection, verifyCert);
            }

            if (reqProps != null) {
                for (Map.Entry<String, String> entry : reqProps.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            connection.connect();
            mResponseCode = connection.getResponseCode();
            if (mResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.d(TAG, "resource wasn't modified, no need to download");
                mConnection = connection;
                return null;
            }else if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG,
                        "startDownload: Server returned HTTP "
                                + connection.getResponseCode() + " "
                                + connection.getResponseMessage());
            } else {
                mConnection = connection;
                is = connection.getInputStream();
                // ByteArrayOutputStream.toString() decodes the bytes with the platform's default
                // charset.
                ByteArrayOutputStream builder = new ByteArrayOutputStream();

                byte[] buffer = new byte[4096];
                int bytesRead = 0;
                // Reset here, but this method never increments it, so getDownloadPercentage does
                // not track string downloads.
                mTotal = 0;

                while ((bytesRead = is.read(buffer)) != -1) {
                    builder.write(buffer, 0, bytesRead);
                }
                return builder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "startDownload: " + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    @Override
	public ConnectorStatus getStatus() {
		return mStatus;
	}

    @Override
	public int getDownloadPercentage() {

		// Before any file download, or after one with a zero length, the size is unknown. A length
		// of -1 passes this check.
		if (mContentLength == 0) {
			// File not opened yet, unknown size.
			return -1;
		}
		// The product is computed in double so that mTotal * 100 cannot overflow an int. For
		// example, 2048 of 8192 bytes gives 25.
		return (int)((((double)mTotal) * 100) / mContentLength);
	}

	public boolean hadIOException() {
		return mHadIOException;
	}

    public boolean isDownloadingToFile() {
        return (mConnection != null);
    }

    /**
     * Only raises the flag, and only once per download. It returns false when no connection is
     * stored, and downloadToFile acts on the flag at its next read.
     */
    public boolean cancel() {
        if(mIsCancelled || !isDownloadingToFile()) {
            return false;
        }
        else {
            mIsCancelled = true;
            return true;
        }
    }

    /**
     * Stays true after a cancel until the next downloadToFile call clears it.
     */
    public boolean isCancelled() {
        return mIsCancelled;
    }

}
