package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.generic.Flag;
import egr.generic.Flags;
import egr.generic.NullArgumentException;

import javax.xml.bind.annotation.XmlType;

/**
 * Enumeration describing how and which article description is returned.
 *
 */
@XmlType(name = "DescrType")
public enum DescrType implements Flag<DescrType> // @checkstyle MultipleVariableDeclarations (16 lines)
{
    /** Return the default description. */
    Default,
    /** Return a short description. */
    Short,
    /** Return a long description. */
    Long,
    /** Return a features description. */
    Features,
    /** Return the extra description. */
    Extra,
    /**
     * Prefer user-defined descriptions.
     *
     * <p>This requires that either <tt>Short</tt> or <tt>Long</tt> or both are set.</p>
     */
    PreferUserDescr;

    /**
     * One bit per ordinal: Default=1, Short=2, Long=4, Features=8, Extra=16, PreferUserDescr=32.
     * Reordering or inserting constants changes these values.
     */
    private final int m_value = 1 << ordinal();
    private final Flags<DescrType> m_flags = new Flags<DescrType>(this);

    //
    // Implementation: Flag
    //

    @Override
    public int value()
    {
        return m_value;
    }



    @Override
    public Flags<DescrType> flags()
    {
        return m_flags;
    }



    //
    // Modes validation
    //

    /**
     * Validates article description mode flags.
     *
     * <p>In detail:</p>
     * <ul>
     * <li>If {@link #PreferUserDescr PreferUserDescr} is set, either {@link #Short Short} or {@link #Long Long}
     * has to be set as well.</li>
     * <li>If {@link #PreferUserDescr PreferUserDescr} is not set and none of {@link #Default Default},
     * {@link #Short Short} and {@link #Long Long} is set, then {@link #Default Default} is set.</li>
     * <li>Otherwise, {@link #Default Default} and {@link #Short Short}/{@link #Long Long} are mutually exclusive.</li>
     * </ul>
     *
     * @param   mode
     *          Article description mode flags to validate. May not be {@code null}.
     *
     * @return  Validated flags.
     *
     * @throws  ArgumentException
     *          If validation fails.
     */
    public static Flags<DescrType> validate(final Flags<DescrType> mode) throws ArgumentException
    {
        if (mode == null)
        {
            throw new NullArgumentException("mode");
        }

        // The input is returned as is unless Default has to be added. The result of set is used
        // rather than relying on mode changing.
        Flags<DescrType> newMode = mode;

        if (mode.test(PreferUserDescr))
        {
            // PreferUserDescr requires one or both descriptions //

            if (!mode.test(Short, Long))
            {
                throw new ArgumentException("mode", "article description mode PreferUserDescr requires Short and/or Long");
            }
        }
        else
        {
            // Without PreferUserDescr, fall back to Default if none of Default/Short/Long is set //

            if (!mode.test(/* any of */ Default, Short, Long))
            {
                 // e.g. {Features} becomes {Features, Default}, and an empty mode becomes
                 // {Default}.
                 newMode = mode.set(Default);
            }
            else if (mode.test(Default) && mode.test(Short, Long))
            {
                // {Default, Short} is rejected while {Default, Features} passes. With
                // PreferUserDescr set, this check is skipped.
                throw new ArgumentException("mode", "article description modes Default and Short/Long are mutually exclusive");
            }
        }

        return newMode;
    }
}
