/*
 * Holds the arguments of a feature-release call: the caller's client UUID and the UUID of the
 * feature to release, on top of the login data passed to the Arguments base class. Both UUIDs are
 * required at construction. They are encoded, decoded and hashed in one fixed order, client first
 * and then feature.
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
 * The arguments of a <code>ReleaseFeature</code> remote procedure call.
 * 
 */
public final class ReleaseFeature_Args extends Arguments
{
	/**
	 * The UUID of the client that issued the call.
	 */
	private UUID m_clientId;
	
	/**
	 * The UUID of the feature to release.
	 */
	private UUID m_featureId;
	
	/**
	 * Constructs a new  <code>ReleaseFeature_Args</code> object.
	 */
	public ReleaseFeature_Args()
	{
		
	}
	
	/**
	 * Constructs a new  <code>ReleaseFeature_Args</code> object using the
	 * specified values.
	 * 
	 * @param loginData The data of the login request.
	 * @param clientId The UUID of the user agent associated with the call.
	 * @param featureId The UUID associated with the feature to release.
	 * 
	 * @throws NullArgumentException if <code>clientId</code> is <code>null</code>.
	 * @throws NullArgumentException if <code>featureId</code> is <code>null</code>.
	 */
	public ReleaseFeature_Args(byte[] loginData, UUID clientId, UUID featureId)
	{
		// The base constructor receives the login data before either UUID is checked.
		super(loginData);
		
		// Both UUIDs must be non-null, because encodeUUID and mdUpdate read their bits without a
		// presence flag.
		if (clientId == null)
		{
			throw new NullArgumentException("clientId");
		}
		
		if (featureId == null)
		{
			throw new NullArgumentException("featureId");
		}
		
		this.m_clientId = clientId;
		this.m_featureId = featureId;
	}
	
	/**
	 * Returns the UUID of the user agent associated with the call.
	 * 
	 * @return The UUID of the user agent associated with the call.
	 */
	public UUID getClientId()
	{
		return this.m_clientId;
	}
	
	/**
	 * Returns the UUID associated with the feature to release.
	 * 
	 * @return The UUID of the feature to release.
	 */
	public UUID getFeatureId()
	{
		return this.m_featureId;
	}

	@Override
	protected void reset()
	{
		this.m_clientId = null;
		// Leaves both fields null so that a later decode starts from empty state.
		this.m_featureId = null;
	}

	@Override
	protected void encodeArguments(XdrEncodingStream xdr) throws OncRpcException,
			IOException
	{
		Utilities.encodeUUID(xdr, this.m_clientId);
		// Each UUID takes two 64-bit longs with no flag, so the stream always carries 32 bytes of
		// UUID data here.
		Utilities.encodeUUID(xdr, this.m_featureId);
	}

	@Override
	protected void decodeArguments(XdrDecodingStream xdr) throws OncRpcException,
			IOException
	{
		this.m_clientId = Utilities.decodeUUID(xdr);
		// The decode order must match encodeArguments, or the client and feature IDs would be
		// swapped.
		this.m_featureId = Utilities.decodeUUID(xdr);
	}
	
	@Override
	protected void updateMessageDigest(MessageDigest md)
	{
		Utilities.mdUpdate(md, this.m_clientId);
		// Hashes the two UUIDs in the same order they are encoded, so the digest matches on both
		// ends.
		Utilities.mdUpdate(md, this.m_featureId);
	}
}
