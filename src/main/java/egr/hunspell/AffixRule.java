/*
 * Holds one affix rule: the text stripped from the base word, the affix text, the continuation
 * flags, an optional condition and the class that declared it. Subclasses give the key AffixTrie
 * stores the rule under, and toString rebuilds the rule as a line in the affix-file format, using
 * the class's keyword and flag notation.
 */
package egr.hunspell;

import egr.generic.CharSupplier;

/**
 * This class is an affix that may be added to a base word,
 * either at the beginning or the end, to form a new, "derivative" word.
 */
abstract class AffixRule<CLS extends AffixClass<?>>
{
	 //==========================================================================
    // METHODS

    /**
     * Get the {@code CLS} that declared this {@code AffixRule}.
     */
    final CLS getAffixClass() {
        return m_afxCls;
    }

    final String getStrip()
    {
        return m_strip;
    }

    final StringView getAffix()
    {
        return m_affix;
    }

    final FlagSet getFlags()
    {
        return m_flags;
    }

    final Condition getCondition()
    {
        return m_cond;
    }

    final int getConditionLength()
    {
        // A missing condition counts as length 0.
        return m_cond != null
             ? m_cond.length()
             : 0;
    }

    abstract CharSupplier getAffixTrieKey();

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        CLS cls = m_afxCls;
        AffixType type = cls.getAffixType();
        AffixFile config = cls.getConfig();
        buf.append(type.getOption());

        int flag = cls.getAffixClassFlag();
        buf.append(' ').append(config.flagToString(flag));

        String strip = m_strip;
        // An empty strip or affix is written as "0", so every field stays present in the line.
        buf.append(' ').append( strip.isEmpty() ? "0" : strip );

        StringView affix = m_affix;
        buf.append(' ').append( affix.isEmpty() ? "0" : (CharSequence) affix );

        FlagSet flags = m_flags;
        if ( !flags.isEmpty() )
        {
            buf.append('/');
            FlagType ft = config.getFlagType();
            IntIterator itor = flags.iterator();
            while ( itor.hasNext() )
            {
                buf.append(config.flagToString( itor.next() ));
                // Only decimal flags get a comma between them; flags of other types are written
                // back to back.
                if ( ft == FlagType.DECIMAL && itor.hasNext() )
                    buf.append(',');
            }
        }

        buf.append(' ');
        Condition cond = m_cond;
        // With no strip and no condition, the condition field is written as '.'.
        if ( strip.isEmpty() && cond == null )
        {
            buf.append('.');
        }
        else
        {
            // A prefix writes the strip and then the condition pattern. A suffix writes the
            // pattern and then the strip, and format receives true only for suffixes.
            switch ( type )
            {
            case Prefix:
                buf.append(strip);
                if ( cond != null )
                    cond.format(buf, false);
                break;
            case Suffix:
                if ( cond != null )
                    cond.format(buf, true);
                buf.append(strip);
                break;
            }
        }

        return buf.toString();
    }

    //==========================================================================
    // VARIABLES

    private final CLS m_afxCls;
    private final String m_strip;
    private final StringView m_affix;
    private final FlagSet m_flags;
    private final Condition m_cond;

    protected AffixRule(CLS afxcls, String strip, String affix, FlagSet flags, Condition cond)
    {
        assert afxcls != null;
        assert strip != null;
        assert affix != null;
        assert flags != null;

        m_afxCls = afxcls;
        m_strip = strip;
        // The affix is kept as an immutable view of the given string.
        m_affix = new ImmutableStringView(affix);
        m_flags = flags;
        m_cond = cond;
    }

    /**
     * A rule with no condition accepts every word.
     */
    protected final boolean testCondition(CharSupplier word)
    {
        return m_cond == null || m_cond.test(word);
    }
}
