package unnamed;

/**
 * A command of a Displayable (the MIDP Command): a label, a type and a priority. Displayable keeps
 * its commands ordered by priority; the options menu and form buttons show the label.
 */
public class Command {

	private final String label;
	private final int type;
	private final int priority;

	public Command(String label, int type, int priority) {
		this.label = label;
		this.type = type;
		this.priority = priority;
	}

	public String getLabel() {
		return label;
	}

	public int getPriority() {
		return priority;
	}
}
