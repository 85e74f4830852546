/*
 * Base for anything ScreenManager can show. It keeps a title, a state number, a command listener
 * and a priority-ordered command list, and reads its size from the device on first use.
 * ScreenManager sets owner and calls onShow and onHide when it switches displays.
 */
package unnamed;

import android.view.View;

import com.ea.android.eadroid.core.DeviceLoader;

import java.util.ArrayList;

public abstract class Displayable {

	private CommandListener listener;

	private int state;
	private String title;
	private ArrayList commands;
	private int width;
	private int height;
	public boolean pending;
	public ScreenManager owner;

	public Displayable(String title) {
		this.owner = null;
		this.listener = null;
		this.state = 0;
		// -1 marks the size as not yet measured; the first getWidth or getHeight call fills both.
		this.width = -1;
		this.height = -1;
		this.pending = false;
		this.title = title;
		this.commands = new ArrayList();
	}

	public void addCommand(Command command) {
		boolean worked = false;
		// Commands already in the list are ignored. A new command goes before the first one with
		// an equal or higher priority, so among equal priorities the newest comes first: adding
		// priority 3 to [1, 3] gives [1, new 3, old 3].
		if (!commands.contains(command)) {
			int b = command.getPriority();
			for (int i = 0; i < commands.size(); i++) {
				Command com = (Command) commands.get(i);
				if (b <= com.getPriority()) {
					commands.add(i, command);
					worked = true;
					break;
				}
			}
			if (!worked) commands.add(command);
		}

	}

	public void setView(View view) { }

	public View getView() { return null; }

	public final void setListener(CommandListener listener) {

		this.listener = listener;
	}

	protected void onShow() { }

	protected void onHide() { }

	public final void setState(int state) {
		this.state = state;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public final ArrayList getCommands() {
		return this.commands;
	}

	private void measure() {
		this.width = DeviceLoader.device.getWidth2();
		this.height = DeviceLoader.device.getHeight2();
	}

	public final int getWidth() {
		if (this.width == -1)
			this.measure();
		return this.width;
	}
	public final int getHeight() {
		if (this.height == -1)
			this.measure();
		return this.height;
	}

	public final String getTitle() {
		return this.title;
	}


	public final CommandListener getListener() {
		return this.listener;
	}


	public final int getState() {
		return this.state;
	}
}
