package egr.epr.unicode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generator and container for case conversion data.
 */
final class CaseConvGen
{
	private final CombClassData m_combClassData;

	private final Mapping m_upper = new Mapping();
	private final Mapping m_lower = new Mapping();
	private final Mapping m_title = new Mapping();
	private final Mapping m_caseFold = new Mapping();

	/** number of code points covered by the direct table */
	private static final int DIRECT_MAP_SIZE = 1536;


	CaseConvGen (CombClassData combClassData) throws IOException
	{
		m_combClassData = combClassData;

		readUnicodeData();
		readSpecialCasing();
		readCaseFolding();
	}


	CaseConvData getUpperCaseData()
	{
		return m_upper.getData();
	}


	CaseConvData getLowerCaseData()
	{
		return m_lower.getData();
	}


	CaseConvData getTitleCaseData()
	{
		return m_title.getData();
	}


	CaseConvData getCaseFoldData()
	{
		return m_caseFold.getData();
	}


	/**
	 * Reads UnicodeData.txt and extracts the simple maps.
	 */
	private void readUnicodeData() throws IOException
	{
		try (final UCDReader reader = new UCDReader("UnicodeData.txt", 15)) {
			int begin = -1;

			while (reader.readNextRecord()) {
				final int cp = reader.getCodePoint(0);
				final int upper = reader.getCodePoint(12, -1);
				final int lower = reader.getCodePoint(13, -1);
				final int title = reader.getCodePoint(14, -1);

				// The record after a range start must close the range, and code points inside a
				// range get no mappings.
				if (begin >= 0) {
					if (!Generator.isEndOfRange(reader))
						throw reader.
							newFormatException("begin of range must be followed by end of range");

					begin = -1;
					continue;   // to next record
				}

				if (Generator.isBeginOfRange(reader)) {
					begin = cp;
					continue;
				}

				if (Generator.isEndOfRange(reader))
					throw reader.newFormatException("end of range must follow begin of range");

				m_upper.addSimpleMapping(cp, upper);
				m_lower.addSimpleMapping(cp, lower);
				m_title.addSimpleMapping(cp, title);
			}
		}
	}


	/**
	 * Reads SpecialCasing.txt and extracts the special maps.
	 */
	private void readSpecialCasing() throws IOException
	{
		try (final UCDReader reader = new UCDReader("SpecialCasing.txt", 5, 6)) {
			while (reader.readNextRecord()) {
				final int cp = reader.getCodePoint(0);

				// extract the rules: locale rules use the bits above 0xffff,
				// context rules the bits 0xff00
				int flags = 0;

				for (final String context: reader.getStringList(4)) {
					int tmp = 0;

					switch (context) {
						case "lt":
							// Locale rules keep their two letters in the top two bytes, so their
							// bits always lie above 0xffff.
							tmp = 0x6C740000;   // 'l', 't'
							break;
						case "tr":
							tmp = 0x74720000;   // 't', 'r'
							break;
						case "az":
							tmp = 0x617A0000;   // 'a', 'z'
							break;
						case "After_Soft_Dotted":
							tmp = 0x100;
							break;
						case "Final_Sigma":
							tmp = 0x200;
							break;
						case "Not_Before_Dot":
							tmp = 0x300;
							break;
						case "More_Above":
							tmp = 0x400;
							break;
						case "After_I":
							tmp = 0x500;
							break;
						default:
							throw reader.newFormatException("unknown rule '%s'", context);
					}

					// check if the flags are consistent
					if (tmp != 0) {
						// At most one locale rule and one context rule per record; getRuleOrder
						// and getNextBestMapping rely on this.
						if ((tmp & ~0xffff) != 0) {
							if ((flags & ~0xffff) != 0)
								throw reader.newFormatException("multiple locale rules");
						}

						// Context codes are numbers, not bits: 0x300 equals 0x100 | 0x200, so
						// or'ing two context rules would produce a third rule; this check prevents
						// that.
						if ((tmp & 0xff00) != 0) {
							if ((flags & 0xff00) != 0)
								throw reader.newFormatException("multiple context rules");
						}

						flags |= tmp;
					}
				}

				// convert the mappings
				final int[] upper = reader.getCodePointList(3);
				final int[] lower = reader.getCodePointList(1);
				final int[] title = reader.getCodePointList(2);

				final int max = 2;

				// Each extra value carries the maximum so far, so extraTITLE is the largest over
				// all three mappings and never below 0. Mapping one BMP character to three BMP
				// characters gives 2, the most allowed.
				final int extraUPPER = Math.max(m_upper.addSpecialMapping(cp, upper, flags), 0);
				final int extraLOWER = Math.max(m_lower.addSpecialMapping(cp, lower, flags), extraUPPER);
				final int extraTITLE = Math.max(m_title.addSpecialMapping(cp, title, flags), extraLOWER);

				if (extraTITLE > max)
					throw reader.newFormatException("number of additional code units (%d) > %d",
						extraTITLE, max);
			}
		}
	}


	/**
	 * Reads CaseFolding.txt and extracts both the single and the special maps.
	 */
	private void readCaseFolding() throws IOException
	{
		try (final UCDReader reader = new UCDReader("CaseFolding.txt", 4)) {
			while (reader.readNextRecord()) {
				final int cp = reader.getCodePoint(0);
				final String status = reader.getField(1);
				final int[] mapping = reader.getCodePointList(2);

				switch (status) {
					case "C":
					case "S":
						if (mapping.length != 1)
							throw reader.
								newFormatException("'C' and 'S' are expected to map to a"
									+ " single character");
						// A later 'C' or 'S' line overwrites an earlier simple fold for the same
						// code point.
						m_caseFold.addSimpleMapping(cp, mapping[0]);
						break;
					case "F":
						if (mapping.length <= 1)
							throw reader.
								newFormatException("'F' is expected to map to multiple characters");
						// The extra-unit count returned here is not limited, unlike in
						// readSpecialCasing.
						m_caseFold.addSpecialMapping(cp, mapping, 0);
						break;
					case "T":
						break;  // Turkic mappings are ignored
					default:
						throw reader.newFormatException("unknown mapping status '%s'", status);
				}
			}
		}
	}


	/**
	 * Generator data for a case conversion mapping.
	 */
	private final class Mapping
	{
		/**
		 * Intermediate data for simple mappings.
		 * <p>
		 * Indexed by code points; -1 means that no simple mapping is defined
		 * and the code point maps to itself.
		 */
		private final int[] m_simple = new int[0x110000];

		/**
		 * Intermediate data for special mappings.
		 * <p>
		 * For each code point a list of mappings; each mapping is an array
		 * holding the rule flags at index 0 followed by the mapped code points.
		 * Mappings with rules come first, ordered from the most to the least
		 * specific rules; mappings without rules are at the end.
		 */
		private final Map<Integer, List<int[]>> m_special = new HashMap<>();

		/**
		 * Generator data.
		 */
		private CaseConvData m_data;


		/**
		 * initialize all entries of {@code m_simple} to -1 (undefined)
		 */
		Mapping()
		{
			// -1 marks an unset entry, since 0 is a valid code point.
			for (int i = 0; i != m_simple.length; i++)
				m_simple[i] = -1;
		}


		/**
		 * Add the specified simple case mapping for the specified code point.
		 *
		 * @param cp   code point
		 * @param mapped mapped value
		 */
		void addSimpleMapping (int cp, int mapped)
		{
			// A negative value leaves the entry as it is; a later non-negative value overwrites
			// it.
			if (mapped >= 0)
				m_simple[cp] = mapped;
		}


		/**
		 * Add the specified special case mapping for the specified code point.
		 * A mapping without rules to a single character is skipped if it
		 * equals the simple mapping.
		 *
		 * @param cp      code point
		 * @param mapping array of multiple-mapped values
		 * @param flags   rule flags
		 * @return net number of additional code units, like: for 2 units and 1 cp
		 *         return 1
		 */
		int addSpecialMapping (int cp, int[] mapping, int flags)
		{
			if (flags == 0 && mapping.length == 1) {
				// no rules and a single-character mapping
				// check if this mapping is also a simple mapping
				final int old = m_simple[cp];

				// Compare with what the code point maps to anyway: its simple mapping, or itself
				// if that is unset.
				if (mapping[0] == (old != -1 ? old : cp))
					return 0;
			}

			// get the list of mappings for this code point
			final List<int[]> list;

			{
				final List<int[]> tmp = m_special.get(cp);

				if (tmp == null) {
					list = new ArrayList<>();
					m_special.put(cp, list);
				} else
					list = tmp;
			}

			int j;

			if (flags == 0)
				j = list.size();    // no rules: put the mapping at the end of the list
			else {
				// insert before the first mapping with less specific rules
				final int order = getRuleOrder(flags);

				// Entries of equal order keep their insertion order, so records of the same
				// specificity stay in file order.
				for (j = 0; j != list.size(); j++) {
					final int oldFlags = list.get(j)[0];
					final int oldOrder = getRuleOrder(oldFlags);

					// One code point must not have both context-only and locale-only mappings,
					// because neither would rank above the other.
					if ((order == 1 && oldOrder == 2) || (order == 2 && oldOrder == 1))
						throw new AssertionError();

					if (order > oldOrder)
						break;
				}
			}

			// allocate a new entry and fill it with the flags and the mapping
			final int[] tmp = new int[mapping.length + 1];

			tmp[0] = flags;

			int sum = 0;

			{
				int k = 1;

				// fill the mapping
				for (final int value: mapping) {
					tmp[k++] = value;
					sum += Character.charCount(value);
				}
			}

			// Net growth in UTF-16 units: one BMP character mapped to two BMP characters gives 2 -
			// 1 = 1, and a supplementary character mapped to one BMP character gives -1.
			sum -= Character.charCount(cp);

			list.add(j, tmp);

			return sum;
		}


		/**
		 * Convert the intermediate Mapping data to a CaseConvData object.
		 */
		CaseConvData getData()
		{
			// createData rewrites m_simple in place (unset to identity, flag bits, list indices),
			// so it must run only once; later calls return the cached result.
			CaseConvData ccd = m_data;

			if (ccd == null) {
				ccd = createData();
				m_data = ccd;
			}

			return ccd;
		}


		private CaseConvData createData()
		{
			// remove & check mappings
			removeRedundantSpecialMappings();

			// determine the highest code point with a mapping
			int maxBegin = -1;

			// count the special entries and find the highest mapped code point;
			// index 0 of the special table is left unused
			int specialcount = 1;
			for (int c = 0; c != m_simple.length; c++) {
				// From here on, unset entries map to themselves, which pageHasMapping relies on.
				if (m_simple[c] == -1)
					m_simple[c] = c;

				else if (m_simple[c] != c) // i.e. the code point doesn't map to itself
					maxBegin = c;
			}

			for (final Map.Entry<Integer, List<int[]>> entry: m_special.entrySet()) {
				final int cp = entry.getKey().intValue();

				if (maxBegin < cp)
					maxBegin = cp;

				specialcount++;             // terminating 0 of this code point's list
				// Bit 31 is free because code points fit in 21 bits; it is masked off again when
				// the list index is stored.
				m_simple[cp] |= 0x80000000; // flag the code point as having special mappings

				for (final int[] array: entry.getValue()) {
					// flags/count entry plus the mapped code points
					specialcount += array.length;
				}
			}


			// build the special table
			final int[] special = new int[specialcount];

			// index 0 is unused, so an index of 0 means no special mappings
			int i = 1;

			for (int c = 0; c != m_simple.length; c++) {
				if ((m_simple[c] & 0x80000000) != 0) {
					// store the index of the list above the mapped code point
					final int index = i;
					// Code points reach at most 0x10FFFF, which fits in 21 bits. The list index
					// takes the upper 11 bits, so it must stay below 2048.
					final int value = (m_simple[c] & 0x7fffffff) | index << 21;

					// Fails once a list starts at index 2048 or beyond in the special table.
					if ((value >>> 21) != index)
						throw new AssertionError();

					m_simple[c] = value;

					// put all maps of this code point into the special table
					for (final int[] array: m_special.get(c)) {
						final int count = array.length - 1;

						// The count shares the entry with the rule flags, so it must stay below
						// 256 to keep clear of the context bits 0xff00.
						special[i++] = count | array[0];

						for (int j = 1; j <= count; j++) {
							special[i++] = array[j];
						}
					}

					// terminate the list
					special[i++] = 0;
				}
			}

			assert i == special.length;


			// determine the number of pages for the values
			final int pageCount = (maxBegin + (1 << 6) - 1) >>> 6;
			// One index entry per page from page 24 on, since 1536 >> 6 is 24.
			final int indexSize = pageCount - (DIRECT_MAP_SIZE >> 6) + 1;

			int validPageCount = 0;

			for (int page = DIRECT_MAP_SIZE >> 6; page <= pageCount; page++) {
				if (pageHasMapping(page))
					validPageCount++;
			}

			// now copy them over creating the structure
			final int[][] indirect = new int[validPageCount][];

			int validIndex = 0;
			final byte[] indexArray = new byte[indexSize];

			for (int page = DIRECT_MAP_SIZE >> 6, ix = 0; page <= pageCount; page++) {
				final byte idx;

				if (pageHasMapping(page)) {
					// A byte holds at most 128 page indices (0 to 127); beyond that the cast
					// changes the value and this check fails.
					idx = (byte)validIndex;
					if (idx != validIndex)
						throw new AssertionError();

					final int start = page << 6;
					final int limit = start + (1 << 6);

					indirect[validIndex++] = Arrays.copyOfRange(m_simple, start, limit);
				} else
					idx = (byte)0xff;  // page without mappings

				indexArray[ix++] = idx;
			}

			assert validIndex == indirect.length;

			// Copied after m_simple is finalized, so the direct table holds identity values and
			// list indices as well.
			final int[] direct = Arrays.copyOf(m_simple, DIRECT_MAP_SIZE);

			return new CaseConvData(direct, indirect, indexArray, special);
		}


		/**
		 * Drops a mapping whose code points equal those of the next less specific mapping, and a
		 * rule-less single-character mapping equal to the simple one. Emptied lists are removed,
		 * so createData gives those code points no special list.
		 */
		private void removeRedundantSpecialMappings()
		{
			for (final Iterator<Map.Entry<Integer, List<int[]>>> specialIterator =
					 m_special.entrySet().iterator();
				 specialIterator.hasNext(); ) {
				final Map.Entry<Integer, List<int[]>> specialEntry =
					specialIterator.next();

				for (final Iterator<int[]> it = specialEntry.getValue().iterator();
					 it.hasNext(); ) {
					final int[] mc = it.next();
					final int len = mc.length;
					final int[] next = getNextBestMapping(specialEntry.getValue(), mc[0]);

					if (next == null) {
						// a mapping without rules: remove it if it maps to a
						// single character equal to the simple mapping
						if (len == 2) {
							final int cp = specialEntry.getKey();
							final int i = m_simple[cp];

							if (mc[1] == (i != -1 ? i : cp))
								it.remove();
						}
						continue;
					}

					if (len == next.length) {
						// compare the mapped code points; index 0 holds the rule flags
						int i = 1;

						while (i < len && mc[i] == next[i]) {
							i++;
						}

						if (i == len)
							// remove the mapping if it is identical to
							// a more generic (less specific rules) mapping
							it.remove();
					}
				}

				// remove the entire entry if all its mappings have been removed
				if (specialEntry.getValue().isEmpty())
					specialIterator.remove();
			}
		}


		/**
		 * Find the next applicable mapping from the list, one with the rule
		 * flags immediately less specific than the argument rule flags.
		 */
		private int[] getNextBestMapping (List<int[]> list, int flags)
		{
			// find the next set of rule flags and return that mapping
			int mapping[] = null;

			switch (getRuleOrder(flags)) {
				case 0:
					break;  // trivial case, the argument is for the default mapping
				case 1:     // context rule
				case 2:     // locale rule
					mapping = getMapping(list, 0);
					break;
				case 3:     // locale & context rule
					// try the context rule alone, then the locale rule alone,
					// then the default mapping
					if ((mapping =
						getMapping(list, flags & 0xff00)) == null) {
						if ((mapping =
							getMapping(list, flags & ~0xffff)) == null)
							mapping = getMapping(list, 0);
					}
					break;
				default:
					// not a context/locale order
					throw new AssertionError();
			}

			return mapping;
		}


		/**
		 * Get a mapping array with the specified rule flags, or
		 * {@code null} if there is none.
		 */
		private int[] getMapping(List<int[]> list, int rules)
		{
			for (final int[] mapping: list) {
				if (mapping[0] == rules)
					return mapping;
			}

			return null;
		}


		/**
		 * Orders 1 and 2 rank as equally specific; only 3 outranks them.
		 */
		private int getRuleOrder(int rules)
		{
			if (rules == 0)
				return 0;   // no rules

			if ((rules & ~0xffff) == 0)
				return 1;   // context rules but no locale rules

			if ((rules & 0xff00) == 0)
				return 2;   // locale rules but no context rules

			return 3;       // both locale and context rules
		}


		private boolean pageHasMapping (int page)
		{
			final int[] array = m_simple;
			final int start = page << 6;
			final int limit = start + (1 << 6);

			for (int c = start; c < limit; c++) {
				// Unset entries already hold their own code point here, and entries flagged with
				// special mappings always differ from c.
				if (array[c] != c)
					return true;
			}

			return false;
		}
	}
}
