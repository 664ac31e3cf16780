/*
 * Combines a character source for OFML parsing with a charset, a context id and package id
 * resolution. Each static factory rejects a null argument with NullArgumentException before
 * choosing an implementation.
 */
package egr.eai.ofml;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.gf.IGFContext;
import egr.eai.util.PackageId;
import egr.generic.NullArgumentException;

import java.nio.charset.Charset;
import java.text.CharacterIterator;

public interface IOFMLParseContext extends CharacterIterator {
	public Charset getEncoding();
	
	public String getContextId();
	
	public PackageId resolvePartialPackageId(PackageId pkgId) throws PackageNotFoundException;
	
	/**
	 * This overload binds a String to an IGFContext, and the next one binds an existing
	 * CharacterIterator.
	 */
	public static IOFMLParseContext newInstance(IGFContext gfctx, String str) {
		if (gfctx == null) throw new NullArgumentException("gfctx");
		if (str == null) throw new NullArgumentException("str");
		return new GFStringParseContext(gfctx, str);
	}
	
	public static IOFMLParseContext newInstance(IGFContext gfctx, CharacterIterator iter) {
		if (gfctx == null) throw new NullArgumentException("gfctx");
		if (iter == null) throw new NullArgumentException("iter");
		return new GFCharIterParseContext(gfctx, iter);
	}
	
	/**
	 * Takes the charset directly and needs no IGFContext.
	 */
	public static IOFMLParseContext newInstance(String str, Charset enc) {
		if (str == null) throw new NullArgumentException("str");
		if (enc == null) throw new NullArgumentException("enc");
		return new DefaultParseContext(str, enc);
	}
}
