package vn.zalvonor.mhub;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * CommonUtilities Class
 * 
 * MHub settings read from the manifest's application meta-data, and the hand-off of messages that
 * the service does not show itself.
 */
public final class CommonUtilities
{
	/** Log tag */
	private static final String TAG = CommonUtilities.class.getName();

	/** Broadcast action, after the package name, of a message passed on unparsed */
	public static final String ACTION_MESSAGE = ".MHUB_MESSAGE";

	/**
	 * MHub settings of the application
	 */
	public static final class MHubManifestSettings
	{
		public String mGoogleProjectNumber;
		public boolean mDefaultNotificationHandling;
		public int mNotificationIcon;
		public String mDefaultNotificationTitle;
		public String mDefaultNotificationClass;
	}

	private CommonUtilities()
	{
	}

	/**
	 * Reads the settings from the meta-data "mhub_google_project_number",
	 * "mhub_default_notification_handling" (true when absent), "mhub_notification_icon" (the
	 * application icon when absent), "mhub_notification_title" (the application label when absent)
	 * and "mhub_notification_class".
	 */
	public static MHubManifestSettings loadDataFromManifest(final Context context)
	{
		Bundle meta = null;
		try
		{
			meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (final PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
		if (meta == null)
		{
			meta = new Bundle();
		}
		final MHubManifestSettings settings = new MHubManifestSettings();
		// A number-only value is stored by the resource compiler as a number, so it is read as an
		// object and turned into text.
		final Object project_number = meta.get("mhub_google_project_number");
		settings.mGoogleProjectNumber = project_number == null ? null : String.valueOf(project_number);
		settings.mDefaultNotificationHandling = meta.getBoolean("mhub_default_notification_handling", true);
		settings.mNotificationIcon = meta.getInt("mhub_notification_icon", context.getApplicationInfo().icon);
		settings.mDefaultNotificationTitle = meta.getString("mhub_notification_title",
				String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
		settings.mDefaultNotificationClass = meta.getString("mhub_notification_class");
		return settings;
	}

	/**
	 * Passes a message on to the application as a broadcast of action package name +
	 * ACTION_MESSAGE carrying the message's extras.
	 */
	public static void onGCMMessage(final Context context, final Bundle extras)
	{
		final Intent intent = new Intent(context.getPackageName() + ACTION_MESSAGE);
		intent.setPackage(context.getPackageName());
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		context.sendBroadcast(intent);
	}
}
