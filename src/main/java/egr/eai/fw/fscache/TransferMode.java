package egr.eai.fw.fscache;

import egr.generic.Flag;
import egr.generic.Flags;

/**
 * A constant of this enumeration type defines the transfer mode for a file cache I/O operations.
 *
 */
public enum TransferMode
	implements Flag<TransferMode>
{
	/**
	 * Transfer data by file copying.
	 */
	Copy(0x01),

	/**
	 * Transfer data by creating a symbolic link in the sender and receiver files systems.
	 */
	SymbolicLink(0x2),

	/**
	 * Transfer data by creating a hard link in the sender and receiver files systems.
	 */
	HardLink(0x4),
	/**
	 * The static Flags sets below are initialized after all constants exist, because enum
	 * constants are always created first.
	 */
	;

	/**
	 * {@link TransferMode#Copy} and {@link TransferMode#SymbolicLink} set.
	 */
	public static Flags<TransferMode> CopyOrSymbolicLink = new Flags<>(Copy, SymbolicLink);

	/**
	 * {@link TransferMode#Copy} and {@link TransferMode#HardLink} set.
	 */
	public static Flags<TransferMode> CopyOrHardLink = new Flags<>(Copy, HardLink);

	/**
	 * {@link TransferMode#SymbolicLink} and {@link TransferMode#HardLink} set.
	 */
	public static Flags<TransferMode> Link = new Flags<>(SymbolicLink, HardLink);

	/**
	 * All transfer modes set.
	 */
	public static Flags<TransferMode> All = new Flags<>(Copy, SymbolicLink, HardLink);

	/**
	 * Constructor.
	 *
	 * @param value	The bit value for this instance.
	 */
	private TransferMode(int value) {
		// The bits are given explicitly as distinct single bits (1, 2, 4), so the constants
		// combine in Flags and reordering them does not change their values.
		m_value = value;
		m_flags = new Flags<>(this);
	}
	private final int m_value;
	private final Flags<TransferMode> m_flags;

	@Override
	public int value() {
		return m_value;
	}

	@Override
	public Flags<TransferMode> flags() {
		return m_flags;
	}
}
