package egr.eai.ofml;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.util.PackageId;
import egr.generic.StringCharIterator;

import java.nio.charset.Charset;

/**
 * Default OFML parse context.
 *
 * A simple iterator for a text string with a given encoding.
 */
final class DefaultParseContext extends StringCharIterator implements IOFMLParseContext
{
	/**
	 * The encoding of the string.
	 */
	private final Charset	m_enc;

	/**
	 * Create a new DefaultParseContext.
	 *
	 * @param source		The input string.
	 * @param encoding		The encoding of the string.
	 */
	DefaultParseContext(final String source, final Charset encoding)
	{
		super(source);
		m_enc = encoding;
	}

	/**
	 * @return the encoding
	 */
	@Override
	public Charset getEncoding()
	{
		return m_enc;
	}

	/**
	 * @return the empty context id
	 */
	@Override
	public String getContextId()
	{
		// Not bound to any context, so the id is always empty.
		return ""; //$NON-NLS-1$
	}

	/**
	 * @return The given package id, unchanged.
	 */
	@Override
	public PackageId resolvePartialPackageId(final PackageId pkgId)
		throws
		PackageNotFoundException
	{
		// Partial ids pass through unresolved. This implementation never throws
		// PackageNotFoundException.
		return pkgId;
	}
}
