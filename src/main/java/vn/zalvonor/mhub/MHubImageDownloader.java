package vn.zalvonor.mhub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * MHubImageDownloader Class
 * 
 * Downloads the image of a message
 */
public final class MHubImageDownloader
{
	/** Log tag */
	private static final String TAG = MHubImageDownloader.class.getName();

	private MHubImageDownloader()
	{
	}

	/**
	 * @return the image at url, or null when it can't be downloaded or decoded
	 */
	public static Bitmap downloadBitmap(final String url, final Context context)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return null;
			}
			final InputStream in = connection.getInputStream();
			try
			{
				return BitmapFactory.decodeStream(in);
			} finally
			{
				in.close();
			}
		} catch (final IOException | RuntimeException e)
		{
			Log.w(TAG, "Image download failed: " + url, e);
			return null;
		} finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
