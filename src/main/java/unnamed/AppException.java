/*
 * Checked exception type with no state beyond what Exception provides.
 */
package unnamed;

public final class AppException extends Exception {

}
