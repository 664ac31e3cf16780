package egr.eai.exceptions;

import egr.generic.Strings;

/**
 * Exception class for operations that attempt to modify a read-only property.
 */
public class ReadOnlyPropertyException extends ReadOnlyException
{

	/**
	 * Initializes a new instance, accepting an exception message supplied
	 * from an external source.
	 * @param message
	 * the exception message.
	 */
	public ReadOnlyPropertyException(String message)
	{
		// Used as is, apart from the "%%" collapsing done by EAIException.
		super(message);
	}
	

	/**
	 * Initializes a new instance.
	 * @param instance
	 * the instance on which the operation was performed. May be {@code null}.
	 * @param prop
	 * the name of the read-only property.
	 */
	public ReadOnlyPropertyException(Object instance, String prop)
	{
		super(formatMessage(instance, prop));
	}
	
	
	/**
	 * Without an instance this gives "p: read-only property", or just "read-only property" with no
	 * name. With one it gives "a.B.p: read-only property", or "read-only instance of a.B" with no
	 * name.
	 */
	private static String formatMessage(Object instance, String prop)
	{
		if (instance == null)
		{
			String s = "read-only property";
			
			if (!Strings.gIsNullOrEmpty(prop))
				s = prop + ": " + s;
			
			return s;
		}
		else
		{
			Class<?> c = instance.getClass();
			
			if (Strings.gIsNullOrEmpty(prop))
				return "read-only instance of " + c.getName();
		
			return c.getName() + '.' + prop + ": read-only property";
		}
	}
	
	
	//==========================================================================
	// Class data
	//

	private static final long serialVersionUID = 2117859935812168459L;

}
