package egr.eai.ofml;

/**
 * Generic runtime for method not supported on object
 *
 *
 */
public class NoSuchInterfaceException extends OFMLException {
	private static final long serialVersionUID = 4770518900303804124L;

	public NoSuchInterfaceException(ObjectPath object, Class<?> interfaze) {
		// A null interfaze fails with NullPointerException from getName before the exception is
		// built.
		super("%s doesn't implement %s", object, interfaze.getName());
	}
}
