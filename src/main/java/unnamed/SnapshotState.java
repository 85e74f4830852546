/*
 * Groups a count, a size, a Vector of items and a Hashtable, which toString prints space-separated
 * in that order.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class SnapshotState
{
	public SnapshotState()
	{
		items = new Vector<>( 4 );
		table = new Hashtable();
	}


	@Override
	public final String toString()
	{
		String str = new String();

		str += count + " ";
		str += size + " ";
		str += items + " ";
		str += table;

		return str;
	}
	

	// Members
	int			count;
	int			size;
	Vector		items;
	Hashtable	table;
}
