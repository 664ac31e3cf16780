/*
 * Functional interface that writes a given T to a GDREncoder, separate from T itself.
 */
package egr.generic.gdr;

@FunctionalInterface
public interface EncodingFunction<T> {
	void encode(GDREncoder enc, T val) throws GDREncodingException;
}
