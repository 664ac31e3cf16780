/*
 * Holds up to four replacement values, one per Type, where Type records whether a pattern carried
 * a begin marker, an end marker, both or neither. Empty values are stored as null, and
 * setFallbacks then fills the missing ones from the others.
 */
package egr.hunspell;

abstract class Replacement
{
    /**
     * Defines the possible replacement types.
     */
    enum Type
    {
        /**
         * Pattern without begin or end marker.
         */
        Middle
        {
            @Override
            Type whenAtEnd()
            {
                return End;
            }

            @Override
            char[] strip(String s)
            {
                return s.toCharArray();
            }
        },

        /**
         * Pattern with a leading begin marker.
         */
        Begin
        {
            @Override
            Type whenAtEnd()
            {
                return BeginEnd;
            }

            @Override
            char[] strip(String s)
            {
                return toChars(s, 1, 0);
            }
        },

        /**
         * Pattern with a trailing end marker.
         */
        End
        {
            @Override
            Type whenAtEnd()
            {
                return End;
            }

            @Override
            char[] strip(String s)
            {
                return toChars(s, 0, -1);
            }
        },

        /**
         * Pattern with both a leading begin marker and a trailing end marker.
         */
        BeginEnd
        {
            @Override
            Type whenAtEnd()
            {
                return BeginEnd;
            }

            @Override
            char[] strip(String s)
            {
                return toChars(s, 1, -1);
            }
        };

        /**
         * c1 is the marker tested at the start of s and c2 the marker tested at its end. With '^'
         * and '$', "^a" gives Begin and "ab$" gives End. "^", "$" and "^$" give null because no
         * pattern remains, as does an empty string. A single non-marker char gives Middle.
         */
        static Type decode(String s, char c1, char c2)
        {
            Type type;

            final int length = s.length();
            if (length == 0)
            {
                type = null;
            }
            else
            {
                final boolean b1 = s.charAt(0) == c1;
                final boolean b2 = s.charAt(length - 1) == c2;
                type = length == 1 ? b1 | b2 ? null : Middle :
                       length == 2 ? b1 & b2 ? null : get(b1, b2) : get(b1, b2);
            }

            return type;
        }

        abstract Type whenAtEnd();

        abstract char[] strip(String s);

        static Type get(boolean atBeg, boolean atEnd)
        {
            // The index depends on declaration order: bit 0 for begin and bit 1 for end give 0
            // Middle, 1 Begin, 2 End and 3 BeginEnd, so reordering the constants breaks this
            // lookup.
            return s_values[(atBeg ? 1 : 0) | (atEnd ? 1 << 1 : 0)];
        }

        private static char[] toChars(String s, int start, int end)
        {
            // end is zero or a negative offset from the length. For "^ab$" with start 1 and end
            // -1, the copy takes indices 1 up to 3 and gives "ab".
            final int length = s.length() + end;
            final char[] array = new char[length - start];

            s.getChars(start, length, array, 0);

            return array;
        }

        private Type()
        {
            // This is an enumerator type. No extra values allowed.
        }

        private static final Type[] s_values = values();
    }

    final StringView get(Type type)
    {
        final StringView value;
        switch (type)
        {
            case Middle:    value = m_middle;   break;
            case Begin:     value = m_begin;    break;
            case End:       value = m_end;      break;
            case BeginEnd:  value = m_beginEnd; break;
            default: throw new AssertionError(type);
        }
        return value;
    }

    final void set(Type type, ImmutableStringView value)
    {
        // Storing empty values as null lets setFallbacks replace them.
        if (value.isEmpty())
            value = null;

        switch (type)
        {
            case Middle:    m_middle = value;   break;
            case Begin:     m_begin = value;    break;
            case End:       m_end = value;      break;
            case BeginEnd:  m_beginEnd = value; break;
        }
    }

    protected final void setFallbacks()
    {
        boolean fallback = m_begin == null;
        if (fallback)
            m_begin = m_middle;

        fallback = m_end == null;
        if (fallback)
            m_end = m_middle;

        // BeginEnd falls back to End only when End was set on its own; otherwise it takes Begin,
        // which may itself be the Middle fallback. For example, with only Middle and Begin set,
        // End becomes Middle and BeginEnd becomes Begin.
        if (m_beginEnd == null)
            m_beginEnd = fallback ? m_begin : m_end;
    }

    protected Replacement()
    {
    }

    protected Replacement(Replacement other)
    {
        m_middle = other.m_middle;
        m_begin = other.m_begin;
        m_end = other.m_end;
        m_beginEnd = other.m_beginEnd;
    }

    private StringView m_middle;
    private StringView m_begin;
    private StringView m_end;
    private StringView m_beginEnd;
}
