package unnamed;

/**
 * Abstract class for high level <code>Displayable</code>
 */
public abstract class Panel2 extends Displayable {
	/**
	 * @param title display name of composite
	 */
	public Panel2(String title) {
		super(title);
	}

}
