/*
 * Adds no members, so it behaves exactly like ActionWidget.
 */
package unnamed;

public class PlainBox extends ActionWidget {
}
