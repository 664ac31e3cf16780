/*
 * A single-method callback, so a lambda can write a request's arguments into the encoder it is
 * given.
 */
package egr.generic.rpc;

import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;

@FunctionalInterface
public interface ArgumentEncoder {

	/**
	 * Writes the arguments of a request into the given encoder.
	 */
	void encodeArguments (GDREncoder encoder) throws GDREncodingException;
}
