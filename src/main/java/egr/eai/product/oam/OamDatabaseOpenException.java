/*
 * Exception signalling that an OAM database could not be opened; every constructor forwards its
 * arguments unchanged to DatabaseException.
 */
package egr.eai.product.oam;

import egr.eai.exceptions.DatabaseException;

public class OamDatabaseOpenException extends DatabaseException
{
	//##############################################################################
	// Implementation
	//##############################################################################
	private static final long serialVersionUID = 3436803426051037518L;

	//------------------------------------------------------------------------------
	// Interface
	//------------------------------------------------------------------------------
	public					OamDatabaseOpenException
											( String msg )
	{
		super( msg );
	}
	public					OamDatabaseOpenException
											( Throwable cause, String msg )
	{
		super( cause, msg );
	}
	/**
	 * A call with only a message string binds to the single-argument constructor, since Java
	 * considers varargs overloads last; this one is chosen once at least one format argument
	 * follows.
	 */
	public					OamDatabaseOpenException
											( String msg, Object... args )
	{
		super( msg, args );
	}
	public					OamDatabaseOpenException
											( Throwable cause, String msg, Object... args )
	{
		super( cause, msg, args );
	}
}
