package egr.eai.basket;

import egr.eai.util.xml.AttributeParser;

import javax.xml.bind.annotation.XmlType;

/**
 * This enumeration contains supported article list modes.
 *
 */
@XmlType(name = "ViewDisplayMode")
public enum DisplayMode
{
    /** Invalid/undefined display mode. */
    Undefined,
    /** Sorted display mode. */
    Sorted,
    /** Planning display mode. */
    Planning;

    /**
     * Gets an integer value that indicates this display mode's OBX document representation.
     *
     * @return  An integer value that indicates this display mode's OBX document representation.
     */
    public int getOBXValue()
    {
        // Codes are explicit, so reordering constants does not change stored values. They must
        // stay in sync with fromOBXValue.
        switch (this)
        {
            case Undefined: return 0;
            case Sorted:    return 1;
            case Planning:  return 2;
            default:
                // Reached only if a constant is added without a code.
                throw new AssertionError(this);
        }
    }

    /**
     * Returns the display mode that has the provided integer value.
     *
     * @param   value
     *          An integer value.
     *
     * @return  The display mode that is represented by the provided integer value.
     *
     * @throws  IllegalArgumentException
     *          If {@code value} does not indicate a valid display mode.
     */
    public static DisplayMode fromOBXValue(final int value) throws IllegalArgumentException
    {
        final DisplayMode mode;
        // 0 is accepted and gives Undefined; only values outside 0 to 2 are rejected.
        switch (value)
        {
            case 0: mode = Undefined; break;
            case 1: mode = Sorted; break;
            case 2: mode = Planning; break;
            default:
                throw new IllegalArgumentException("invalid display mode: " + value);
        }
        return mode;
    }

    /**
     * Gets the display mode of the specified {@link IBasketViewConfig}. If {@code viewCfg} is {@code null},
     * {@link #Undefined} is returned.
     *
     * @param   viewCfg
     *          The basket view configuration for which to return the display mode.
     *
     * @return  The display mode of {@code viewCfg}, or {@link #Undefined} if {@code viewCfg} is {@code null}.
     */
    public static DisplayMode get(final IBasketViewConfig viewCfg)
    {
        // A null configuration yields Undefined instead of a NullPointerException.
        return (viewCfg != null) ? viewCfg.getDisplayMode() : Undefined;
    }

    private static volatile AttributeParser<DisplayMode> s_parser;

    public static AttributeParser<DisplayMode> parser()
    {
        AttributeParser<DisplayMode> s_parser = DisplayMode.s_parser;

        if (s_parser == null)
        {
            s_parser = new AttributeParser<DisplayMode>()
            {
                @Override
                public DisplayMode parse(final String value) throws IllegalArgumentException
                {
                    // Integer.parseInt neither trims nor accepts null, so " 1", "" and null all
                    // end here. The rethrow keeps one message format for every invalid value but
                    // drops the cause.
                    try
                    {
                        return DisplayMode.fromOBXValue(Integer.parseInt(value));
                    }
                    catch (final NumberFormatException e)
                    {
                        throw new IllegalArgumentException("invalid display mode: " + value);
                    }
                }
            };
            DisplayMode.s_parser = s_parser;
        }
        return s_parser;
    }
}
