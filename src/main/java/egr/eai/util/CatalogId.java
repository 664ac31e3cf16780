package egr.eai.util;

import egr.eai.util.xml.AttributeParser;
import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.Util;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Objects;

/**
 * Represents a catalog ID: either a brand ID with a catalog name and an optional revision, or an OFML compatibility
 * ID consisting of a manufacturer ID and a compatibility number.
 */

public final class CatalogId
{
	/** Manufacturer or brand ID. */
	private final String m_manuId;
	/** Alphanumerical catalog name. Equals <code>null</code> if this is a compatibility ID. */
	private final String m_name;
	/** Compatibility number or catalog revision. */
	private final int m_revision;
	/** Attribute parser for catalog IDs. */
	private static volatile AttributeParser<CatalogId> s_parser;

	/**
	 * catId is either a bare catalog name, giving revision -1, or a name with a revision such as
	 * "NAME.3", giving revision 3.
	 */
	public CatalogId(final String brandId, final String catId)
	{
		// check parameters...
		if (brandId == null) throw new NullArgumentException("brand");
		if (!IDCheck.isValidBrandId(brandId))
			throw new IllegalArgumentException("brand: not a valid brand identifier");

		if (catId == null) throw new NullArgumentException("catId");
		final int dotIdx = catId.indexOf('.');
		if (dotIdx == -1)
		{
			if (!IDCheck.isValidCatalogName(catId))
				throw new IllegalArgumentException("catId: not a valid catalog name");
			m_name = catId;
			m_revision = -1;
		}
		else
		{
			if (!IDCheck.isValidCatalogId(catId))
				throw new IllegalArgumentException("catId: not a valid catalog identifier");
			m_name = catId.substring(0, dotIdx);
			m_revision = Integer.parseInt(catId.substring(dotIdx + 1));
		}
		m_manuId = brandId;
	}

	/**
	 * Builds a compatibility ID: the name stays null and seq is stored in the revision field.
	 */
	public CatalogId(final String manu, final int seq)
	{
		// check parameters...
		if (manu == null) throw new NullArgumentException("manu");
		if (!IDCheck.isValidOFMLManufacturer(manu))
			throw new IllegalArgumentException("manu: not a valid OFML manufacturer");

		if (seq < 0) throw new IllegalArgumentException("seq: must not be negative");

		m_manuId = manu;
		m_name = null;
		m_revision = seq;
	}

	/**
	 * Skips validation; used by the parsers and removeRevision with parts that are already
	 * checked.
	 */
	private CatalogId(final String manuId, final String name, final int revision)
	{
		m_manuId = manuId;
		m_name = name;
		m_revision = revision;
	}

	@Override
	public String toString()
	{
		// Produces "MAN:66" for a compatibility ID and "ID:NAME" or "ID:NAME.3" for a catalog; a
		// revision of -1 is left out.
		final StringBuilder sb = new StringBuilder();
		sb.append(m_manuId).append(':');
		if (m_name == null)
		{
			sb.append(m_revision);
		}
		else
		{
			sb.append(m_name);
			if (m_revision >= 0) sb.append('.').append(m_revision);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(final Object o)
	{
		return (o instanceof CatalogId) && isSameCatalogRevision((CatalogId)o);
	}

	@Override
	public int hashCode()
	{
		// Uses exactly the fields compared by isSameCatalogRevision, keeping hashCode consistent
		// with equals.
		int result = 5;
		result = 29*result + m_manuId.hashCode();
		result = 29*result + Objects.hashCode(m_name);
		return 29*result + m_revision;
	}

	/**
	 * Checks if this <code>CatalogId</code> describes the same underlying catalog as
	 * ocid. This is primarily a string comparison.
	 */

	public boolean isSameCatalog(final CatalogId ocid)
	{
		// Two catalog names match regardless of revision, compatibility IDs match only with the
		// same number, and a named catalog never matches a compatibility ID.
		if (!m_manuId.equals(ocid.m_manuId)) return false;
		final String thisName = this.m_name;
		final String thatName = ocid.m_name;
		if (thisName != null && thatName != null)
			return thisName.equals(thatName);
		else if (thisName == null && thatName == null)
			return m_revision == ocid.m_revision;
		else
			return false;
	}

	/**
	 * Checks if this <code>CatalogId</code> describes the same catalog in the same
	 * revision as ocid. This is primarily a string comparison.
	 */

	public boolean isSameCatalogRevision(final CatalogId ocid)
	{
		return m_manuId.equals(ocid.m_manuId)
			&& Objects.equals(m_name, ocid.m_name)
			&& m_revision == ocid.m_revision;
	}

	/**
	 * Returns a value indicating whether this object represents a compatibility ID (e.g. "MAN:66") as opposed to a real
	 * catalog ID.
	 *
	 * @return <code>true</code> if this is a compatibility catalog ID; <code>false</code> otherwise.
	 */

	public boolean isCompatibilityId()
	{
		return m_name == null;
	}

	/**
	 * Returns a value indicating whether this object is a compatibility ID or has a revision.
	 *
	 * @return <code>true</code> if this catalog ID is a compatibility ID or has a revision; <code>false</code>
	 * otherwise.
	 *
	 * @see #isCompatibilityId()
	 */

	public boolean isComplete()
	{
		return isCompatibilityId() || hasRevision();
	}

	/**
	 * Returns a value indicating whether this object contains a revision or compatibility number.
	 *
	 * @return <code>true</code> if the stored revision or compatibility number is non-negative; <code>false</code>
	 * otherwise.
	 */

	public boolean hasRevision()
	{
		return m_revision >= 0;
	}

	/**
	 * Returns a copy of this catalog ID sans revision number. If this <code>CatalogId</code> already lacks a revision
	 * number or is a compatibility ID, <code>this</code> is returned.
	 *
	 * @return A catalog ID without revision.
	 */

	public CatalogId removeRevision()
	{
		if ((m_name != null) && (m_revision >= 0))
		{
			return new CatalogId(m_manuId, m_name, -1);
		}
		return this;
	}

	/**
	 * Returns the catalog revision of this object.
	 *
	 * @return If this <code>CatalogId</code> represents an OFML compatibility ID or a catalog without a revision,
	 * -1 is returned; otherwise the catalog revision is returned.
	 *
	 * @see #hasRevision()
	 * @see #isCompatibilityId()
	 */

	public int getRevision()
	{
		// For a compatibility ID the field holds the compatibility number, which is not reported
		// as a revision.
		if (m_name != null)
		{
			return m_revision;
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Parses a catalog ID. Leading and trailing whitespace characters are ignored, but the string must not have any
	 * further characters following the catalog ID.
	 *
	 * @param s The string to parse.
	 * @return The parsed <code>CatalogId</code> object.
	 * @exception ParseException Parsing failed.
	 */

	public static CatalogId parse(final String s) throws ParseException
	{
		final StringCharacterIterator iter = new StringCharacterIterator(s);
		// Only this String overload skips leading spaces; the iterator overload expects the ID at
		// the current position.
		char c = iter.current();
		while (CType.isAsciiSpace(c))
		{
			c = iter.next();
		}

		final CatalogId cid = parse(iter);

		c = iter.current();
		while (c != CharacterIterator.DONE)
		{
			if (!CType.isAsciiSpace(c)) throw newParseException(iter, "followed by non-whitespace");
			c = iter.next();
		}

		return cid;
	}

	/**
	 * Parses a catalog ID. If the method returns successfully, <code>iter</code> points to the character after the
	 * catalog ID, i.e., <code>iter.current()</code> returns the character after the catalog ID.
	 *
	 * @param iter The character iterator to parse.
	 * @return The parsed <code>CatalogId</code> object.
	 * @exception ParseException Parsing failed.
	 */

	public static CatalogId parse(final CharacterIterator iter) throws ParseException
	{
		final int startPos = iter.getIndex();

		// try parsing brand id or manufacturer first...
		String str = IDCheck.parseBrandId(iter);
		// Brand IDs are tried first; an empty result means none was found, and the text is then
		// read as an OFML manufacturer ID.
		if (str.isEmpty())
		{
			str = IDCheck.parseOFMLManufacturer(iter);
			if (str.isEmpty()) throw newParseException(iter, "does not start with brand/manufacturer ID");
			return parseCompatibilityId(iter, str);
		}

		if (iter.current() != ':') throw newParseException(iter, "brand/manufacturer ID not followed by ':'");
		// Steps past ':'; a digit here means a compatibility ID such as "MAN:66", which is re-read
		// from startPos so the prefix is checked with the manufacturer rules rather than the brand
		// rules.
		if (CType.isAsciiDigit(iter.next()))
		{
			// a digit follows the ':', so this is a compatibility ID; parse it again from the start...
			iter.setIndex(startPos);
			return parseCompatibilityId(iter);
		}
		// otherwise a catalog name must follow the ':'...
		final String catName = IDCheck.parseCatalogName(iter);
		if (catName.isEmpty()) throw newParseException(iter, "':' not followed by catalog name");

		if (iter.current() != '.')
		{
			// No '.' after the name: a catalog without revision, stored as -1.
			return new CatalogId(str, catName, -1);
		}
		iter.next();

		final int rev = IDCheck.parseCatalogRevision(iter);
		// parseCatalogRevision signals no digits with -1 and too many digits with -2.
		if (rev < 0)
		{
			if (rev == -1)
				throw newParseException(iter, "'.' not followed by revision");
			else
			{
				assert rev == -2;
				throw newParseException(iter, "too many digits in catalog revision");
			}
		}
		return new CatalogId(str, catName, rev);
	}

	/**
	 * Returns a lazily created, shared <code>AttributeParser</code> that parses a string using
	 * <code>parse(String)</code>.
	 *
	 * @return The <code>AttributeParser</code>.
	 */

	public static AttributeParser<CatalogId> parser()
	{
		// The volatile field is read once; concurrent first calls may each build a parser, and any
		// of them behaves the same because it only delegates to parse(String).
		var parser = s_parser;

		if (parser == null)
		{
			parser = new AttributeParser<>()
			{
				@Override
				public CatalogId parse(final String s) throws ParseException
				{
					return CatalogId.parse(s);
				}
			};
			s_parser = parser;
		}

		return parser;
	}

	/**
	 * Parses an OFML compatibility ID (e.g. &quot;MAN:66&quot;) starting with a manufacturer ID.
	 *
	 * @param iter The iterator to parse.
	 * @return The parsed <code>CatalogId</code> object.
	 * @exception ParseException Parsing failed.
	 */

	private static CatalogId parseCompatibilityId(final CharacterIterator iter) throws ParseException
	{
		final String manu = IDCheck.parseOFMLManufacturer(iter);
		if (manu.isEmpty())
			throw newParseException(iter, "does not start with manufacturer ID");
		return parseCompatibilityId(iter, manu);
	}

	private static CatalogId parseCompatibilityId(final CharacterIterator iter, final String manu) throws ParseException
	{
		if (iter.current() != ':')
			throw newParseException(iter, "manufacturer ID not followed by ':'");
		iter.next();

		final int rev = IDCheck.parseCatalogRevision(iter);
		if (rev < 0)
		{
			if (rev == -1)
				throw newParseException(iter, "':' not followed by revision");
			else
			{
				assert rev == -2;
				throw newParseException(iter, "too many digits in catalog revision");
			}
		}
		// The number goes into the revision field with a null name, which marks a compatibility
		// ID.
		return new CatalogId(manu, null, rev);
	}

	/**
	 * A convenience method that creates a new <code>ParseException</code> with a uniform detail message.
	 *
	 * @param iter The character iterator (passed to the constructor of <code>ParseException</code>).
	 * @param detail The detail inserted in parentheses after &quot;invalid catalog ID&quot;.
	 * @return The new exception.
	 */

	private static ParseException newParseException(final CharacterIterator iter, final String detail) throws ParseException
	{
		return Util.gNewParseException(iter, "invalid catalog ID (%s)", detail);
	}

}
