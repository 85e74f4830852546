/*
 * Fills the options menu from a shared command list, leaving out commands whose width value
 * appears in hiddenIds, and maps chosen items back to commands. Item ids below 100 index the
 * visibleCommands list rebuilt on each populateMenu; ids from 100 up index the current screen's
 * commands.
 */
package com.ea.android.eadroid.core;

import android.view.Menu;
import android.view.MenuItem;

import java.util.List;
import java.util.Vector;

import unnamed.Command;
import unnamed.Displayable;
import unnamed.Size;

public final class MenuHelper {

	/**
	 * Commands vector
	 */
	private static final Vector commands = new Vector();

	private static final Vector visibleCommands = new Vector();

	/**
	 * Ids of commands kept out of the menu
	 */
	private static int[] hiddenIds;

	public static void populateMenu(final Menu menu) {
		menu.clear();
		visibleCommands.removeAllElements();
		if (DeviceLoader.device.getCurrentScreen() != null) {
			Displayable current = DeviceLoader.device.getCurrentScreen();
			List currentCommands = current.getCommands();
			// If the current screen has any commands, the menu stays cleared and none of the
			// shared commands are added.
			if (current != null && !currentCommands.isEmpty()) {
				return;
			}
		}
		int itemOrder = 0;
		boolean hidden = false;
		int index = 0;
		for (Size command : (Vector<Size>) commands) {
			if (hiddenIds != null) {
				hidden = false;
				// With hiddenIds null, hidden stays false and every command is shown.
				for (int i = 0; i < hiddenIds.length; i++) {
					if (hiddenIds[i] == command.getWidth())
						hidden = true;
				}
			}

			if (!hidden) {
				visibleCommands.add(command);
				// The item id is the command's position in visibleCommands, which selectMenuItem
				// relies on.
				menu.add(Menu.CATEGORY_SYSTEM, index, itemOrder, command.getHeight());
				index++;
				itemOrder++;
			}
		}
	}

	/**
	 * Menu item selected callback
	 */
	public static void selectMenuItem(final MenuItem item) {
		int itemId = item.getItemId();
		if (itemId < 100) {
			Size command = (Size) visibleCommands.get(itemId);
		} else if (DeviceLoader.device.getCurrentScreen() != null) {
			// Example: item id 102 sends the third command of the current screen.
			DeviceLoader.device.addEventListener((Command) DeviceLoader.device
					.getCurrentScreen().getCommands().get(itemId - 100));
		}

	}

	/**
	 * Check whether there is commands
	 * 
	 * @return true if there are no commands,false otherwise
	 */
	public static boolean noCommands() {
		return commands.isEmpty();
	}

	/**
	 * Clear commands
	 */
	public static void clearCommands() {
		// Both lists are emptied together so menu ids stay in step with the commands.
		commands.removeAllElements();
		visibleCommands.removeAllElements();
	}

}
