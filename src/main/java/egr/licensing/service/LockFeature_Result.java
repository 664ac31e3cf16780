/*
 * Carries the outcome of a feature-lock call across the wire: either an exception embedded through
 * the Result base class, or a UUID and a LicenseFeature taken from a Pair. Result drives
 * serialization and calls encodeSuccessResult or decodeSuccessResult only in the success case,
 * then writes or reads the 16-byte signature after them. updateMessageDigest feeds the same two
 * fields to the digest in the same order, so both ends compute matching signatures. Each field is
 * preceded by a presence flag, so a null UUID or feature survives a round trip as null.
 */
package egr.licensing.service;

import egr.eai.fw.licensing.LicenseManagerCommunicationException;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * The result of a <code>LockFeature</code> remote procedure call.
 * <p>
 * In case of a failed remote procedure call, the result object stores the
 * occurred exception. It can be accessed calling the
 * {@link #rethrow rethrow} method.
 * In case of a successful remote procedure call, the result object stores
 * the {@link UUID} for the successfully locked {@link LicenseFeature} and
 * the {@link LicenseFeature} object itself. 
 * 
 */
public final class LockFeature_Result extends Result
{
	/**
	 * The UUID associated with the feature that have been successfully locked.
	 */
	private UUID m_uuid;
	
	/**
	 * The feature that have been successfully locked.
	 */
	private LicenseFeature m_feature;
	
	/**
	 * Constructs a new  <code>LockFeature_Result</code> object.
	 */
	public LockFeature_Result()
	{
		
	}
	
	/**
	 * Constructs a new  <code>LockFeature_Result</code> object using the
	 * specified exception. This process puts the current object in a failed state.
	 * 
	 * @param throwable The exception to embed in the current object. It represents
	 *                  the occurred exception.
	 */
	public LockFeature_Result(RuntimeException throwable)
	{
		// Only a RuntimeException is accepted here, which matches rethrow: rethrowRuntimeException
		// throws a stored RuntimeException as it is, without wrapping.
		super(throwable);
	}
	
	/**
	 * Constructs a new  <code>LockFeature_Result</code> object using the specified
	 * <code>Pair</code> containing the result of the operation. This process puts
	 * the object in success-state.
	 * 
	 * @param res A <code>Pair</code> object containing the result of the 
	 *            requested operation. The first element represents the
	 *            {@link UUID} of the locked feature, the second element stores
	 *            the <code>LicenseFeature</code> object itself.
	 * 
	 * @throws NullArgumentException if <code>res</code> is <code>null</code>.
	 */
	public LockFeature_Result(Pair<UUID, LicenseFeature> res)
	{
		// Only a null pair is rejected; null elements inside it are kept, and the encoder marks
		// each one with a false flag.
		if (res == null)
		{
			throw new NullArgumentException("res");
		}
		
		this.m_uuid = res.getFirst();
		this.m_feature = res.getSecond();
	}
	
	/**
	 * Returns the {@link UUID} of the feature that have been successfully locked.
	 * 
	 * @return The {@link UUID} of the locked feature.
	 */
	public UUID getUUID()
	{
		return this.m_uuid;
	}
	
	/**
	 * Returns the {@link LicenseFeature} that have been successfully locked.
	 * 
	 * @return The locked feature.
	 */
	public LicenseFeature getFeature()
	{
		return this.m_feature;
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
		// Returns normally on a successful result, because rethrowRuntimeException does nothing
		// when no exception is stored.
		this.rethrowRuntimeException();
	}
	
	@Override
	protected void reset()
	{
		// Result.doReset calls this when a failure result is decoded or decoding throws, so no
		// UUID or feature from an earlier decode remains.
		this.m_uuid = null;
		this.m_feature = null;
	}

	@Override
	protected void encodeSuccessResult(XdrEncodingStream xdr) throws OncRpcException,
			IOException
	{
		// The flag comes before the value: a null UUID is written as just false, and a set one as
		// true followed by its two 64-bit halves from Utilities.encodeUUID.
		if (this.m_uuid == null)
		{
			xdr.xdrEncodeBoolean(false);
		}
		else
		{
			xdr.xdrEncodeBoolean(true);
			Utilities.encodeUUID(xdr, this.m_uuid);
		}
		
		if (this.m_feature == null)
		{
			xdr.xdrEncodeBoolean(false);
		}
		else
		{
			xdr.xdrEncodeBoolean(true);
			this.m_feature.xdrEncode(xdr);
		}
	}

	@Override
	protected void decodeSuccessResult(XdrDecodingStream xdr) throws OncRpcException,
			IOException
	{
		// Reads in the same order that encodeSuccessResult writes: the UUID flag and value first,
		// then the feature flag and value. Swapping the order would misread the stream.
		this.m_uuid = (xdr.xdrDecodeBoolean()) ? Utilities.decodeUUID(xdr) : null;
		
		if (xdr.xdrDecodeBoolean())
		{
			// The feature is created empty and then filled from the stream by its own xdrDecode.
			this.m_feature = new LicenseFeature();
			this.m_feature.xdrDecode(xdr);
		}
		else
		{
			this.m_feature = null;
		}
	}
	
	@Override
	protected void updateMessageDigest(MessageDigest md)
	{
		// A 0 or 1 marker byte precedes each field, so a null field and a present field feed
		// different bytes. Client and server must follow this order for verifySignature to match.
		if (this.m_uuid == null)
		{
			md.update((byte)0);
		}
		else
		{
			md.update((byte)1);
			Utilities.mdUpdate(md, this.m_uuid);
		}
		
		if (this.m_feature == null)
		{
			md.update((byte)0);
		}
		else
		{
			md.update((byte)1);
			// Utilities.mdUpdate for a LicenseFeature writes its own 1 marker before the fields,
			// so a present feature feeds two 1 bytes in a row.
			Utilities.mdUpdate(md, this.m_feature);
		}
	}
}
