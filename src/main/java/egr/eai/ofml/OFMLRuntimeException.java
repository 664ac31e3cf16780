/*
 * Abstract base for exceptions caused by the OFML runtime, with four constructors that forward a
 * message, optional format arguments and an optional cause unchanged to OFMLException.
 */
package egr.eai.ofml;

/**
 * Base class for exceptions caused by OFML runtime issues.
 *
 */
public abstract class OFMLRuntimeException extends OFMLException
{
	private static final long serialVersionUID = 2298789132909583965L;

	protected OFMLRuntimeException(String msg) {
		super(msg);
	}

	protected OFMLRuntimeException(String msg, Object... args) {
		super(msg, args);
	}
	
	protected OFMLRuntimeException(Throwable cause, String msg) {
		super(cause, msg);
	}

	protected OFMLRuntimeException(Throwable cause, String msg, Object... args) {
		super(cause, msg, args);
	}
}
