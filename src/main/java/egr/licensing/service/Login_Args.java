/*
 * Holds the arguments of a login call: the client UUID and a 16-byte login signature, on top of
 * the login data passed to the Arguments base constructor. The overrides encode, decode and hash
 * the two fields in one fixed order, UUID first and then the signature, and the peer must mirror
 * that order.
 */
package egr.licensing.service;

import egr.generic.NullArgumentException;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * The arguments of a <code>Login</code> remote procedure call.
 * 
 */
public final class Login_Args extends Arguments
{
	/**
	 * The UUID of the client that is trying to login.
	 */
	private UUID m_clientId;
	
	/**
	 * The signature of the login request.
	 */
	private byte[] m_loginSignature;
	
	/**
	 * Constructs a new  <code>Login_Args</code> object.
	 */
	public Login_Args()
	{
		
	}
	
	/**
	 * Constructs a new  <code>Login_Args</code> object using the specified values.
	 * 
	 * @param loginData The data of the login request.
	 * @param clientId The UUID of the user agent associated with the login request.
	 * @param loginSignature The 16-byte signature of the login request.
	 * 
	 * @throws NullArgumentException if <code>clientId</code> is <code>null</code>.
	 * @throws NullArgumentException if <code>loginSignature</code> is <code>null</code>.
	 */
	public Login_Args(byte[] loginData, UUID clientId, byte[] loginSignature)
	{
		// The login data goes to the base class before the null checks, so the base constructor
		// has already run when one of those checks throws.
		super(loginData);
		
		if (clientId == null)
		{
			throw new NullArgumentException("clientId");
		}
		
		if (loginSignature == null)
		{
			throw new NullArgumentException("loginSignature");
		}
		
		this.m_clientId = clientId;
		// The array reference is stored as given. encodeArguments writes exactly 16 of its bytes
		// and updateMessageDigest hashes bytes 0 to 15, so the array must hold at least 16 bytes.
		this.m_loginSignature = loginSignature;
	}
	
	/**
	 * Returns the UUID of the user agent associated with the login request.
	 * 
	 * @return The UUID of the user agent associated with the login request.
	 */
	public UUID getClientId()
	{
		return this.m_clientId;
	}
	
	/**
	 * Returns the signature of the login request.
	 * 
	 * @return The signature of the login request.
	 */
	public byte[] getLoginSignature()
	{
		return this.m_loginSignature;
	}

	@Override
	protected void reset()
	{
		// Clears both fields so that a later decode starts from empty state.
		this.m_clientId = null;
		this.m_loginSignature = null;
	}

	@Override
	protected void encodeArguments(XdrEncodingStream xdr) throws OncRpcException,
			IOException
	{
		Utilities.encodeUUID(xdr, this.m_clientId);
		// The opaque has a fixed length and no length prefix, so decodeArguments must read back
		// exactly 16 bytes.
		xdr.xdrEncodeOpaque(this.m_loginSignature, 16);
	}

	@Override
	protected void decodeArguments(XdrDecodingStream xdr) throws OncRpcException,
			IOException
	{
		this.m_clientId = Utilities.decodeUUID(xdr);
		// Reads the same two items in the order they were written: UUID first, then the 16
		// signature bytes.
		this.m_loginSignature = xdr.xdrDecodeOpaque(16);
	}
	
	@Override
	protected void updateMessageDigest(MessageDigest md)
	{
		Utilities.mdUpdate(md, this.m_clientId);
		// Hashes the UUID bytes and then the first 16 signature bytes, mirroring the encoding
		// order.
		md.update(this.m_loginSignature, 0, 16);
	}
}
