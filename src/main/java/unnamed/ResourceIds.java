/*
 * Reads a raw resource id from the static int field of that name; any failure becomes an
 * IOException naming it.
 */
package unnamed;

import java.io.IOException;

public final class ResourceIds 
{
	public static int getRawId( String name ) throws IOException 
	{
		try
		{
			return com.ea.android.eadroid.core.ResourceIds.class.getField( name ).getInt( null );
		}
		catch ( Exception e )
		{
			throw new IOException( "Fail to get raw id:" + name );
		}
	}
}
