package com.ea.android.eadroid.plugin.gcf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ea.android.eadroid.core.AppManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Properties;

/**
 * HttpConnection
 */
public final class HttpConnection implements unnamed.HttpConnection {
	private URL url;
	private int mode;
	private boolean useTimeout;
	private HttpURLConnection connection;

	/**
	 * Create a connection
	 * 
	 * @param url
	 *            url
	 * @param mode
	 *            mode
	 * @param useTimeout
	 *            useTimeout
	 */
	public HttpConnection(String url, int mode, boolean useTimeout) throws IOException {
		// Errors, including the no-network case, are printed and thrown on to the opener.
		try {

			// Checked first, so with no network neither mode, proxy settings nor url are stored.
			if (!hasActiveNetwork()) {
				throw new IOException("No avaliable connection.");
			}
			this.mode = mode;
			this.useTimeout = useTimeout;
			if (url.startsWith("http://10.")) {
				// the host and port of such an url are used as http proxy
				int index = url.indexOf(':', "http://".length());
				String host = null;
				String port = null;
				// With no colon after the 7-character scheme there is no explicit port, so the URL
				// parser supplies the host and the protocol default port, 80 for http.
				if (index == -1) {
					URL parsed = new URL(url);
					host = parsed.getHost();
					port = String.valueOf(parsed.getDefaultPort());
				} else {
					host = url.substring("http://".length(), index);
					// The host runs from index 7 to the colon. The port runs from after the colon
					// to the first slash after the scheme, or to the end when there is no path.
					if (url.indexOf('/', "http://".length()) == -1)
						port = url.substring(index + 1);
					else
						port = url.substring(index + 1,
								url.indexOf('/', "http://".length()));
				}
				// These are system properties, so they outlast this object and apply to later
				// connections in the process that read them.
				Properties prop = System.getProperties();
				prop.put("http.proxySet", "true");
				prop.put("http.proxyHost", host);
				prop.put("http.proxyPort", port);
				// Only the url is stored here; connection stays null until X-Online-Host is set.
				this.url = new URL(url);
			} else { 
				this.url = new URL(url);
				connection = (HttpURLConnection) this.url.openConnection();
				connection.setDoInput(true);
				// mode 1 is read only
				if (mode != 1)
					connection.setDoOutput(true);
				// The 10000 ms limit covers connecting only; no read timeout is set.
				if (useTimeout)
					connection.setConnectTimeout(10000);
			}
		} catch (MalformedURLException exception) {
			exception.printStackTrace();
			throw exception;
		} catch (IOException exception) {
			exception.printStackTrace();
			throw exception;
		}
	}

	/**
	 * True only when an active network exists, reports connected and is in state CONNECTED. A
	 * missing manager or any exception gives false.
	 */
	private static boolean hasActiveNetwork() {
		boolean isNetworkAvailable = false;
		try {
			ConnectivityManager connectivityManager = AppManager
					.getInstance().getActivity()
					.getConnectivityManager();

			if (connectivityManager != null) {
				NetworkInfo networkInfo = connectivityManager
						.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()
						&& networkInfo.getState() == NetworkInfo.State.CONNECTED)
					isNetworkAvailable = true;
			}
		} catch (Exception ex) {
			// Exceptions are swallowed, leaving the result false.
			ex.toString();
		}
		return isNetworkAvailable;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.HttpConnection#openDataInputStream()
	 */
	@Override
	public final DataInputStream openDataInputStream() throws IOException {
		// getInputStream connects and sends the request itself if connect has not been called.
		return new DataInputStream(this.connection.getInputStream());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.HttpConnection#setRequestMethod(java.lang.String)
	 */
	@Override
	public final void setRequestMethod(String method) throws ProtocolException {
		this.connection.setRequestMethod(method);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.HttpConnection#setRequestProperty(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public final void setRequestProperty(final String field, final String value)
			throws IOException {
		// X-Online-Host is never passed on as a header. For a proxy url it rebuilds the
		// connection; otherwise it is dropped.
		if ("X-Online-Host".equals(field)) {
			// a proxy url is replaced by the given online host
			String preServerUri = this.url.toString();
			if (preServerUri.startsWith("http://" + "10.")) {
				if (preServerUri.indexOf('/', "http://".length()) == -1)
					this.url = new URL("http://" + value);
				else {
					// Keeps everything from the first slash after the scheme, so the path and
					// query survive and only the host and port part is replaced by value.
					String uri = preServerUri.substring(preServerUri.indexOf(
							'/', "http://".length()));
					this.url = new URL("http://" + value + uri);
				}
				// After this the stored url no longer starts with the proxy prefix, so a second
				// X-Online-Host call changes nothing.
				this.connection = (HttpURLConnection) this.url.openConnection();
				this.connection.setDoInput(true);
				if (this.mode != 1)
					this.connection.setDoOutput(true);
				if (this.useTimeout)
					this.connection.setConnectTimeout(10000);
			}
		} else
			this.connection.setRequestProperty(field, value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.HttpConnection#openDataOutputStream()
	 */
	@Override
	public final DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(this.connection.getOutputStream());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.ResourceHandle#close()
	 */
	@Override
	public final void close() {
		String logMsg = "Connection " + this.url.toString() + " disconnected.";
		this.connection.disconnect();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.HttpConnection#connect()
	 */
	@Override
	public final int connect() throws IOException {
		String logMsg = "Connection " + this.url.toString() + " established.";
		String value = this.connection
				.getRequestProperty("X-Online-Host");
		if (value != null) {
			logMsg = "Connection X-Online-Host is"
					+ value + ".";
		}
		// Request properties and method must be set before this point; the connection accepts no
		// changes once connected.
		this.connection.connect();

		// getResponseCode blocks until the status line arrives and returns its code, for example
		// 200, or -1 when the response is not valid HTTP.
		int status = this.connection.getResponseCode();
		logMsg = "Connection " + this.url.toString() + " response " + status;

		return status;
	}
}
