/*
 * Stand-in for the push client's registrar (com.google.android.gcm), which no registry serves.
 * There is no push server: register hands out a registration id made here and keeps it in the
 * registrar's preferences, with the flag that the app's server has registered it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_SENDER_IDS = "senderIds";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** Registers the sender ids against the stand-in and returns the registration id. */
	static String register(Context context, String... senderIds) {
		String registrationId = UUID.randomUUID().toString();
		getPreferences(context).edit().putString(PROPERTY_SENDER_IDS, String.join(",", senderIds))
				.putString(PROPERTY_REG_ID, registrationId).commit();
		return registrationId;
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}
}
