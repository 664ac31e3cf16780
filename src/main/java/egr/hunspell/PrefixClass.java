package egr.hunspell;

import java.util.InputMismatchException;

final class PrefixClass extends AffixClass<PrefixRule>
{
    @Override
    AffixType getAffixType()
    {
        return AffixType.Prefix;
    }

    @Override
    void addRule(String strip, String affix, FlagSet flags, Condition condition)
        throws InputMismatchException
    {
        // When the strip matched every predicate, none is left to test: the rule has no condition.
        if (!condition.checkAndRemoveStrip(new StringCharSupplier(strip)))
            condition = null;

        addRule(new PrefixRule(this, strip, affix, flags, condition));
    }

    @Override
    protected void registerClass(AffixManager mgr)
    {
        mgr.addPrefixClass(this);
    }

    PrefixClass(AffixFile file, int flag, boolean crossProduct, int count)
    {
        super(file, flag, crossProduct, count);
    }
}
