/*
 * Callback that receives the command a user picked on a displayable.
 */
package unnamed;

public interface CommandListener {
	void commandSelected(Command command);
}
