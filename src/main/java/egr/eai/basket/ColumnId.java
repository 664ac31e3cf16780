package egr.eai.basket;

import egr.eai.util.xml.AttributeParser;
import egr.generic.Strings;

import java.io.Externalizable;
import java.util.UUID;

/**
 * Identifies an {@link IBasketColumn} using a strongly-typed wrapper around a UUID.
 *
 * <p>Compared to a basic UUID, this class offers a special {@link #NULL} instance that can be used as a default value.</p>
 *
 * <p>To use a non-{@link #NULL} instance, it has to be {@link #ColumnId(UUID) initialized}.</p>
 *
 */
public final class ColumnId extends IdBase implements Comparable<ColumnId>
{
    /** The serial version UID. */
    private static final long serialVersionUID = 4447666041136634653L;



    /**
     * The NULL instance of the {@link ColumnId} class.
     *
     * Can be used as a {@link ColumnId} value that is guaranteed to be invalid (but non-{@code null}).
     */
    public static final ColumnId NULL = new ColumnId();



    //
    // Construction
    //

    /**
     * Initializes a new instance of the {@link #ColumnId} class using the specified UUID.
     *
     * @param   id
     *          The UUID to wrap.
     */
    public ColumnId(final UUID id)
    {
        super(id);
    }

    /**
     * Initializes a new instance of the {@link #ColumnId} class using the specified ID string.
     *
     * @param   id
     *          The UUID representation to wrap.
     *
     * @throws  IllegalArgumentException
     *          If the specified string is not a valid UUID representation.
     */
    private ColumnId(final String id) throws IllegalArgumentException
    {
        super(id);
    }

    /**
     * Initializes a new instance of the {@link ColumnId} class by instantiating the {@link #NULL} instance.
     */
    private ColumnId()
    {
        super();
    }

    /**
     * Initializes a new instance of the {@link ColumnId} class using the specified de-serialization helper object.
     *
     * @param   sd
     *          The de-serialization helper instance to use.
     */
    private ColumnId(final ColumnId.SD sd)
    {
        super(sd);
    }



    //
    // Implementation: IdBase
    //

    @Override
    public int compareTo(final ColumnId o)
    {
        return super.compareTo(o);
    }



    //
    // Public methods
    //

    /**
     * Creates a new {@link ColumnId} instance from a UUID representation.
     *
     * @param   idStr
     *          UUID representation to use.
     *
     * @return  {@link #NULL} if {@code idStr} is {@code null} or empty, otherwise a new {@link ColumnId}
     *          instance that represents the specified UUID value.
     *
     * @throws  IllegalArgumentException
     *          If {@code idStr} is not a valid UUID representation.
     */
    public static ColumnId fromString(final String idStr) throws IllegalArgumentException
    {
        // Null or empty input gives the shared NULL instance instead of an exception. Any other
        // text must be a valid UUID form.
        if (Strings.gIsNullOrEmpty(idStr))
        {
            return ColumnId.NULL;
        }

        return new ColumnId(idStr);
    }

    /**
     * Creates and instantiates a new {@link ColumnId} instance using a new, random UUID.
     *
     * @return  A new {@link ColumnId} instance with a new, random UUID.
     */
    public static ColumnId createNew()
    {
        // Each call yields a distinct random UUID, so no two created IDs are expected to compare
        // equal.
        return new ColumnId(UUID.randomUUID());
    }

    /**
     * Replaces this instance with an {@link SD serialization helper object} when serializing.
     *
     * @return
     *          The replacement object (the {@link SD serialization helper object}), never
     *          {@code null}.
     */
    private Object writeReplace()
    {
        // The stream holds the SD proxy, not this object. SD.readResolve turns it back into a
        // ColumnId.
        return new SD(this);
    }

    private static volatile AttributeParser<ColumnId> s_parser;

    public static AttributeParser<ColumnId> parser()
    {
        AttributeParser<ColumnId> s_parser = ColumnId.s_parser;

        if (s_parser == null)
        {
            s_parser = new AttributeParser<ColumnId>()
            {
                @Override
                public ColumnId parse(final String value) throws IllegalArgumentException
                {
                    // Unlike fromString, this does not map null or empty to NULL. The text goes
                    // straight to the String constructor.
                    return new ColumnId(value);
                }
            };
            ColumnId.s_parser = s_parser;
        }
        return s_parser;
    }



    //
    // Serialization proxy
    //

    /**
     * Serialization helper; used by {@link ColumnId#writeReplace()} and {@link SD#readResolve()}.
     */
    private static final class SD extends IdBase.SD implements Externalizable
    {
        /** The serial version UID. */
        private static final long serialVersionUID = 7060554957957197031L;



        /**
         * Initializes a new instance of the {@link ColumnId#SD} class.
         * This constructor is required for de-serialization.
         */
        @SuppressWarnings("unused")
        public SD()
        {
            // Externalizable requires a public no-argument constructor to create the proxy before
            // its state is read.
            super();
        }

        /**
         * Initializes a new instance of the {@link ColumnId#SD} class using the specified {@link ColumnId}.
         *
         * @param   id
         *          The {@link ColumnId} instance to initialize this instance with.
         */
        SD(final ColumnId id)
        {
            super(id);
        }


        /**
         * Resolves an {@link ColumnId} instance from this serialization proxy instance.
         *
         * @return
         *          A new {@link ColumnId} instance.
         */
        private Object readResolve()
        {
            // Always a new instance, so a deserialized NULL is not the NULL singleton. Test it
            // with isNull or equals, not ==.
            return new ColumnId(this);
        }
    }
}
