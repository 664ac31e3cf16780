/*
 * Packs and unpacks the CBOR initial byte with shifts and masks; all the helpers are static, and
 * the private constructor keeps the class from being instantiated.
 */
package egr.generic.gdr.cbor;

/**
 * The layout of a CBOR initial byte (RFC 8949 section 3): the major type in the high-order 3 bits
 * and the additional information in the low-order 5 bits.
 */
final class CBOR {
	private CBOR() {}

	/**
	 * @param header an initial byte, 0 to 255
	 * @return its major type, 0 to 7
	 */
	static int major(int header) {
		// The unsigned shift keeps the result in 0 to 7 for any header from 0 to 255; for example,
		// 163 (binary 101 00011) gives 5.
		return header >>> 5;
	}

	/**
	 * @param header an initial byte, 0 to 255
	 * @return its additional information, 0 to 31
	 */
	static int info(int header) {
		// Masking with 31 keeps the low five bits; for example, 163 gives 3.
		return header & 31;
	}

	/**
	 * @param major the major type, 0 to 7
	 * @param info the additional information, 0 to 31
	 * @return the initial byte
	 */
	static int header(int major, int info) {
		// Checked only when assertions are enabled; without them an info of 32 would set bit 5 and
		// add 1 to the major type.
		assert (major & ~7) == 0 && (info & ~31) == 0;
		// header(5, 3) gives 160 | 3 = 163, the inverse of major and info.
		return (major << 5) | info;
	}
}
