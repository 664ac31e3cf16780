package egr.eai.ofml;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.gf.IGFContext;
import egr.eai.util.PackageId;

import java.nio.charset.Charset;
import java.text.CharacterIterator;

/**
 * OFML parse context.
 *
 * Delegates character iteration to an iterator and context data to a GF context.
 */
final class GFCharIterParseContext implements IOFMLParseContext
{
	/**
	 * The GF context that the iterator operates on.
	 */
	private final IGFContext m_gfctx;

	/**
	 * The character iterator to delegate to.
	 */
	private final CharacterIterator m_iter;

	/**
	 * Create a new GFCharIterParseContext.
	 *
	 * @param gfContext		The GF context.
	 * @param iterator		The character iterator.
	 */
	GFCharIterParseContext(final IGFContext gfContext,	final CharacterIterator iterator)
	{
		m_gfctx = gfContext;
		m_iter = iterator;
	}

	/**
	 * CharacterIterator extends Cloneable, so super.clone cannot throw here. The copy is shallow
	 * and shares the same GF context and delegate iterator.
	 */
	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (final CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}


	@Override
	public char first()
	{
		// Every iteration call delegates to m_iter, so position and bounds are those of the
		// wrapped iterator.
		return m_iter.first();
	}

	@Override
	public char last()
	{
		return m_iter.last();
	}

	@Override
	public char current()
	{
		return m_iter.current();
	}

	@Override
	public char next()
	{
		return m_iter.next();
	}

	@Override
	public char previous()
	{
		return m_iter.previous();
	}

	@Override
	public char setIndex(final int position)
	{
		return m_iter.setIndex(position);
	}

	@Override
	public int getBeginIndex()
	{
		return m_iter.getBeginIndex();
	}

	@Override
	public int getEndIndex()
	{
		return m_iter.getEndIndex();
	}

	@Override
	public int getIndex()
	{
		return m_iter.getIndex();
	}

	/**
	 * @return the encoding of the underlying file api
	 */
	@Override
	public Charset getEncoding()
	{
		// Read from the GF context's file API on each call rather than stored.
		return m_gfctx.getFApi().getEncoding();
	}

	/**
	 * @return the context id of the underlying GF context
	 */
	@Override
	public String getContextId()
	{
		return m_gfctx.getContextId();
	}

	/**
	 * @return the result of {@link IGFContext#resolvePartialPackageId}
	 */
	@Override
	public PackageId resolvePartialPackageId(final PackageId pkgId)
		throws
		PackageNotFoundException
	{
		// Resolution is left to the GF context, which may throw PackageNotFoundException.
		return m_gfctx.resolvePartialPackageId(pkgId);
	}
}
