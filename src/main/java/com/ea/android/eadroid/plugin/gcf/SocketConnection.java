/*
 * Opens a TCP socket to the host and port parsed from a url after checking that a network is
 * connected, and hands out data streams over it. The mode given at construction restricts
 * direction: 1 blocks output, 2 blocks input, and other values allow both. setOption maps small
 * option codes to socket settings. close releases the socket, and the object cannot be used
 * afterwards.
 */
package com.ea.android.eadroid.plugin.gcf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ea.android.eadroid.core.AppManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;

public final class SocketConnection implements unnamed.SocketConnection {
	private Socket socket;
	private int mode;

	public SocketConnection(String url, int mode) throws IOException {
		this.mode = mode;

		try {

			if (!hasActiveNetwork()) {
				throw new IOException("No avaliable connection.");
			}

			URI uri = new URI(url);
			// A url without a port makes getPort() return -1, which Socket rejects, ending in the
			// IOException below.
			this.socket = new Socket(uri.getHost(), uri.getPort());
			String logMsg = "Connection " + uri.toString() + " established.";
		} catch (Exception ex) {
			// Every failure here, including no network, a bad url or a refused connection, becomes
			// an IOException with this same fixed message.
			throw new IOException("URISyntaxException");
		}
	}

	/**
	 * The same test the HTTP connection uses: true only for an active, connected network; any
	 * exception gives false.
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
			ex.toString();
		}
		return isNetworkAvailable;
	}

	@Override
	public final DataInputStream openDataInputStream() throws IOException {
		// mode 2 is write only
		if (this.mode == 2)
			throw new IOException("Connection is write only.");
		String logMsg = "Connection " + this.socket.getInetAddress().getHostAddress() + " openInputStream.";
		
		InputStream inputStream = this.socket.getInputStream();
				return new DataInputStream(inputStream);
	}

	@Override
	public final void setOption(final byte option, final int value)
			throws SocketException {
		// Codes 0 to 4 select the option, and any other code is ignored. For flag options a
		// nonzero value turns the option on.
		switch (option) {
		case 0: // delay
			this.socket.setTcpNoDelay(value != 0);
			break;
		case 1: // linger
			// Linger is enabled for a nonzero value, which then serves as the timeout in seconds;
			// 0 disables it.
			this.socket.setSoLinger(value != 0, value);
			break;
		case 2: // keep alive
			this.socket.setKeepAlive(value != 0);
			break;
		case 3: // receive buffer
			this.socket.setReceiveBufferSize(value);
			break;
		case 4: // send buffer
			this.socket.setSendBufferSize(value);
			break;
		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.SocketConnection#openDataOutputStream()
	 */
	@Override
	public final DataOutputStream openDataOutputStream() throws IOException {
		// mode 1 is read only
		if (mode == 1)
			throw new IOException("Connection is read only.");
		String logMsg = "Connection " + this.socket.getInetAddress().getHostAddress() + " openOutputStream.";
		OutputStream outputStream = this.socket.getOutputStream();
		return new DataOutputStream(outputStream);
	}

	@Override
	public final void close() throws IOException {
		this.socket.close();
		String logMsg = "Connection " + this.socket.getInetAddress().getHostAddress() + " close.";
		// With the socket nulled, any later call on this object throws NullPointerException, so
		// close must be the last call.
		this.socket = null;
		System.gc();
	}
}
