/*
 * Form item whose view is a vertical layout holding an optional title line and a clickable body
 * text. Clicks on the body go to ItemClickListener, which notifies the item's listener. Clicks
 * elsewhere on the layout go to ContainerClickListener, which refreshes the item.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ea.android.eadroid.core.AppManager;

public final class ButtonItem extends Item {
	private TextView bodyView;
	private Button actionButton;
	private TextView titleView;
	Command defaultCommand = new Command("", 8, 0);
	/**
	 * Field initializers run after super(title) but before the constructor body, so the activity
	 * and root layout already exist when the body builds the views.
	 */
	private final Activity activity = AppManager.getInstance().getActivity().getActivity();
	private LinearLayout root = new LinearLayout(activity);

	public ButtonItem(String title, String text) {
		this(title, text, 0);
	}

	private ButtonItem(String title, String text, int flags) {
		super(title);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.setOrientation(LinearLayout.VERTICAL);
		bodyView = new TextView(activity);		
		actionButton = new Button(activity);
		titleView = new TextView(activity);

		// Form.appendButton passes an empty title, which is not null, so an empty title line is
		// still added.
		if (title != null) {
			titleView.setText(title);
			titleView.setTextSize((float)20);
			root.addView(titleView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if (text != null) {
			bodyView.setText(text);
		}
		bodyView.setOnClickListener(new ItemClickListener(this));
		root.addView(bodyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.postInvalidate();
		root.setOnClickListener(new ContainerClickListener(this));
		this.state = 0;
	}

	@Override
	public final View getView() {
		return root;
	}

	private int state;
}
