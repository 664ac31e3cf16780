package egr.hunspell;

import java.util.InputMismatchException;
import java.util.Iterator;

/**
 * Holds the rules of one affix flag. Rules are added until freeze, which registers the class with
 * an AffixManager and then rejects further additions.
 */
abstract class AffixClass<RULE extends AffixRule<?>>
{
    //==========================================================================
    // METHODS

    /**
     * Get the {@code AffixFile} that declared this {@code AffixClass}.
     */
    final AffixFile getConfig()
    {
        return m_config;
    }

    final int getAffixClassFlag()
    {
        return m_flag;
    }

    final boolean getXProductFlag()
    {
        return m_xprod;
    }

    final Iterator<RULE> getRulesIterator()
    {
        // Iterates only the filled slots from 0 to m_numRules, not the whole preallocated array.
        return egr.generic.Util.gNewIterator(m_rules, 0, m_numRules);
    }

    abstract AffixType getAffixType();

    /**
     * Creates and adds a {@code AffixRule} to this {@code AffixClass}.
     */
    abstract void addRule(String strip, String affix, FlagSet flags, Condition cond)
        throws InputMismatchException;

    /**
     * Freezes this {@code AffixClass} indicating not to accept anymore rules.
     * Subsequent addition of rules will result in an {@code IllegalStateException}.
     */
    final void freeze(AffixManager manager)
    {
        if ( m_frozen )
            throw new IllegalStateException();

        // Registration runs before the flag is set, so if it throws, the class stays unfrozen.
        this.registerClass(manager);
        m_frozen = true;
    }

    protected abstract void registerClass(AffixManager manager);

    protected AffixClass(AffixFile config, int flag, boolean xprod, int expectedRuleCount)
    {
        m_config = config;
        m_flag = flag;
        m_xprod = xprod;
        m_rules = this.newAffixRuleArray(expectedRuleCount);
    }

    protected final void addRule(RULE rule)
    {
        // rule==null indicates an internal error and thus is an assertion failure
        assert rule != null;

        if ( m_frozen )
            throw new IllegalStateException();

        int numRules = m_numRules;
        // The array is sized once from expectedRuleCount and never grows, so adding more rules
        // than that throws ArrayIndexOutOfBoundsException.
        m_rules[numRules] = rule;
        m_numRules = numRules+1;
    }

    //==========================================================================
    // PRIVATE METHODS

    @SuppressWarnings("unchecked")
    private RULE[] newAffixRuleArray(int size)
    {
        return (RULE[])new AffixRule<?>[size];
    }

    //==========================================================================
    // VARIABLES

    private final AffixFile m_config;
    private final int m_flag;
    private final boolean m_xprod;
    private final RULE[] m_rules;
    private int m_numRules;
    private boolean m_frozen;
}
