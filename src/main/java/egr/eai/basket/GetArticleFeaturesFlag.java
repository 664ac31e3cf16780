package egr.eai.basket;

import egr.generic.Flag;
import egr.generic.Flags;

public enum GetArticleFeaturesFlag implements Flag<GetArticleFeaturesFlag>
{
    /** Return only non-internal features. */
    NoInternal (0x01),
    /** Return description. */
    Description(0x02);

    private final int m_value;
    private final Flags<GetArticleFeaturesFlag> m_flags;



    /**
     * Initializes a new instance of the {@link GetArticleFeaturesFlag} class with the specified value.
     *
     * @param   value
     *          Flag value.
     */
    private GetArticleFeaturesFlag(final int value)
    {
        // Values are given explicitly, so they do not depend on declaration order. A new constant
        // needs its own unused bit.
        m_value = value;
        m_flags = new Flags<>(this);
    }



    @Override
    public int value()
    {
        return m_value;
    }



    @Override
    public Flags<GetArticleFeaturesFlag> flags()
    {
        return m_flags;
    }
}
