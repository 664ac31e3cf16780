package egr.epr.unicode;

import java.io.Serializable;

/**
 * UCD-derived data for case conversions.
 * <p>
 * Case conversion data consists of four tables:
 * <dl>
 * <dt>direct
 * <dd>mappings for the code points below 1536
 * <dt>indirect
 * <dd>pages of 64 mappings for the larger code points
 * <dt>index
 * <dd>one entry per page from code point 1536 on: the index into the
 *     {@code indirect} table, or -1 for a page without mappings
 * <dt>special
 * <dd>lists of entries, each holding the rule flags or'ed with the number of
 *     mapped code points followed by those code points; every list is
 *     terminated by 0
 * </dl>
 * A mapping value holds the mapped code point in its low 21 bits and the
 * index of its list in the {@code special} table above them (0 for none).
 * Code points without a mapping map to themselves.
 */
final class CaseConvData implements Serializable
{
	final int[]   direct;
	final int[][] indirect;
	/**
	 * Bytes, so an entry of -1 reads back as 0xff. Page 120 (code points 7680 to 7743) uses index
	 * entry 96, because the direct table covers the first 24 pages.
	 */
	final byte[]  index;
	final int[]   special;


	CaseConvData (int[] directMap, int[][] indirectMap, byte[] index,
		int[] specialMap)
	{
		direct   = directMap;
		indirect = indirectMap;
		this.index    = index;
		special  = specialMap;
	}
}
