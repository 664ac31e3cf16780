package egr.eai.fw;

import egr.generic.Flag;
import egr.generic.Flags;

/**
 * Version feature flags.
 */
public enum FeatureSetFlag implements Flag<FeatureSetFlag>
{
    /**
     * Ignore licenses.
     */
    IgnoreLicenses,

    /**
     * Ignore the application properties.
     */
    IgnoreApplicationProperties,

    /**
     * An application property file is required.
     */
    ApplicationPropertyRequired,

    /**
     * Use the application version.
     */
    UseAppVersion;

    /**
     * Each constant takes the bit of its declaration position: IgnoreLicenses 1,
     * IgnoreApplicationProperties 2, ApplicationPropertyRequired 4, UseAppVersion 8. Reordering or
     * inserting constants changes stored values.
     */
    private final int m_value = 1 << ordinal();
    private final Flags<FeatureSetFlag> m_flags = new Flags<FeatureSetFlag>(this);

    @Override
    public int value()
    {
        return m_value;
    }

    @Override
    public Flags<FeatureSetFlag> flags()
    {
        return m_flags;
    }
}
