package unnamed;

import java.util.Comparator;

/**
 * Casts both arguments to ByteChunk, so mixing in any other type throws ClassCastException.
 */
final class OrderComparator implements Comparator
{
	OrderComparator( Owner owner )
	{
		this.owner = owner;
	}


	@Override
	public final int compare( Object obj1, Object obj2 )
	{
		ByteChunk chunk1 = ( ByteChunk ) obj1;
		ByteChunk chunk2 = ( ByteChunk ) obj2;
		final byte[] bytes1 = chunk1.data;
		final byte[] bytes2 = chunk2.data;
		// The chunk bytes are compared as unsigned values, one by one.
		final int length = Math.min( bytes1.length, bytes2.length );

		// The order comes from the chunk data; a shorter prefix sorts first.
		int result = 0;
		for( int i = 0; i < length && result == 0; i++ )
			{
				result = ( bytes1[ i ] & 0xff ) - ( bytes2[ i ] & 0xff );
			}
		if( result == 0 )
			{
				result = bytes1.length - bytes2.length;
			}

		return result;
	}


	// Members
	private Owner	owner;
}
