/*
 * A checked IOException subtype that the subdivision loader throws, with resource and line
 * prefixed, for malformed data.
 */
package egr.epr.iso3166;

import java.io.IOException;

class FormatException extends IOException {

	private static final long serialVersionUID = 8747842127030800243L;

	FormatException( final String message ) {
		super( message );
	}
}
