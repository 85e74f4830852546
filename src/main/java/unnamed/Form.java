package unnamed;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ea.android.eadroid.core.AppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a vertical LinearLayout with items on top and a horizontal command bar below; items live
 * both in the items list and as child views.
 */
public class Form extends Panel2 {

	private ItemListener menu;
	private LinearLayout root;
	private LinearLayout itemContainer;
	LinearLayout commandBar;

	public Form(String title) {
		this(title, null);
	}

	private Form(String title, Item[] items) {
		super(title);
		setState(2);
		// Must be called where the activity is available; the root has a minimum width of 280dp,
		// converted to pixels for the current display density.
		Activity activity = AppManager.getInstance().getActivity().getActivity();
		root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280f, activity.getResources().getDisplayMetrics()));
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		itemContainer = new LinearLayout(activity);
		itemContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		itemContainer.setOrientation(LinearLayout.VERTICAL);
		commandBar = new LinearLayout(activity);
		commandBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		commandBar.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(itemContainer);
		root.addView(commandBar);

		this.items = new ArrayList();
	}

	/**
	 * Gets an {@link Item} from this form by its index <p>Implementation: a
	 * flat list
	 * @param index the <code>Item</code>'s index in the form
	 * @return the <code>Item</code> specified
	 */
	public final Item getItem(int index) {
		return (Item) items.get(index);
	}

	/**
	 * Adds an <code>Item</code> to the end of the the list
	 * @param item the <code>Item</code> to be added
	 * @return the index of the <code>Item</code>
	 * @throws IllegalStateException if the item could not be added
	 * @see #getItem(int)
	 */
	public final int addItem(Item item) {
		// List.add on an ArrayList always returns true, so the exception branch does not run here.
		if (items.add(item)) {
			itemContainer.addView(item.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			item.setOwner(this);
			// The returned index is the position to pass to getItem.
			return this.items.size() - 1;
		} else {
			throw new IllegalStateException();
		}
	}

	public final ItemListener getMenu() {
		return this.menu;
	}

	/**
	 * Rejects a null label up front; the button gets an empty title.
	 */
	public final int appendButton(String label) {
		if (label == null)
			throw new NullPointerException();

		return addItem(new ButtonItem("", label));
	}

	/**
	 * The command is recorded at once, but its button is built later on the UI handler, so the
	 * command bar is updated after this method returns.
	 */
	@Override
	public final void addCommand(Command com) {
		super.addCommand(com);
		ViewHost viewHost = AppManager.getInstance().getActivity();
		viewHost.getHandler().post(new AddCommandRunnable(this, viewHost, com));
	}

	@Override
	public final View getView() {
		return this.root;
	}
	private List items;//contained items

}
