/*
 * Three distinct kinds compared by identity; the private constructor prevents any other instances.
 */
package unnamed;

/**
 * Kind of an AlertScreen.
 */
public final class AlertType {

	public static final AlertType FIRST = new AlertType();
	public static final AlertType SECOND = new AlertType();
	public static final AlertType THIRD = new AlertType();

	private AlertType() {
	}
}
