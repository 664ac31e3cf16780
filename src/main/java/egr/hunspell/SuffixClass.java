package egr.hunspell;

import java.util.InputMismatchException;

/** Suffix class. */
final class SuffixClass extends AffixClass<SuffixRule> {
    SuffixClass(AffixFile affixFile, int flag, boolean combinable, int numRules) {
        super(affixFile, flag, combinable, numRules);
    }

    @Override
    AffixType getAffixType() {
        return AffixType.Suffix;
    }

    @Override
    void addRule(String affix, String strip, FlagSet flags, Condition cond)
            throws InputMismatchException {
        // The condition is reversed so it can be checked against chars read from the end of the
        // word, which is how SuffixRule.testCondition supplies them.
        cond.reverse();
        if (!cond.checkAndRemoveStrip(new ReverseStringCharSupplier(affix))) {
            // The condition does not match the affix; drop it.
            cond = null;
        }
        addRule(new SuffixRule(this, affix, strip, flags, cond));
    }

    @Override
    protected void registerClass(AffixManager manager) {
        manager.addSuffixClass(this);
    }
}
