/*
 * Turns GCM push events into app behaviour: it supplies the sender ID from manifest settings,
 * stores and reports registration IDs, and either shows a system notification or hands the message
 * to CommonUtilities. In onMessage, the settings flag mDefaultNotificationHandling picks the path;
 * the default path reads "message", "message_id" and a JSON "meta" extra. A non-null "image_url"
 * in meta routes to generateImageNotification, which falls back to generateNotification when no
 * bitmap is obtained. Both builders share the same title fallback, tap-intent construction,
 * auto-cancel flag and random IDs from getRandInt.
 */
package vn.zalvonor.mhub;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MHubGCMIntentService Class
 * 
 * Deals with GCMBaseIntentService for GCM
 */
public class MHubGCMIntentService extends GCMBaseIntentService
{
	/** Log tag */
	private static final String TAG = MHubGCMIntentService.class.getName();
	
	/**
	 * With the no-argument base constructor, the GCM library obtains sender IDs by calling
	 * getSenderIds instead of taking them here.
	 */
	public MHubGCMIntentService()
	{
	}

	@Override
	protected String[] getSenderIds(final Context context)
	{
		final CommonUtilities.MHubManifestSettings mHub_settings = CommonUtilities.loadDataFromManifest(context);
		// Registration uses exactly one sender, the Google project number read from the manifest
		// settings.
		final String[] ids = {mHub_settings.mGoogleProjectNumber};
		return ids;
	}

	@Override
	protected void onRegistered(final Context context, final String registrationId)
	{
		// store the registration id in preferences
		final SharedPreferences preferences = context.getSharedPreferences("vn.zalvonor.mhub.data", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString("REG_ID", registrationId);
		// commit writes synchronously, so the new ID is already stored before the server
		// registration below starts.
		editor.commit();

		final MHubServerUtilities server_data = MHubServerUtilities.fillDefaults(context, registrationId);
		// Defaults are built first and then overwritten by whatever is stored in preferences.
		server_data.loadDataFromPrefs(context);

		// Remove the stored location settings
		MHubServerUtilities.clearLocationPrefs(context);
		// Create the new registration
		MHubServerUtilities.register(getApplicationContext(), server_data);
	}

	@Override
	protected void onUnregistered(final Context context, final String registrationId)
	{
		// The server is told to drop the ID only when GCMRegistrar records that it was registered
		// there; otherwise nothing is sent.
		if (GCMRegistrar.isRegisteredOnServer(context))
		{
			MHubServerUtilities.unregister(context, registrationId);
		}
	}

	@Override
	protected void onMessage(final Context context, final Intent intent)
	{
		Bundle bundle = null;
		if (intent != null)
		{
			bundle = intent.getExtras();
			final CommonUtilities.MHubManifestSettings mHub_settings = CommonUtilities.loadDataFromManifest(context);
			// With default handling off, the extras bundle, which may be null, goes to
			// CommonUtilities.onGCMMessage and no notification is built here.
			if (mHub_settings.mDefaultNotificationHandling)
			{
				if (bundle != null)
				{
					String metaString = bundle.getString("meta");
					if (metaString == null)
					{
						// A missing "meta" extra becomes an empty object, so the optString calls
						// below all return null.
						metaString = "{}";
					}
					JSONObject meta;
					try
					{
						meta = new JSONObject(metaString);
					} catch (final JSONException e)
					{
						Log.e(TAG, e.getMessage(), e);
						// Malformed meta JSON ends handling with an unchecked exception, and no
						// notification is shown.
						throw new RuntimeException(e);
					}
					String message = bundle.getString("message");
					final String message_id = bundle.getString("message_id");
					final String title = meta.optString("title", null);
					final String url = meta.optString("url", null);
					final String image_url = meta.optString("image_url", null);
					final String large_icon = meta.optString("large_icon", null);
					if (message == null)
					{
						message = "MHub: You've got a message.";
					}
					// Only null skips the image path; an empty "image_url" still goes there, where
					// the download is skipped and the plain notification is shown instead.
					if (image_url != null)
					{
						generateImageNotification(context, title, message, message_id, url, image_url, large_icon);
					} else
					{
						generateNotification(context, title, message, message_id, url, large_icon);
					}
				}
			} else
			{
				CommonUtilities.onGCMMessage(context, bundle);
			}
		}
	}

	@Override
	public void onError(final Context context, final String errorId)
	{
	}

	@Override
	protected boolean onRecoverableError(final Context context, final String errorId)
	{
		return super.onRecoverableError(context, errorId);
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Notification Helper Methods //
	// ////////////////////////////////////////////////////////////////////////////////

	private static Bitmap decodeImage(final String image_data)
	{
		Bitmap largeIcon = null;
		byte[] decodedImage = null;
		if (image_data != null && !image_data.equals(""))
		{
			// Flag 0 is Base64.DEFAULT. Bytes that are not a decodable image make decodeByteArray
			// return null, so the notification simply has no large icon.
			decodedImage = Base64.decode(image_data, 0);
			if (decodedImage != null)
			{
				largeIcon = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
			}
		}
		return largeIcon;
	}

	private static void generateNotification(final Context context, String title, final String message,
			final String message_id, final String url, final String large_icon)
	{
		final CommonUtilities.MHubManifestSettings mHub_settings = CommonUtilities.loadDataFromManifest(context);
		final int icon = mHub_settings.mNotificationIcon;
		final long when = System.currentTimeMillis();
		final NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A title absent from meta falls back to the manifest default title.
		if (title == null)
		{
			title = mHub_settings.mDefaultNotificationTitle;
		}

		Intent notificationIntent = null;
		if (context != null)
		{
			final ClassLoader class_loader = context.getClassLoader();
			if (class_loader != null)
			{
				try
				{
					// The tap target is an activity class named in the manifest settings; if it is
					// unset or not found, notificationIntent stays null and the notification gets
					// no content intent.
					if (mHub_settings.mDefaultNotificationClass != null)
					{
						notificationIntent = new Intent(context, Class.forName(mHub_settings.mDefaultNotificationClass));
					}
				} catch (final ClassNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}

		PendingIntent intent = null;
		if (notificationIntent != null)
		{
			notificationIntent.putExtra("message_id", message_id);
			// The "url" extra is added only when non-empty, while "message_id" is always added
			// even if null.
			if (url != null && !url.equals(""))
			{
				notificationIntent.putExtra("url", url);
			}

			// set intent so it does not start a new activity
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// A random request code keeps this PendingIntent from matching an earlier one for the
			// same activity, which with flags 0 would otherwise be reused with its old extras.
			intent = PendingIntent.getActivity(context, getRandInt(), notificationIntent, 0);
		}

		final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setContentTitle(title).setContentText(message).setLargeIcon(decodeImage(large_icon)).setWhen(when)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

		if (intent != null)
		{
			notificationBuilder.setContentIntent(intent);
		}

		// A zero icon resource means none is configured, so setSmallIcon is skipped.
		if (icon != 0)
		{
			notificationBuilder.setSmallIcon(icon);
		}

		final Notification notification = notificationBuilder.build();
		// has flag for when pressed, delete the notification
		// 16 = Notification.FLAG_AUTO_CANCEL
		notification.flags |= 16;
		// A random notification ID makes each message a separate entry instead of replacing the
		// previous one.
		notificationManager.notify(getRandInt(), notification);
	}

	private static void generateImageNotification(final Context context, String title, final String message,
			final String message_id, final String url, final String image_url, final String large_icon)
	{
		// Download the message image
		Bitmap message_bitmap = null;
		if (image_url != null && !image_url.equals(""))
		{
			// downloadBitmap's result decides the style: a bitmap gives a big-picture
			// notification, and null falls through to the text one.
			message_bitmap = MHubImageDownloader.downloadBitmap(image_url, context);
		}

		// Image download did not succeed, fallback to a regular notification
		if (message_bitmap == null)
		{
			// Fallback passes the original title, possibly null, so generateNotification applies
			// the same default-title rule.
			generateNotification(context, title, message, message_id, url, large_icon);
		} else
		{
			// download succeeded
			final CommonUtilities.MHubManifestSettings mHub_settings = CommonUtilities.loadDataFromManifest(context);
			final int icon = mHub_settings.mNotificationIcon;
			final long when = System.currentTimeMillis();
			final NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (title == null)
			{
				title = mHub_settings.mDefaultNotificationTitle;
			}

			Intent notificationIntent = null;
			if (context != null)
			{
				final ClassLoader class_loader = context.getClassLoader();
				if (class_loader != null)
				{
					try
					{
						if (mHub_settings.mDefaultNotificationClass != null)
						{
							notificationIntent = new Intent(context, Class
									.forName(mHub_settings.mDefaultNotificationClass));
						}
					} catch (final ClassNotFoundException e)
					{
						e.printStackTrace();
					}
				}
			}

			PendingIntent intent = null;
			if (notificationIntent != null)
			{
				notificationIntent.putExtra("message_id", message_id);
				if (url != null && !url.equals(""))
				{
					notificationIntent.putExtra("url", url);
				}

				// set intent so it does not start a new activity
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent = PendingIntent.getActivity(context, getRandInt(), notificationIntent, 0);
			}

			// Unlike generateNotification, the expanded view shows the downloaded bitmap rather
			// than the full message text; the collapsed text is still the message.
			final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
					.setContentTitle(title).setContentText(message).setLargeIcon(decodeImage(large_icon))
					.setWhen(when)
					.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(message_bitmap));

			if (intent != null)
			{
				notificationBuilder.setContentIntent(intent);
			}

			if (icon != 0)
			{
				notificationBuilder.setSmallIcon(icon);
			}

			final Notification notification = notificationBuilder.build();
			// has flag for when pressed, delete the notification
			notification.flags |= 16;
			notificationManager.notify(getRandInt(), notification);
		}
	}

	/**
	 *
	 * @return random int seeded with the current time
	 */
	private static int getRandInt()
	{
		// Each call builds a fresh Random seeded with the current time in milliseconds and returns
		// its first int, which can be negative.
		final Random rnd = new Random(System.currentTimeMillis());
		return rnd.nextInt();
	}
}
