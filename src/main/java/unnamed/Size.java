/*
 * Reports a width and a height as ints.
 */
package unnamed;

public interface Size
{
	int getWidth();
	
	int getHeight();
}
