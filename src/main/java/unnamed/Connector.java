package unnamed;

import java.io.IOException;

import com.ea.android.eadroid.core.DeviceLoader;

/**
 * Opens connections by URL through the device (the GCF Connector).
 */
public final class Connector {

	/**
	 * Mode 3 is read and write.
	 */
	private static final int READ_WRITE = 3;

	private Connector() {
	}

	public static ResourceHandle open(String url) throws IOException {
		return open(url, READ_WRITE, false);
	}

	public static ResourceHandle open(String url, int mode, boolean timeouts) throws IOException {
		return DeviceLoader.device.openConnection(url, mode, timeouts);
	}
}
