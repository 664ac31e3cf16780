/*
 * Signals that a configuration file must be read with a specific character set, carrying that
 * charset to whoever catches it.
 */
package egr.eai.impl.dsr;

import egr.generic.ConfigFile;

import java.nio.charset.Charset;

///////////////////////////////////////////////////////////////////////////

/**
 * Thrown when a specific file encoding must be used.
 *
 */
class ExplicitEncodingException extends ConfigFile.FormatException {
	ExplicitEncodingException(Charset reqEnc) {
		super(null);
		// The charset sits in a transient field, so it is lost if the exception is serialized.
		m_reqEnc = reqEnc;
	}

	/**
	 * @return The required encoding.
	 */
	Charset getRequiredEncoding() {
		return m_reqEnc;
	}

	///////////////////////////////////////////////////////////////////////////

	private final transient Charset m_reqEnc;

	///////////////////////////////////////////////////////////////////////////

	private static final long serialVersionUID = 2964400162773895917L;
}

///////////////////////////////////////////////////////////////////////////
