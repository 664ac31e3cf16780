package egr.eai.util;

/**
 * An error raised when no matching factory implementation can be found for a certain factory.
 * 
 * @see FactoryLoader#getFactory()
 */
public final class FactoryNotFoundError extends LinkageError {

	private static final long serialVersionUID = -6978760000832933667L;
	
	/**
	 * Creates a new error.
	 * 
	 * @param cause
	 *            the cause of the error
	 * @param factoryClass
	 *            the factory class
	 */
	public FactoryNotFoundError(Throwable cause, Class<?> factoryClass) {
		// As a LinkageError this passes through handlers that catch only Exception. A null
		// factoryClass fails here with a NullPointerException.
		super("no factory implementation found for " + factoryClass.getName(), cause);
	}

}
