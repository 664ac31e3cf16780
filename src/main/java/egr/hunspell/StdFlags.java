/*
 * Defines the standard flags as negative constants from -1 to -18 and maps positive user flags
 * onto them. registerAlias records each pair both in a 64-slot open-addressing table, which
 * resolveAlias reads, and in a reverse array, which getAlias and isDefined read. widenFlag and
 * narrowFlag convert between the char form used for storage and the int form, in which the top 18
 * char values stand for the standard flags.
 */
package egr.hunspell;

import egr.generic.Algorithm;
import egr.generic.Strings;

final class StdFlags
{
    static final int NO_FLAG         = 0;
    static final int NO_SUGGEST      = -1;
    static final int WARN_FLAG       = -2;
    static final int COMPOUND_FLAG   = -3;
    static final int COMPOUND_BEGIN  = -4;
    static final int COMPOUND_MIDDLE = -5;
    static final int COMPOUND_END    = -6;
    static final int ONLY_IN_COMPOUND = -7;
    static final int COMPOUND_PERMIT  = -8;
    static final int COMPOUND_FORBID  = -9;
    static final int COMPOUND_ROOT    = -10;
    static final int FORCE_UCASE      = -11;
    static final int CIRCUMFIX        = -12;
    static final int FORBIDDEN_WORD   = -13;
    static final int KEEP_CASE        = -14;
    static final int NEED_AFFIX       = -15;
    static final int ONLY_UPCASE      = -16;
    static final int OPT_SINGLE_MATCH = -17;
    static final int OPT_MULTI_MATCH  = -18;

    /**
     * The lowest standard flag; -MIN_STD_FLAG (18) is both the number of standard flags and the
     * size of the reverse array.
     */
    static final int MIN_STD_FLAG = OPT_MULTI_MATCH;

    static final int MAX_USER_FLAG      = 0xffff - 26;

    /**
     * Returns false, changing nothing, if uflag already has an alias. Each slot holds uflag |
     * stdFlag << 16, and because uflag > 0 no stored entry is 0, so 0 marks a free slot; e.g.
     * uflag 65 with COMPOUND_FLAG (-3) is stored as 0xfffd0041.
     */
    boolean registerAlias(int uflag, int stdFlag) {
        assert uflag > 0 && uflag <= MAX_USER_FLAG && stdFlag < 0 && stdFlag >= MIN_STD_FLAG;
        final var aliasMap = m_aliasMap;
        assert Algorithm.gIsPowerOf2(aliasMap.length);
        final var mask = aliasMap.length - 1;
        var idx = uflag & mask;
        // open-addressing lookup: low 16 bits hold the user flag, high bits the standard flag
        for (;;) {
            final int e = aliasMap[idx];
            if (e == 0)
                break;
            else if ((e & 0xffff) == uflag)
                return false;
            idx = (idx + 1) & mask;
        }
        aliasMap[idx] = uflag | stdFlag << 16;
        // The reverse entry is overwritten, so a standard flag aliased twice keeps its latest user
        // flag.
        m_stdFlagMap[stdFlag - MIN_STD_FLAG] = uflag;
        return true;
    }

    /**
     * Probes the same way as registerAlias; reaching a free slot means there is no alias, so uflag
     * is returned unchanged. The arithmetic shift restores the negative standard flag, e.g.
     * 0xfffd0041 >> 16 is -3.
     */
    int resolveAlias(int uflag) {
        assert uflag > 0 && uflag <= MAX_USER_FLAG;
        final var aliasMap = m_aliasMap;
        assert Algorithm.gIsPowerOf2(aliasMap.length);
        final var mask = aliasMap.length - 1;
        var idx = uflag & mask;
        for (;;) {
            final int e = aliasMap[idx];
            if (e == 0)
                return uflag;
            else if ((e & 0xffff) == uflag)
                return e >> 16;
            idx = (idx + 1) & mask;
        }
    }

    /**
     * Returns 0 when no user flag is registered for stdFlag, which is the case isDefined tests.
     */
    int getAlias(int stdFlag) {
        assert isStdFlag(stdFlag);
        return m_stdFlagMap[stdFlag - MIN_STD_FLAG];
    }

    boolean isDefined(int stdFlag) {
        assert isStdFlag(stdFlag);
        return m_stdFlagMap[stdFlag - MIN_STD_FLAG] != 0;
    }

    static String toString(int flag) {
        return Strings.gEnsureNonNull(s_stdFlagNames.get(flag));
    }

    static boolean isStdFlag(int flag) {
        assert isValidFlag(flag);
        return flag < 0;
    }

    /**
     * Char values from 0xffee up become negative through the short cast, e.g. 0xffee gives -18
     * (OPT_MULTI_MATCH) and 0xffff gives -1 (NO_SUGGEST); narrowFlag casts them back.
     */
    static int widenFlag(char flag) {
        return flag < 0xffee ? flag :(short)flag;
    }

    static char narrowFlag(int flag) {
        assert isValidFlag(flag);
        return (char)flag;
    }

    /**
     * Accepts -18 up to 0xffed, exactly the range widenFlag can produce.
     */
    static boolean isValidFlag(int flag) {
        return flag >= MIN_STD_FLAG && flag < 0xffee;
    }

    private final int[] m_aliasMap   = new int[64];
    private final int[] m_stdFlagMap = new int[-MIN_STD_FLAG];

    private static final FlagMap<String> s_stdFlagNames;

    static
    {
        final var flagMap = new FlagMap<String>();
        flagMap.put(NO_SUGGEST,       "NO_SUGGEST");
        flagMap.put(WARN_FLAG,        "WARN");
        flagMap.put(COMPOUND_FLAG,    "COMPOUND");
        flagMap.put(COMPOUND_BEGIN,   "COMPOUND_BEGIN");
        flagMap.put(COMPOUND_MIDDLE,  "COMPOUND_MIDDLE");
        flagMap.put(COMPOUND_END,     "COMPOUND_END");
        flagMap.put(ONLY_IN_COMPOUND, "ONLY_IN_COMPOUND");
        flagMap.put(COMPOUND_PERMIT,  "COMPOUND_PERMIT");
        flagMap.put(COMPOUND_FORBID,  "COMPOUND_FORBID");
        flagMap.put(COMPOUND_ROOT,    "COMPOUND_ROOT");
        flagMap.put(FORCE_UCASE,      "FORCE_UCASE");
        flagMap.put(CIRCUMFIX,        "CIRCUMFIX");
        flagMap.put(FORBIDDEN_WORD,   "FORBIDDEN_WORD");
        flagMap.put(KEEP_CASE,        "KEEP_CASE");
        flagMap.put(NEED_AFFIX,       "NEED_AFFIX");
        flagMap.put(ONLY_UPCASE,      "ONLY_UPCASE");
        flagMap.put(OPT_SINGLE_MATCH, "OPT_SINGLE_MATCH");
        flagMap.put(OPT_MULTI_MATCH,  "OPT_MULTI_MATCH");
        // Guarantees that every standard flag has a name.
        assert flagMap.size() == -MIN_STD_FLAG;
        s_stdFlagNames = flagMap;
    }
}
