package egr.eai.basket;

import java.io.Externalizable;

///
/// `Basket` item ID. A `BItemId` identifies an item added to a `Basket`.
///
public final class BItemId extends IdBase
	implements Comparable<BItemId>
{
	private static final long serialVersionUID = -6147507871061408425L;

	///
	/// Indicates an invalid or null `BItemId`.
	///
	public static final BItemId NULL = new BItemId();

	/// Initializes a new instance of the `BItemId` class that is `NULL`.
	private BItemId()
	{
	}

	/// Initializes a new instance of the `BItemId` class from a UUID.
	public BItemId(java.util.UUID id)
	{
		super(id);
	}

	/// Initializes a new instance of the `BItemId` class from a hex-encoded UUID (8-4-4-4-12).
	/// @throws IllegalArgumentException If `idString` is not a valid UUID string.
	private BItemId(String idString) throws IllegalArgumentException
	{
		super(idString);
	}

	/// Initializes a new instance of the `BItemId` class from two 64-bit integers.
	private BItemId(long hi, long lo)
	{
		super(hi, lo);
	}

	/// Initializes a new instance of the `BItemId` class from its serialization data.
	private BItemId(BItemId.SD data)
	{
		super(data);
	}

	@Override
	public int compareTo(BItemId that)
	{
		return super.compareTo(that);
	}

	/// Converts a hex-encoded UUID (8-4-4-4-12) to @ref BItemId. `NULL` is returned for `null` or empty strings.
	/// @throws IllegalArgumentException If `idString` is not empty and not a valid UUID string.
	public static BItemId fromString(String idString) throws IllegalArgumentException
	{
		return egr.generic.Strings.gIsNullOrEmpty(idString) ? NULL : new BItemId(idString);
	}
	/// Converts a byte array to a @ref BItemId. `NULL` is returned for `null` or empty arrays.
	public static BItemId fromBytes(byte[] bytes)
	{
		if (bytes == null || bytes.length == 0)
			return NULL;

		// Exactly 16 bytes are required. The first 8 form hi and the last 8 form lo, both
		// big-endian. For example, bytes[0] = 0x12 with all others zero gives hi =
		// 0x1200000000000000.
		if (bytes.length != 16) throw new IllegalArgumentException("bytes: wrong length");

		long hi = 0;
		long lo = 0;

		for (int i = 0; i < 8; i++)
			hi = (hi << 8) | ((int) bytes[i] & 0xFF);
		for (int i = 8; i < 16; i++)
			lo = (lo << 8) | ((int) bytes[i] & 0xFF);

		return new BItemId(hi, lo);
	}

	/// Converts a `egr.generic.Digest` to a @ref BItemId. `NULL` is returned for `null` or empty digests.
	public static BItemId fromDigest(egr.generic.Digest digest)
	{
		if (digest == null || digest.length() == 0)
			return NULL;

		if (digest.length() != 16) throw new IllegalArgumentException("bytes: wrong length");

		long hi = 0;
		long lo = 0;

		for (int i = 0; i < 8; i++)
			hi = (hi << 8) | digest.get(i);
		for (int i = 8; i < 16; i++)
			lo = (lo << 8) | digest.get(i);

		return new BItemId(hi, lo);
	}

	/// (Factory) Creates a new `BItemId` with a unique value.
	public static BItemId createNew()
	{
		return new BItemId(java.util.UUID.randomUUID());
	}

	// == serialization ================================================================================================================================================

	/// (Serialization) Returns the serialization proxy that represents the current instance.
	private Object writeReplace()
	{
		// The stream only ever holds the SD proxy, and readResolve rebuilds the BItemId. The
		// proxy's layout, not this class's, therefore defines the serialized form.
		return new BItemId.SD(this);
	}

	/// Internal serialization data for @ref BItemId.
	private static final class SD extends IdBase.SD implements Externalizable
	{
		private static final long serialVersionUID = -5633367868630649500L;

		/**
		 * Externalizable deserialization needs this public no-arg constructor to create the proxy.
		 */
		public SD()
		{
		}

		SD(BItemId id)
		{
			super(id);
		}

		/// (Deserialization) Restores a @ref BItemId instance from serialized data.
		private Object readResolve()
		{
			return new BItemId(this);
		}
	}

	// == static stuff =================================================================================================================================================

	/// Returns a static instance of the `BItemId` parser.
	private static volatile egr.eai.util.xml.AttributeParser<BItemId> s_parser = null;
	public static egr.eai.util.xml.AttributeParser<BItemId> parser()
	{
		// Lazy init without locking. Two threads may each build a parser and either one may be
		// kept, which is harmless because the parser holds no state. The volatile field publishes
		// the instance fully built.
		egr.eai.util.xml.AttributeParser<BItemId> p = s_parser;
		if (p == null)
		{
			p = new egr.eai.util.xml.AttributeParser<BItemId>(){ @Override public BItemId parse(String text) throws IllegalArgumentException { return new BItemId(text); } };
			s_parser = p;
		}
		return p;
	}
}
