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
    void addRule(String strip, String affix, FlagSet flags, Condition cond)
            throws InputMismatchException {
        // The condition is reversed so it can be checked against chars read from the end of the
        // word, which is how SuffixRule.testCondition supplies them.
        cond.reverse();
        if (!cond.checkAndRemoveStrip(new ReverseStringCharSupplier(strip))) {
            // The strip matched every predicate of the condition, so none is left to test; drop it.
            cond = null;
        }
        addRule(new SuffixRule(this, strip, affix, flags, cond));
    }

    @Override
    protected void registerClass(AffixManager manager) {
        manager.addSuffixClass(this);
    }
}
