/*
 * Ranks property sources by fixed numeric level, with Hardcoded lowest and Dynamic highest.
 */
package egr.eai.types;

public enum AppPropLevel
{
    Hardcoded       (100),
    CommandLine     (200),
    Dynamic         (300),
    ;

    private final int m_level;

    private AppPropLevel (int l)
    {
        m_level = l;
    }

    public int getLevel ()                          { return m_level;                               }

    public int compare (AppPropLevel l)
    {
        // Only the sign is kept: Hardcoded against Dynamic gives 100 - 300 = -200, returned as -1.
        int d = m_level - l.m_level;
        if (d == 0) {
            return 0;
        }
        return d < 0 ? -1 : 1;
    }
}
