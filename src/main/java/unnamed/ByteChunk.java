/*
 * Pairs an integer code with a byte array, both kept as given.
 */
package unnamed;

final class ByteChunk {

	int code;
	byte[] data;
	ByteChunk(int code, byte[] data) {
		this.code = code;
		this.data = data;
	}

}
