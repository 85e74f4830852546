/*
 * Runs on the UI handler to create the text field's EditText. It then applies the length limit and
 * starting text, sets input behavior from the constraint code, and adds the editor below the
 * label.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.EditText;

final class TextFieldInitializer implements Runnable {
	private Activity activity;

	TextFieldInitializer(TextFieldItem item, Activity activity, int maxLength, String initialText, int chars) {
		this.field = item;
		this.activity = activity;
		this.maxLength = maxLength;
		this.initialText = initialText;
		this.constraints = chars;
	}

	@Override
	public final void run() {
		// The editor must exist first, because setMaxLength and setText both use it.
		field.editor = new EditText(this.activity);
		field.setMaxLength(maxLength);
		field.setText(initialText);

		// maps the field's constraints to an Android input type
		switch (constraints) {
			case 0:
				field.editor.setSingleLine(true);
				// Raw Android input type bit values are passed straight to setInputType.
				field.editor.setInputType(1);
				break;

			case 1:
				field.editor.setSingleLine(true);
				field.editor.setInputType(48);
				break;

			case 2:
				field.editor.setSingleLine(true);
				field.editor.setInputType(2);
				break;

			case 3:
				field.editor.setSingleLine(true);
				field.editor.setInputType(3);
				break;

			case 4:
				field.editor.setSingleLine(true);
				field.editor.setInputType(16);
				break;

			case 5:
				field.editor.setSingleLine(true);
				field.editor.setInputType(12290);
				break;

			// Masks the text and uses a monospace face instead of setting an input type.
			case 65536:
				field.editor.setSingleLine(true);
				field.editor.setTransformationMethod(PasswordTransformationMethod.getInstance());
				field.editor.setTypeface(Typeface.MONOSPACE);
				break;

			default:
				break;
		}
		field.root.addView(field.editor, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

	}

	private TextFieldItem field;

	private int maxLength;

	private String initialText;

	private int constraints;
}
