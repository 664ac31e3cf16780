/*
 * Functional interface for objects that write their own state to a GDREncoder.
 */
package egr.generic.gdr;

@FunctionalInterface
public interface Encodable {
	void encode(GDREncoder enc) throws GDREncodingException;
}
