/*
 * Functional interface that builds a value of type T by reading from a GDRDecoder.
 */
package egr.generic.gdr;

@FunctionalInterface
public interface DecodingFunction<T> {
	T decode(GDRDecoder dec) throws GDRDecodingException;
}
