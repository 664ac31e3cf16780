/*
 * A single-method callback, so a lambda can supply the caller-context step of encoding a request,
 * kept apart from the arguments.
 */
package egr.generic.rpc;

import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;

@FunctionalInterface
public interface ContextEncoder {

	/**
	 * Writes the caller context of a request, or a null value if there is none, into the given
	 * encoder.
	 */
	void encodeContext (GDREncoder encoder) throws GDREncodingException;
}
