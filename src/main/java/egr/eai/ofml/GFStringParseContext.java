/*
 * Supplies OFML parser input from a String: StringCharIterator yields the characters, while
 * encoding, context id and partial package id resolution are each forwarded to the wrapped
 * IGFContext.
 */
package egr.eai.ofml;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.gf.IGFContext;
import egr.eai.util.PackageId;
import egr.generic.StringCharIterator;

import java.nio.charset.Charset;

final class GFStringParseContext extends StringCharIterator implements
		IOFMLParseContext {
	private final IGFContext m_gfctx;

	GFStringParseContext(IGFContext gfctx, String str) {
		super(str);
		m_gfctx = gfctx;
	}

	@Override
	public Charset getEncoding() {
		// The charset comes from the context's FApi, not from the string.
		return m_gfctx.getFApi().getEncoding();
	}

	@Override
	public String getContextId() {
		return m_gfctx.getContextId();
	}

	@Override
	public PackageId resolvePartialPackageId(PackageId pkgId)
			throws PackageNotFoundException {
		return m_gfctx.resolvePartialPackageId(pkgId);
	}
}
