/*
 * Holds two strings as a bean whose getters form the XML elements and GDC ids 1 and 2, and
 * converts to and from the generic Pair. Constructors and setters store null values unchanged.
 */
package egr.eai.ws.session;

import egr.generic.Pair;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "StringPair")
@GDCType(extensible = false)
public final class StringPair
{
	private String first;

	private String second;

	/** Creates a new instance of <code>StringPair</code> */
	public StringPair()
	{
	}

	public StringPair(final String first, final String second)
	{
		this.first = first;
		this.second = second;
	}

	/**
	 * Copies the pair's two values; a null p throws NullPointerException.
	 */
	public StringPair(final Pair<String, String> p)
	{
		this.first = p.getFirst();
		this.second = p.getSecond();
	}

	@XmlElement(required = true)
	@GDCElement(id = 1)
	public String getFirst()
	{
		return this.first;
	}

	public void setFirst(final String first)
	{
		this.first = first;
	}

	@XmlElement(required = true)
	@GDCElement(id = 2)
	public String getSecond()
	{
		return this.second;
	}

	public void setSecond(final String second)
	{
		this.second = second;
	}

	/**
	 * A null p throws NullPointerException; null strings inside are carried over as they are.
	 */
	public static Pair<String, String> convert(StringPair p)
	{
		return new Pair<>(p.getFirst(), p.getSecond());
	}
}
