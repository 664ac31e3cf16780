/*
 * Callback that writes a procedure's result values into the supplied GDR encoder.
 */
package egr.generic.rpc;

import egr.generic.gdr.GDREncoder;
import egr.generic.gdr.GDREncodingException;

@FunctionalInterface
public interface ResultEncoder {

	void encodeResult (GDREncoder encoder) throws GDREncodingException;
}
