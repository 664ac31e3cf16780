/*
 * Represents the GDR null as a singleton whose equality is identity and whose encoding is a single
 * null item.
 */
package egr.generic.gdr;

/**
 * The <i>null</i> value of a GDR data tree. {@link #INSTANCE} is its only object, so
 * {@link GDRValue#isNull()} can test by identity.
 */
public final class GDRNull extends GDRValue {

	/** The only null value. */
	public static final GDRNull INSTANCE = new GDRNull();

	private GDRNull() {
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}

	@Override
	public int hashCode() {
		// A constant hash is consistent with identity equality when only one instance exists.
		return 0;
	}

	@Override
	public Type getType() {
		return Type.Null;
	}

	@Override
	void encode(GDREncoder encoder) throws GDREncodingException {
		encoder.encodeNull();
	}
}
