/*
 * Optional XML attributes for copying basket data, turned into BasketCopyOptions plus simple
 * accessors.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.BasketCopyOptions;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CopyOptions")
public final class CopyOptions
{
	@XmlAttribute
	public String encoding;

	@XmlAttribute
	public String suffix;

	@XmlAttribute
	public Boolean overwrite;

	@XmlAttribute
	public Boolean cut;

	@XmlAttribute
	public Boolean omitPriceData;


	/**
	 * Only encoding and omitPriceData go into BasketCopyOptions, while suffix, overwrite and cut
	 * are read through their own methods. An illegal or unsupported encoding name makes
	 * Charset.forName throw.
	 */
	BasketCopyOptions toBasketCopyOptions()
		throws IllegalCharsetNameException, UnsupportedCharsetException
	{
		BasketCopyOptions obj = new BasketCopyOptions();
		if(encoding != null) {
			obj.setEncoding(Charset.forName(encoding));
		}
		if(omitPriceData != null) {
			obj.setOmitPriceData(omitPriceData);
		}
		return obj;
	}

	Optional<String> getSuffix()
	{
		return Optional.ofNullable(suffix);
	}

	boolean overwrite()
	{
		// Boolean.TRUE.equals counts null as false without unboxing.
		return Boolean.TRUE.equals(overwrite);
	}

	boolean cut()
	{
		return Boolean.TRUE.equals(cut);
	}
}
