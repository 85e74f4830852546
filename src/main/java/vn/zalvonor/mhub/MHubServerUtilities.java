package vn.zalvonor.mhub;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

/**
 * MHubServerUtilities Class
 * 
 * The registration data of this device for the MHub server. There is no MHub server here: register
 * and unregister are a stand-in that only keep the registration and its on-server flag in
 * preferences.
 */
public final class MHubServerUtilities
{
	/** Preferences of the MHub service */
	static final String PREFERENCES = "vn.zalvonor.mhub.data";

	String mRegistrationId;
	String mPackageName;
	String mLatitude;
	String mLongitude;

	private MHubServerUtilities()
	{
	}

	public static MHubServerUtilities fillDefaults(final Context context, final String registrationId)
	{
		final MHubServerUtilities data = new MHubServerUtilities();
		data.mRegistrationId = registrationId;
		data.mPackageName = context.getPackageName();
		return data;
	}

	/**
	 * Takes the stored location, if any
	 */
	public void loadDataFromPrefs(final Context context)
	{
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		mLatitude = preferences.getString("LATITUDE", mLatitude);
		mLongitude = preferences.getString("LONGITUDE", mLongitude);
	}

	public static void clearLocationPrefs(final Context context)
	{
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove("LATITUDE")
				.remove("LONGITUDE").commit();
	}

	/**
	 * Stand-in for the MHub server registration
	 */
	public static void register(final Context context, final MHubServerUtilities data)
	{
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("SERVER_REG_ID", data.mRegistrationId).commit();
		GCMRegistrar.setRegisteredOnServer(context, true);
	}

	/**
	 * Stand-in for the MHub server unregistration
	 */
	public static void unregister(final Context context, final String registrationId)
	{
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove("SERVER_REG_ID").commit();
		GCMRegistrar.setRegisteredOnServer(context, false);
	}
}
