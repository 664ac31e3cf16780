/*
 * Represents the outcome of a feature-release call, which carries no data on success. A failure
 * embeds a RuntimeException through the Result base class, and rethrow throws it again on the
 * client. Encoding, decoding and hashing of the success data are empty, so only the base class's
 * exception or signature travels.
 */
package egr.licensing.service;

import egr.eai.fw.licensing.LicenseManagerCommunicationException;

import java.io.IOException;
import java.security.MessageDigest;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * The result of a <code>ReleaseFeature</code> remote procedure call.
 * <p>
 * In case of a failed remote procedure call, the result object stores the
 * occurred exception. It can be accessed calling the
 * {@link #rethrow rethrow} method.
 * 
 */
public final class ReleaseFeature_Result extends Result
{
	/**
	 * Constructs a new  <code>ReleaseFeature_Result</code> object.
	 */
	public ReleaseFeature_Result()
	{
		
	}
	
	/**
	 * Constructs a new  <code>ReleaseFeature_Result</code> object using the
	 * specified exception. This process puts the current object in a failed state.
	 * 
	 * @param throwable The exception to embed in the current object. It represents
	 *                  the occurred exception.
	 */
	public ReleaseFeature_Result(RuntimeException throwable)
	{
		// Only a RuntimeException can be embedded through this constructor, which matches the
		// runtime-only rethrow below.
		super(throwable);
	}
	
	/**
	 * Rethrows the exception occurred during the communication with the
	 * license manager server.
	 * 
	 * @throws LicenseManagerCommunicationException An exception occurred during the
	 *                                              remote procedure call.
	 */
	public void rethrow() throws LicenseManagerCommunicationException
	{
		// Returns normally when no exception is stored; otherwise it throws a stored
		// RuntimeException directly or wraps another throwable in a
		// LicenseManagerCommunicationException.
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
	 * The signature depends only on what md already holds plus the key appended by the base class.
	 */
	@Override
	protected void updateMessageDigest(MessageDigest md)
	{
		// The result does not store any data, nothing to update
	}
}
