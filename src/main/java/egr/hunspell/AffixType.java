/*
 * Names the two affix kinds. Each constant gives its option keyword, "PFX" or "SFX", and builds
 * the matching class type, PrefixClass or SuffixClass, while decode maps a keyword back to its
 * constant.
 */
package egr.hunspell;

enum AffixType
{
    Prefix()
    {
    	@Override
        String getOption()
        {
            return "PFX";
        }

        @Override
        AffixClass<?> newAffixClass(AffixFile config, int flag, boolean xprod, int expectedRuleCount)
        {
            return new PrefixClass(config, flag, xprod, expectedRuleCount);
        }
    },
    Suffix()
    {
    	@Override
        String getOption()
        {
            return "SFX";
        }

        @Override
        AffixClass<?> newAffixClass(AffixFile config, int flag, boolean xprod, int expectedRuleCount)
        {
            return new SuffixClass(config, flag, xprod, expectedRuleCount);
        }
    };
    //==========================================================================

    abstract String getOption();

    abstract AffixClass<?> newAffixClass(AffixFile config, int flag, boolean xprod, int expectedRuleCount);

    static AffixType decode(String afx)
    {
        switch ( afx )
        {
        case "PFX":
            return Prefix;
        case "SFX":
            return Suffix;
        }
        // Any other keyword is treated as an internal error and raises AssertionError.
        throw new AssertionError(afx);
    }
}
