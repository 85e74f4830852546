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
		IntSupplier supplier = owner.idSupplier;
		final byte[] bytes1 = chunk1.data;
		final byte[] bytes2 = chunk2.data;
		// One id is drawn from the supplier on each compare call, and the chunk bytes are not
		// consulted.
		final int nullIndex1 = supplier.getId();

		// The order comes from the owner's supplier, not from the chunks.
		int result;
		if( nullIndex1 == 0 )
			{
				result = 0;
			}
		else
			{
				// An id of 1 gives 1, any other nonzero id gives -1.
				result =
					nullIndex1 != 1 ? -1 : 1;
			}

		return result;
	}


	// Members
	private Owner	owner;
}
