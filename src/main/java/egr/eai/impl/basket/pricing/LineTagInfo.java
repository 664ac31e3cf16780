/*
 * Immutable holder for a line tag together with its level and counter.
 */
package egr.eai.impl.basket.pricing;

import egr.generic.Strings;

final class LineTagInfo
{
	private final String m_tag;
	private final short m_level;
	private final short m_counter;

	LineTagInfo(String tag, int level, int counter)
	{
		assert Strings.gIsUnicodeIdentifier(tag);
		assert level >= 1 && level <= 999;
		assert counter >= 0 && counter <= 999;
		m_tag = tag;
		// The asserted ranges end at 999, so the short casts never truncate the level or the
		// counter.
		m_level = (short)level;
		m_counter = (short)counter;
	}

	String getTag()
	{
		return m_tag;
	}

	int getLevel()
	{
		return m_level;
	}

	int getCounter()
	{
		return m_counter;
	}
};
