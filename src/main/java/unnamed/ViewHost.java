/*
 * Exposes Android objects: two Activity getters, a View, a Handler, and the audio, telephony,
 * notification and connectivity managers. It also offers calls to resize, refresh, bind an
 * EditText, show a message for a duration and swap content views.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

public interface ViewHost
{
	void						setSize( int width, int height );
	void						bindEditText( EditText edit );
	void						refresh();
	Activity					getActivity();
	Activity					getCurrentActivity();
	void						showMessage( String message, int duration );
	void						changeContentView( View view );
	void						changeFormContentView( View view );
	AudioManager				getAudioManager();
	TelephonyManager			getTelephonyManager();
	NotificationManager			getNotificationManager();
	ConnectivityManager			getConnectivityManager();
	View						getView();
	Handler						getHandler();
}
