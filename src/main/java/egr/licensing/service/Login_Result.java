/*
 * Represents the outcome of a login call, which carries no data on success: only the inherited
 * exception or signature travels. Two constructors let the server embed either an authentication
 * failure or a runtime exception. rethrow turns the stored exception back into the matching throw
 * on the client, checking for authentication failures before anything else.
 */
package egr.licensing.service;

import egr.eai.fw.licensing.LicenseManagerAuthenticationException;
import egr.eai.fw.licensing.LicenseManagerCommunicationException;

import java.io.IOException;
import java.security.MessageDigest;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * The result of a <code>Login</code> remote procedure call.
 * <p>
 * In case of a failed remote procedure call, the result object stores the
 * occurred exception. It can be accessed calling the
 * {@link #rethrow rethrow} method.
 * 
 */
public final class Login_Result extends Result
{
	/**
	 * Constructs a new  <code>Login_Result</code> object.
	 */
	public Login_Result()
	{
		
	}
	
	/**
	 * Constructs a new  <code>Login_Result</code> object using the
	 * specified exception. This process puts the current object in a failed state.
	 * 
	 * @param throwable The exception to embed in the current object. It represents
	 *                  the occurred exception.
	 */
	public Login_Result(LicenseManagerAuthenticationException throwable)
	{
		// An authentication failure is encoded with its own type code, so decodeThrowable rebuilds
		// it as a LicenseManagerAuthenticationException and rethrow can throw it as that type.
		super(throwable);
	}
	
	/**
	 * Constructs a new  <code>Login_Result</code> object using the
	 * specified exception. This process puts the current object in a failed state.
	 * 
	 * @param throwable The exception to embed in the current object. It represents
	 *                  the occurred exception.
	 */
	public Login_Result(RuntimeException throwable)
	{
		super(throwable);
	}
	
	/**
	 * Rethrows the exception occurred during the communication with the
	 * license manager server.
	 * 
	 * @throws LicenseManagerAuthenticationException A login exception occurred during
	 *                                               the server-side validation.
	 * @throws LicenseManagerCommunicationException An exception occurred during the
	 *                                              remote procedure call.
	 */
	public void rethrow() throws LicenseManagerAuthenticationException,
			LicenseManagerCommunicationException
	{
		// Authentication failures are tested first so they are thrown as themselves. Every other
		// stored exception goes to rethrowRuntimeException, which throws it directly or wraps it.
		Throwable t = this.getThrowable();
		
		if (t instanceof LicenseManagerAuthenticationException)
		{
			throw (LicenseManagerAuthenticationException)t;
		}
		
		// Returns normally when no exception is stored, which is the success case.
		this.rethrowRuntimeException();
	}

	@Override
	protected void reset()
	{
		// The result does not store any data, nothing to reset.
	}

	@Override
	protected void encodeSuccessResult(XdrEncodingStream xdr) throws OncRpcException,
			IOException
	{
		// The result does not store any data, nothing to encode
	}

	@Override
	protected void decodeSuccessResult(XdrDecodingStream xdr) throws OncRpcException,
			IOException
	{
		// The result does not store any data, nothing to decode
	}
	
	/**
	 * Because nothing is added here, the signature covers only what md already holds plus the key
	 * that computeSignature or verifySignature appends.
	 */
	@Override
	protected void updateMessageDigest(MessageDigest md)
	{
		// The result does not store any data, nothing to update
	}
}
