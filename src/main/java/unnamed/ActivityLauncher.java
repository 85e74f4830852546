/*
 * Switches Android activities from a menu entry. open() starts the target class given to the
 * constructor from the shared activity instance. returnToMain() starts the main activity class
 * from the application's current activity, then finishes that current activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.ea.product.tlol.EaActivity;
import com.ea.product.tlol.EaApplication;

public final class ActivityLauncher extends Menu2 {

   private Class targetClass;


   public ActivityLauncher(Class clazz) {
      this.targetClass = clazz;
   }

   @Override
   public void returnToMain() {
      super.returnToMain();
      Activity act = ((EaApplication)EaApplication.getInstance()).getCurrentActivity();
      Intent intent = new Intent();
      intent.setClass(act, EaActivity.class);
      act.startActivity(intent);
      act.finish();
   }

   @Override
   public void open() {
      super.open();
      EaActivity act = (EaActivity)EaActivity.getInstance();
      Intent intent = new Intent();
      intent.setClass(act, this.targetClass);
      act.startActivity(intent);
   }
}
