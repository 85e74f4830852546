/*
 * Holds a rectangle as four public int edges, compares by all four, and prints as, for example,
 * Rect(0, 0 - 10, 20).
 */
package unnamed;

public final class Rect2
{
    @Override
    public final boolean equals( Object obj )
	{
		// The cast runs first, so a non-Rect2 argument throws ClassCastException, while null
		// yields false.
		Rect2 rect = ( Rect2 ) obj;

		return rect != null &&
			   left == rect.left &&
			   top == rect.top &&
			   right == rect.right &&
			   bottom == rect.bottom;
    }


    @Override
    public final String toString()
    {
        return ( new StringBuilder( 32 ) )
			.append( "Rect(" )
			.append( left )
			.append( ", " )
			.append( top )
			.append( " - " )
			.append( right )
			.append( ", " )
			.append( bottom )
			.append( ")" )
			.toString();
    }


	// Members
    public int		left,
					top,
					right,
					bottom;
}
