/*
 * Key handler that refreshes its text field item on every key and returns false, so the event is
 * not consumed.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

final class TextFieldKeyListener implements View.OnKeyListener {
	private TextFieldItem field;

	TextFieldKeyListener(TextFieldItem field) {
		this.field = field;
	}

	@Override
	public final boolean onKey(View view, int v, KeyEvent key) {
		field.refresh();
		return false;
	}

}
