/*
 * Defines the wire format and signing shared by every RPC result. A result is either failed,
 * holding a Throwable, or successful, holding subclass data plus a 16-byte signature. xdrEncode
 * writes the throwable's type code and then, only on success, the subclass data and the signature.
 * xdrDecode reads them back and resets the subclass if the result is a failure or decoding throws.
 * Signing and verifying feed the subclass fields through updateMessageDigest and then digest them
 * together with SIGN_KEY. Subclasses must make their encode, decode and digest orders agree.
 */
package egr.licensing.service;

import egr.eai.fw.licensing.LicenseManagerCommunicationException;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Base class to represent the result of a remote procedure call.
 * <p>
 * In case of a failed remote procedure call, the result object stores the
 * occurred exception. In case of a successful remote procedure call,
 * the result object stores the result value. A method to <i>unwrap</i>
 * the result should be provided by a derived class.
 * <p>
 * A successful result carries a signature that allows the client to
 * verify the received result.
 * 
 */
public abstract class Result implements XdrAble
{
	/**
	 * The exception occurred during the corresponding remote
	 * procedure call.
	 */
	private Throwable m_throwable;
	
	/**
	 * The actual signature of the result.
	 */
	private byte[] m_signature;

	/**
	 * The result signature key that must be used to compute the
	 * result signature.
	 */
	private static final byte[] SIGN_KEY = new byte[]
	{
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00
	};
	
	/**
	 * Constructs an empty <code>Result</code> object.
	 */
	protected Result()
	{
		
	}
	
	/**
	 * Constructs a new <code>Result</code> object using the specified exception.
	 * This process puts the current object in a failed state.
	 * 
	 * @param throwable The exception to embed in the current object. It represents
	 *                  the occurred exception.
	 */
	protected Result(Throwable throwable)
	{
		// A null argument leaves the object in the success state, since success() tests only this
		// field.
		this.m_throwable = throwable;
	}
	
	/**
	 * Returns a value indicating whether the result is in a success state.
	 * 
	 * @return <code>true</code> if the result is in a success state.
	 */
	final public boolean success()
	{
		// The success state depends only on the throwable, not on whether a signature is present.
		return this.m_throwable == null;
	}
	
	/**
	 * Computes the signature of the <code>Result</code> object.
	 * 
	 * @param md The message digest used to compute the object signature.
	 *           The reference to the message digest must not be stored.
	 */
	final public void computeSignature(MessageDigest md)
	{
		// The subclass fields go into md first; digest(SIGN_KEY) then appends the key and finishes
		// the hash, which also resets md for reuse.
		this.updateMessageDigest(md);
		// The digest length is not checked here, but xdrEncode writes exactly 16 bytes of this
		// array, so md must produce at least 16 bytes.
		this.m_signature = md.digest(SIGN_KEY);
	}
	
	/**
	 * Verifies the signature of the <code>Result</code> object.
	 * 
	 * @param md The message digest used to verify the object signature.
	 *           The reference to the message digest must not be stored.
	 *  
	 * @return <code>true</code> if the signature is valid.
	 */
	final public boolean verifySignature(MessageDigest md)
	{
		// Recomputes the digest in the same way as computeSignature, so the decoded fields must
		// match what the sender hashed, byte for byte.
		this.updateMessageDigest(md);
		byte[] s = md.digest(SIGN_KEY);
		// Arrays.equals returns false if the stored signature is null, for example after doReset,
		// unless s is also null, which digest never returns.
		return Arrays.equals(this.m_signature, s);
	}
	
	@Override
	final public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException
	{
		// encodeThrowable always writes the type code. It returns false only for a null throwable,
		// and only then are the success data and signature written.
		if (Utilities.encodeThrowable(xdr, this.m_throwable) == false)
		{
			this.encodeSuccessResult(xdr);
			// The signature must have been computed before encoding; it is written as a fixed
			// 16-byte opaque with no length prefix.
			xdr.xdrEncodeOpaque(this.m_signature, 16);
		}
	}

	@Override
	final public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException
	{
		// The type code is read first; a null return means type 0, which is a success result.
		this.m_throwable = Utilities.decodeThrowable(xdr);
		
		if (this.m_throwable != null)
		{
			// A failure result carries no success data, so any fields left from an earlier decode
			// are cleared.
			this.doReset();
		}
		else
		{
			boolean success = false;
			
			// The flag-and-finally pattern resets the object when decodeSuccessResult or the
			// signature read throws, while still letting the exception propagate.
			try
			{
				this.decodeSuccessResult(xdr);
				this.m_signature = xdr.xdrDecodeOpaque(16);
				success = true;
			}
			finally
			{
				if (success == false)
				{
					this.doReset();
				}
			}
		}
	}
	
	/**
	 * Returns the exception occurred during the corresponding
	 * remote procedure call.
	 * 
	 * @return The occurred exception.
	 */
	final protected Throwable getThrowable()
	{
		return this.m_throwable;
	}
	
	/**
	 * Rethrows the remotely occurred exception if it is a runtime exception.
	 * 
	 * @throws LicenseManagerCommunicationException if the occurred
	 *                                              exception is not a <code>RuntimeException</code>.
	 */
	final protected void rethrowRuntimeException() throws LicenseManagerCommunicationException
	{
		// A null throwable means success, and the method returns without throwing.
		Throwable t = this.m_throwable;
		
		if (t != null)
		{
			if (t instanceof RuntimeException)
			{
				throw (RuntimeException)t;
			}
			else
			{
				// Checked exceptions and Errors are wrapped, so callers only ever see a
				// RuntimeException or a LicenseManagerCommunicationException from here.
				throw new LicenseManagerCommunicationException(t, 
						"unexpected server-side exception");
			}
		}
	}
	
	/**
	 * Resets the object to the default state. This method must be
	 * implemented to handle failure during the decoding of a result object.
	 */
	abstract protected void reset();

	/**
	 * Encodes the data of the result object for a successful execution of the
	 * remote procedure call.
	 * 
	 * @param xdr The <code>XdrEncodingStream</code> to encode the successful result.
	 * 
	 * @throws OncRpcException if some ONC/RPC error occurs.
	 * @throws IOException if some I/O error occurs.
	 */
	abstract protected void encodeSuccessResult(XdrEncodingStream xdr) throws OncRpcException,
			IOException;

	/**
	 * Decodes the data of the result object for a successful execution of the
	 * remote procedure call.
	 * 
	 * @param xdr The <code>XdrDecodingStream</code> to decode the successful result.
	 * 
	 * @throws OncRpcException if some ONC/RPC error occurs.
	 * @throws IOException if some I/O error occurs.
	 */
	abstract protected void decodeSuccessResult(XdrDecodingStream xdr) throws OncRpcException,
			IOException;
	
	/**
	 * Updates the result signature.
	 * 
	 * @param md The <code>MessageDigest</code> used to generate the result signature.
	 */
	abstract protected void updateMessageDigest(MessageDigest md);
	
	/**
	 * Performs the reset operations common to every result object.
	 */
	private void doReset()
	{
		// The signature is cleared before the subclass fields, so a failed or partial decode never
		// keeps an earlier signature.
		this.m_signature = null;
		this.reset();
	}
}
