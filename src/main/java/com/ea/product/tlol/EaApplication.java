/*
 * Records the application instance in onCreate and follows the most recently created or resumed
 * activity through lifecycle callbacks registered on itself. The tracked activity is cleared when
 * that same activity is destroyed. getInstance returns null until onCreate has run.
 */
package com.ea.product.tlol;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application: it keeps itself and the activity on top, for the menus that switch
 * activities.
 */
public class EaApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static EaApplication instance;

    private Activity currentActivity;

    public static Application getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    public void onActivityCreated(Activity activity, Bundle state) {
        currentActivity = activity;
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    public void onActivityDestroyed(Activity activity) {
        // The field is cleared only when the destroyed activity is the tracked one, so an activity
        // resumed later is kept if an older one is destroyed afterwards.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
