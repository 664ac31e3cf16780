/*
 * Int bit constants: two flag bits just above a 24-bit size field.
 */
package egr.generic.gdr;

final class BinaryRecord {
	private BinaryRecord() {}
	
	static final int LAST_FRAG = 0x1000000;
	static final int ABORT = 0x2000000;

	static final int SIZE_MASK = 0xFFFFFF;
}
