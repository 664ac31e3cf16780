/*
 * Abstract base for errors caused by the OFML runtime, whose four constructors pass a message,
 * optional format arguments and an optional cause straight to OFMLException.
 */
package egr.eai.ofml;

/**
 * Base class for errors caused by OFML runtime issues.
 *
 */
public abstract class OFMLRuntimeError extends OFMLException
{
	private static final long serialVersionUID = 1656058594356816878L;

	protected OFMLRuntimeError(String msg) {
		super(msg);
	}

	protected OFMLRuntimeError(String msg, Object... args) {
		super(msg, args);
	}
	
	protected OFMLRuntimeError(Throwable cause, String msg) {
		super(cause, msg);
	}

	protected OFMLRuntimeError(Throwable cause, String msg, Object... args) {
		super(cause, msg, args);
	}
}
