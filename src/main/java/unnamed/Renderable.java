/*
 * Extends ArgsPredicate with canDraw, a boolean test taking a Graphics.
 */
package unnamed;

public interface Renderable extends ArgsPredicate
{
	boolean canDraw( Graphics g );
}
