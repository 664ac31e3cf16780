package egr.eai.exceptions;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Exception class for arguments whose values were out of range.
 */
public class ArgumentOutOfRangeException extends ArgumentException
{

	/**
	 * Initializes a new instance.
	 * @param paramName
	 * the name of the parameter for which a bad argument value was supplied.
	 * @param actualValue
	 * the actual argument value that was determined to be out of range.
	 */
	public ArgumentOutOfRangeException(String paramName, Object actualValue)
	{
		// Uses the default reason "argument out of range". The value is stored separately and
		// never appears in the message.
		this(paramName, actualValue, "argument out of range");
	}

	/**
	 * Initializes a new instance.
	 * @param paramName
	 * the name of the parameter for which a bad argument value was supplied.
	 * @param actualValue
	 * the actual argument value that was determined to be out of range.
	 * @param message
	 * an exception message describing the reason for the failure.
	 */
	public ArgumentOutOfRangeException(String paramName, Object actualValue, String message)
	{
		// The value is kept as given and may be null, in which case getActualValue returns null.
		super(paramName, message);
		
		m_value = actualValue;
	}

	/**
	 * Initializes a new instance.
	 * @param paramName
	 * the name of the parameter for which a bad argument value was supplied.
	 * @param actualValue
	 * the actual argument value that was determined to be out of range.
	 * @param messageFormat
	 * a format string used to construct an exception message describing the
	 * reason for the failure.
	 * @param messageArgs
	 * zero or more format arguments for {@code messageFormat}.
	 */
	public ArgumentOutOfRangeException(
			String paramName, Object actualValue,
			String messageFormat, Object... messageArgs)
	{
		super(paramName, messageFormat, messageArgs);		
		
		m_value = actualValue;
	}

	/**
	 * Initializes a new instance.
	 * @param paramName
	 * the name of the parameter for which a bad argument value was supplied.
	 * @param actualValue
	 * the actual argument value that was determined to be out of range.
	 * @param innerException
	 * the exception that was the cause of the current exception.
	 */
	public ArgumentOutOfRangeException(
			String paramName, Object actualValue, Throwable innerException)
	{
		this(paramName, actualValue, innerException, "argument out of range");
	}

	/**
	 * Initializes a new instance.
	 * @param paramName
	 * the name of the parameter for which a bad argument value was supplied.
	 * @param actualValue
	 * the actual argument value that was determined to be out of range.
	 * @param innerException
	 * the exception that was the cause of the current exception.
	 * @param message
	 * an exception message describing the reason for the failure.
	 */
	public ArgumentOutOfRangeException(
			String paramName, Object actualValue, Throwable innerException,
			String message)
	{
		super(paramName, innerException, message);
		
		m_value = actualValue;
	}

	/**
	 * Initializes a new instance.
	 * @param paramName
	 * the name of the parameter for which a bad argument value was supplied.
	 * @param actualValue
	 * the actual argument value that was determined to be out of range.
	 * @param innerException
	 * the exception that was the cause of the current exception.
	 * @param messageFormat
	 * a format string used to construct an exception message describing the
	 * reason for the failure.
	 * @param messageArgs
	 * zero or more format arguments for {@code messageFormat}.
	 */
	public ArgumentOutOfRangeException(
			String paramName, Object actualValue,
			Throwable innerException,
			String messageFormat, Object... messageArgs)
	{
		super(paramName, innerException, messageFormat, messageArgs);		
		
		m_value = actualValue;
	}
	
		
	/**
	 * Returns the live value while it exists. After deserialization the transient m_value is null,
	 * so the copy kept by writeObject is returned, or null if the value was not Serializable.
	 */
	public final Object getActualValue()
	{
		final Object v = m_value;
		if (v != null) return v;
		return m_serializableValue;
	}

	//==========================================================================
	// Private methods
	//
	
	// Keeps the value across serialization if it is serializable.
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		// Copies only once, and only Serializable values. A non-serializable value in this field
		// would make defaultWriteObject throw NotSerializableException.
		if (m_serializableValue == null && m_value instanceof Serializable)
			m_serializableValue = m_value;
		
		oos.defaultWriteObject();
	}


	//==========================================================================
	// Private class data
	//

	private final transient Object m_value;
	/**
	 * Cannot be final because writeObject sets it after construction. Volatile so that a later
	 * getActualValue on another thread sees the copy.
	 */
	private volatile Object m_serializableValue;	
	
	private static final long serialVersionUID = 4639389059666739931L;
}
