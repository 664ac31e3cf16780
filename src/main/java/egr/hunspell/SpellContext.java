/*
 * Mutable holder of the prefix and suffix rules in use and related values; the flag getters return
 * FlagSet.EMPTY when a rule is null.
 */
package egr.hunspell;

final class SpellContext
{
    FlagSet getPrefixFlags() {
        return getFlags(prefix);
    }

    FlagSet getSuffixFlags() {
        return getFlags(suffix);
    }

    PrefixRule  prefix;
    SuffixRule  suffix;
    StringView  prevSuffix;     // previous suffix
    int         sfxExtra;
    int		sfxClassFlag;

    private FlagSet getFlags(AffixRule<?> rule) {
        return rule != null ? rule.getFlags() :FlagSet.EMPTY;
    }
}
