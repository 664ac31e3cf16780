package egr.eai.exceptions;

import egr.generic.Strings;

import java.util.Locale;

/**
 * Exception class for unsupported API calls.
 */
public class OperationNotSupportedException extends EAIException
{

	/**
	 * Initializes a new instance.
	 * @param clazz
	 * the class exposing the unsupported method.
	 * @param methodName
	 * the name of the unsupported method.
	 */
	public OperationNotSupportedException(Class<?> clazz, String methodName)
	{
		// clazz must not be null. Its binary name is used, for example Outer$Inner for a nested
		// class.
		this(clazz.getName(), methodName);
	}
	
	
	/**
	 * Initializes a new instance.
	 * @param clazz
	 * the class exposing the unsupported method.
	 * @param methodName
	 * the name of the unsupported method.
	 * @param detail
	 * additional context information or {@code null} if there is no additional
	 * information available.
	 */
	public OperationNotSupportedException(
			Class<?> clazz, String methodName, String detail)
	{
		this(clazz.getName(), methodName, detail);
	}
	
	
	/**
	 * Initializes a new instance.
	 * @param className
	 * the name of the class exposing the unsupported method.
	 * @param methodName
	 * the name of the unsupported method.
	 */
	public OperationNotSupportedException(String className, String methodName)
	{
		super(formatMessage(className, methodName, ""));

		m_className		= className; 
		m_methodName	= methodName;
		m_detail		= "";
	}
	
	
	/**
	 * Initializes a new instance.
	 * @param className
	 * the name of the class exposing the unsupported method.
	 * @param methodName
	 * the name of the unsupported method.
	 * @param detail
	 * additional context information or {@code null} if there is no additional
	 * information available.
	 */
	public OperationNotSupportedException(String className, String methodName, String detail)
	{
		// The built message then goes through the EAIException(String) constructor, which
		// collapses any "%%" inside the names or the detail.
		super(formatMessage(className, methodName, detail));

		m_className		= className; 
		m_methodName	= methodName;
		// Keeps detail as given, so getDetail may return null. The two-name constructor always
		// stores an empty string instead.
		m_detail		= detail;
	}
	

	/**
	 * Gets the name of the class exposing the unsupported method.
	 */
	public String getClassName()
	{
		return m_className;
	}
	

	/**
	 * Gets the name of the unsupported method.
	 */
	public String getMethodName()
	{
		return m_methodName;
	}
	

	/**
	 * Gets additional context information (if any) for the unsupported method.
	 */
	public String getDetail()
	{
		return m_detail;
	}


	//==========================================================================
	// Private methods
	//

	private static String formatMessage(String className, String methodName, String detail)
	{
		// Null parts become empty. Class "a.B", method "run" and detail "x" give "a.B.run() (x)",
		// while an empty or null detail drops the parentheses.
		String cls = Strings.gEnsureNonNull(className);
		String mth = Strings.gEnsureNonNull(methodName);
		String det = Strings.gEnsureNonNull(detail);
		
		if (det.isEmpty()) return String.format(Locale.ROOT, "%s.%s()", cls, mth);
		return String.format(Locale.ROOT, "%s.%s() (%s)", cls, mth, det);
	}


	private final String m_className;
	private final String m_methodName;
	private final String m_detail;
	
	private static final long serialVersionUID = -1959219297605070251L;
}
