/*
 * A LevelRange whose two level values are passed to the superclass unchanged, plus a flag set at
 * construction and read back by hasCondition.
 */
package egr.eai.basket.pricing;

public final class ReferenceRange extends LevelRange
{
	private final boolean m_hasCondition;

	public ReferenceRange(int nextLevel0, int nextLevel1, boolean hasCondition) {
		super(nextLevel0, nextLevel1);
		m_hasCondition = hasCondition;
	}

	public boolean hasCondition() {
		return m_hasCondition;
	}
}
