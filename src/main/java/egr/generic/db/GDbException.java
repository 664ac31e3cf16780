package egr.generic.db;

import egr.generic.Strings;

/**
 * This class represents an exception of the generic database subsystem.
 */
public class GDbException extends Exception
{
	// ==================== Manifest Constants ====================
	
	private static final long serialVersionUID = -7564107812617780067L;

	// ==================== Member Data ====================
	
	private final GDbStatus	m_status;
	
	// ==================== Construction ====================

	public GDbException(GDbStatus status)
	{
	    // A null status gets through only when assertions are disabled. getMessage tolerates that
	    // case.
	    assert status != null;
	    
	    m_status = status;
	} // GDbException

	
	public GDbException(GDbStatus status, Throwable cause)
	{
		super(cause);
		
        assert status != null;
        
		m_status = status;
	} // GDbException
	

	public GDbException(GDbStatus status, String message)
	{
		super(message);

        assert status != null;
		
		m_status = status;
	} // GDbException


	public GDbException(GDbStatus status, String message, Throwable cause)
	{
		super(message, cause);

        assert status != null;
        
		m_status = status;
	} // GDbException

	// ==================== Public Methods ====================
	
	@Override
	public String getMessage()
	{
		// Without a message, the status text alone is returned. Otherwise the result reads "field
		// 'x' not found for table 't': " followed by the status text.
		String msg = super.getMessage();
		
		if(Strings.gIsNullOrEmpty(msg))
			return m_status == null ? "" : m_status.getErrorMessage();
		else if(m_status != null)
			return msg + ": " + m_status.getErrorMessage();
		else
			return msg;
	} // getMessage


	/**
	 * Returns the error status of this exception.
	 * 
	 * @return the error status of this exception
	 */
	public GDbStatus getStatus()
	{
		return m_status;
	} // getStatus
	
} // GDbException
