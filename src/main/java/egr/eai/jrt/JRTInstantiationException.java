package egr.eai.jrt;

import egr.eai.ofml.Name;
import egr.eai.util.CatalogId;

/**
 * A class cannot be instantiated.
 * 
 *
 */
public class JRTInstantiationException extends JRTException
{

	private static final long serialVersionUID = -2759590394372357764L;

	/**
	 * Create a new JRTInstantiationException.
	 * 
	 * @param cause		The exception that caused instantiation to fail.
	 * 
	 * @param cls		The class that could not be instantiated.
	 * 
	 */
	public JRTInstantiationException(Throwable cause, Class<?> cls)
	{
		// cls is supplied as the single argument for the %s placeholder in the message.
		super(cause, "failed to instantiate %s", cls);
	}

	/**
	 * Create a new JRTInstantiationException.
	 * 
	 * @param cause			The exception that caused instantiation to fail.
	 * @param catalogId		The catalog id that the class is in.
	 * @param clsname		The class name.
	 * 
	 */
	public JRTInstantiationException(Throwable cause, CatalogId catalogId, Name clsname)
	{
		// The argument order must match the placeholders: class name first, then catalog id.
		super(cause, "failed to instantiate class %s of catalog %s", clsname, catalogId);
	}

}
