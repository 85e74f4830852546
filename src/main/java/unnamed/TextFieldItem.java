/*
 * Form item that shows a label above an editable text field. The constructor builds the label at
 * once but posts the EditText's creation to the UI handler, so the editor is null until that runs.
 * setText, getText and setMaxLength need the editor, while getView checks for it. Key events on
 * the layout make the item refresh.
 */
package unnamed;

import android.app.Activity;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ea.android.eadroid.core.AppManager;

public final class TextFieldItem extends Item {


	LinearLayout root;
	private TextView labelView;
	EditText editor;
	private int inputType;
	private int maxLength;

	public TextFieldItem(String label, String text, int maxLength, int inputType) {
		super(label);
		this.inputType = inputType;
		Activity activity = AppManager.getInstance().getActivity().getActivity();
		root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		labelView = new TextView(activity);
		setLabel(label);
		root.addView(labelView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// the editor is created later on the UI handler
		AppManager.getInstance().getActivity().getHandler().post(new TextFieldInitializer(this, activity, maxLength, text, inputType));
		root.setOnKeyListener(new TextFieldKeyListener(this));
	}



	public final int setMaxLength(int maxLength) {
		// Replaces any earlier filters with a single length limit, and the same value is returned.
		editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength)});
		this.maxLength = maxLength;
		return maxLength;
	}

	@Override
	public final View getView() {
		if (editor != null) {
			// Once the editor exists, it is bound to the activity every time the view is
			// requested.
			AppManager.getInstance().getActivity().bindEditText(editor);
			editor.postInvalidate();
		}
		root.postInvalidate();
		return root;
	}

	@Override
	public final void setLabel(String label) {
		super.setLabel(label);
		labelView.setText(label);
	}
	public final void setText(String text) {
		editor.setText(text);
	}

	public final String getText() {
		return editor.getText().toString();
	}
}
