/*
 * Base for data bindings that identify their element type by a tag, each tag carrying a fixed
 * number from 1 to 16 that Tag.fromValue maps back to the constant; subclasses report their tag
 * and a rank.
 */
package egr.eai.impl.fw.datastore.bdb;

abstract class TaggedBinding<T> extends DataBinding<T>
{
    enum Tag
    {
        BOOLEAN(1),
        SHORT(2),
        INTEGER(3),
        LONG(4),
        FLOAT(5),
        DOUBLE(6),
        BINARY16(7),
        DECIMAL64(8),
        DECIMAL128(9),
        STRING(10),
        UUID(11),
        URI(12),
        INSTANT(13),
        LOCAL_DATE(14),
        LOCAL_TIME(15),
        BYTE_ARRAY(16);

        /**
         * The number stored for this tag; fromValue must map it back to the same constant, which
         * the assertion checks.
         */
        private final int m_value;

        Tag(int v)
        {
            m_value = v;
        }

        int getValue()
        {
            return m_value;
        }

        /**
         * Zero decodes to null, meaning no tag, and any number outside 0 to 16 throws
         * IllegalArgumentException. Example: 13 gives INSTANT.
         */
        static Tag fromValue(int v)
        {
            Tag tag;

            switch (v)
            {
                case 0:
                    return null;
                case 1:
                    tag = BOOLEAN;
                    break;
                case 2:
                    tag = SHORT;
                    break;
                case 3:
                    tag = INTEGER;
                    break;
                case 4:
                    tag = LONG;
                    break;
                case 5:
                    tag = FLOAT;
                    break;
                case 6:
                    tag = DOUBLE;
                    break;
                case 7:
                    tag = BINARY16;
                    break;
                case 8:
                    tag = DECIMAL64;
                    break;
                case 9:
                    tag = DECIMAL128;
                    break;
                case 10:
                    tag = STRING;
                    break;
                case 11:
                    tag = UUID;
                    break;
                case 12:
                    tag = URI;
                    break;
                case 13:
                    tag = INSTANT;
                    break;
                case 14:
                    tag = LOCAL_DATE;
                    break;
                case 15:
                    tag = LOCAL_TIME;
                    break;
                case 16:
                    tag = BYTE_ARRAY;
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            assert tag.getValue() == v;

            return tag;
        }
    }

    protected TaggedBinding(Class<T> type)
    {
        super(type);
    }

    /**
     * Each concrete binding reports the tag that describes its values.
     */
    abstract Tag getElementTag();
    abstract int getRank();
}
