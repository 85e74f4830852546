package com.ea.android.eadroid.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.ea.product.tlol.EaApplication;

import unnamed.Command;
import unnamed.Displayable;
import unnamed.ViewHost;

/**
 * The activity that hosts the MIDP device: it creates the device and the virtual device, starts
 * the midlet named in the manifest, and turns the activity's life cycle, back key and options
 * menu into the midlet's pause, resume, exit and commands.
 */
public class EaActivity extends Activity implements ViewHost {

	private static EaActivity instance;

	AppManager session;

	View contentView;

	AlertDialog dialog;

	ArrayList editTexts;

	ViewGroup contentLayout;

	private Handler handler;

	public static Activity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The device screen takes the whole display: the virtual device scales it to the display.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		instance = this;
		session = AppManager.getInstance();
		AppManager.init(this);
		session.setActivity(this);
		handler = new Handler(Looper.getMainLooper());
		contentLayout = new FrameLayout(this);
		editTexts = new ArrayList();
		try {
			DeviceLoader.load(this);
		} catch (IOException e) {
			showMessage(DialogStrings.errorMessage, 0);
			return;
		}
		InputHandler.createVirtualDevice(this);
		session.loadManifest();
	}

	@Override
	protected void onPause() {
		super.onPause();
		session.pauseApp();
	}

	/**
	 * A paused midlet is resumed from a dialog, so that it does not run on before the user is
	 * back.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (session.isPaused()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(DialogStrings.resumeMessage);
			builder.setCancelable(false);
			builder.setPositiveButton(DialogStrings.resumeLabel, new ResumeDialogListener(this));
			builder.create().show();
		}
	}

	/**
	 * Back asks whether to exit; the screen's key listener has already passed on every key the
	 * device knows.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ExitDialogListener listener = new ExitDialogListener(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(DialogStrings.exitMessage);
			builder.setPositiveButton(DialogStrings.yesLabel, listener);
			builder.setNegativeButton(DialogStrings.noLabel, listener);
			builder.create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The menu holds the current screen's commands, with ids from 100 in their order.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuHelper.populateMenu(menu);
		Displayable current = DeviceLoader.device != null ? DeviceLoader.device.getCurrentScreen() : null;
		if (current != null) {
			List commands = current.getCommands();
			for (int i = 0; i < commands.size(); i++) {
				menu.add(Menu.NONE, 100 + i, i, ((Command) commands.get(i)).getLabel());
			}
		}
		return menu.size() > 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuHelper.selectMenuItem(item);
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return InputHandler.dispatchMotion(event);
	}

	/**
	 * Ends the activity after the midlet has been destroyed.
	 */
	void exit() {
		if (DeviceLoader.device != null)
			DeviceLoader.device.restoreVolume();
		if (InputHandler.virtualDevice != null)
			InputHandler.virtualDevice.stop();
		finish();
	}

	void resumeActivity() {
		if (contentView != null)
			contentView.requestFocus();
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getNetworkType() {
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
		return info != null ? info.getTypeName() : null;
	}

	public String getPhoneNumber() {
		try {
			return getTelephonyManager().getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	public String getDeviceId2() {
		try {
			return getTelephonyManager().getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public String getCarrierName() {
		return getTelephonyManager().getNetworkOperatorName();
	}

	/**
	 * The screen size comes from the device file; nothing to do here.
	 */
	public void setSize(int width, int height) {
	}

	public void bindEditText(EditText edit) {
		editTexts.add(edit);
	}

	public void refresh() {
		session.loadManifest();
	}

	public Activity getActivity() {
		return this;
	}

	/**
	 * The activity on top, which may be another one of the application's activities.
	 */
	public Activity getCurrentActivity() {
		Application application = getApplication();
		if (application instanceof EaApplication) {
			Activity current = ((EaApplication) application).getCurrentActivity();
			if (current != null)
				return current;
		}
		return this;
	}

	/**
	 * A message in a dialog; a duration above 0 closes it after that many milliseconds.
	 */
	public void showMessage(final String message, final int duration) {
		handler.post(new Runnable() {
			public void run() {
				final AlertDialog alert = new AlertDialog.Builder(EaActivity.this).setMessage(message)
						.setPositiveButton(android.R.string.ok, null).create();
				alert.show();
				if (duration > 0) {
					handler.postDelayed(new Runnable() {
						public void run() {
							alert.dismiss();
						}
					}, duration);
				}
			}
		});
	}

	public void changeContentView(View view) {
		handler.post(new ShowViewTask(this, view));
	}

	public void changeFormContentView(View view) {
		handler.post(new ShowDialogTask(this, view));
	}

	public AudioManager getAudioManager() {
		return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	public TelephonyManager getTelephonyManager() {
		return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	}

	public NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public View getView() {
		return contentView;
	}

	public Handler getHandler() {
		return handler;
	}
}
