/*
 * Supplies a View and a Bitmap, and accepts bounds as a Rect2.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageSource
{
	View	getView();
	void	setBounds( Rect2 bounds );
	Bitmap	getBitmap();
}
