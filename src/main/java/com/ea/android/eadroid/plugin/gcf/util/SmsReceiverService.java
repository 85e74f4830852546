/*
 * Handles incoming SMS intents in the background while holding a partial wake lock.
 * acquireAndStart takes the wake lock and starts the service. onStart queues each intent with its
 * start id onto the handler thread that onCreate creates. SmsHandler calls stopSelfAndRelease when
 * done, which releases the lock once the latest start id stops the service.
 */
package com.ea.android.eadroid.plugin.gcf.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.ea.android.eadroid.core.AppManager;

public class SmsReceiverService extends Service {

  private static final Object lock = new Object();
  private static PowerManager.WakeLock wakeLock;

  private SmsHandler handler;
  private Looper looper;

  /**
   * stopSelfResult is true only for the most recent start request, so the wake lock stays held
   * while newer intents are still queued.
   */
  public static void stopSelfAndRelease(Service service, int startId) {
    synchronized (lock) {
      if (wakeLock != null && service.stopSelfResult(startId)) {
        wakeLock.release();
      }
    }
  }

  public static void acquireAndStart(Context context, Intent intent) {
    // Hold a wake lock while the service handles this incoming SMS
    synchronized (lock) {
      if (wakeLock == null) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SMSRecv");
        // The lock is not reference counted, so one release frees it however many acquires came
        // before.
        wakeLock.setReferenceCounted(false);
      }

      wakeLock.acquire();

      // Without a config or an activity, the lock is released and the process exits instead of
      // starting the service.
      if (AppManager.getInstance().getConfig() == null || AppManager.getInstance().getActivity() == null) {
        wakeLock.release();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
        return;
      }

      context.startService(intent);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    HandlerThread handlerThread = new HandlerThread("SMSRecv", 10);
    handlerThread.start();

    Context appContext = this.getApplicationContext();

    this.looper = handlerThread.getLooper();
    this.handler = new SmsHandler(this, this.looper);
  }

  @Override
  public void onDestroy() {
    this.looper.quit();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    if (intent != null) {
      intent.getIntExtra("result", 0);
    }

    Message message = handler.obtainMessage();
    message.arg1 = startId;
    message.obj = intent;

    handler.sendMessage(message);
  }

}
