package egr.generic.gidl;

import egr.generic.CType;
import egr.generic.Immutable;
import egr.generic.ImmutableSet;

/**
 * Misc. utility methods.
 */
public final class Util {
    /**
     * Determines if the supplied string is an identifier.
     *
     * @param name the name to test.
     *
     * @return {@code true} if {@code name} is an identifier, otherwise
     * {@code false}.
     */
    public static boolean isIdentifier(String name)
    {
        // The first character must be an ASCII letter, and the rest letters, digits or '_'. An
        // empty string gives false, and null throws NullPointerException.
        boolean result = false;
        int len = name.length();
        if (len != 0 && CType.isAsciiAlpha(name.charAt(0)))
        {
            result = true;
            for (int i = 1; i < len ; i++)
            {
                char c = name.charAt(i);

                if (!CType.isAsciiAlNum(c) && c != '_')
                {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }


    /**
     * Determines if the supplied string is a module name. Module names may be
     * simple or qualified.
     *
     * @param name the name to test.
     *
     * @return {@code true} if {@code name} is a valid module name,
     * otherwise {@code false}.
     */
    public static boolean isValidModuleName(String name)
    {
        // Accepts a single identifier or a dotted name. An empty name is rejected.
        return (checkQualifiedName(name) >= 0);
    }

    /**
     * Determines if the supplied string is a qualified program name.
     *
     * @param name the name to test.
     *
     * @return {@code true} if {@code name} is a valid qualified program name,
     * otherwise {@code false}.
     */
    public static boolean isValidProgramName(String name)
    {
        // Needs at least one dot: "a.B" passes, "B" fails.
        return (checkQualifiedName(name) > 0);
    }

    /**
     * Determines if the supplied string is a qualified name.
     * Qualified names must satisfy the following rules:
     * <ul>
     * <li>The name must not be empty</li>
     * <li>Each component of the qualified name must be an identifier, as defined by
     * {@link #isIdentifier}
     * <li>The components must be separated with a single dot ('.'). Leading / trailing
     * separators are not permitted.</li>
     * </ul>
     *
     * @param name supplies the name to test.
     * @return {@code true} if {@code name} is a qualified name, otherwise {@code false}.
     */
    public static boolean isQualifiedName(String name)
    {
        return (checkQualifiedName(name) >= 0);
    }

    /**
     * Determines if the supplied string is a keyword.
     *
     * @param name the name to test.
     *
     * @return {@code true} if {@code name} is a keyword, otherwise
     * {@code false}.
     */
    public static boolean isKeyword(String name)
    {
        return s_keywordSet.contains(name);
    }

    private Util()
    {
        // (empty)
    }

    /**
     * see {@linkplain #isQualifiedName}.
     *
     * @return {@code -1} if {@code name} is not a qualified name, {@code 0} if it
     * is a single identifier, {@code 1} if it has more than one component.
     */
    private static int checkQualifiedName(String name)
    {
        // Examples: "" gives -1, "a" gives 0, "a.b" gives 1. "a.", ".a", "a..b" and "a-b" all give
        // -1.
        int result = 0;

        int length = name.length();
        int pos = 0;
        for (;;)
        {
            if (pos == length)
            {
                // Empty name or trailing separator
                result = -1;
                break;
            }
            char ch = name.charAt(pos);
            if (!CType.isAsciiAlpha(ch))
            {
                result = -1;
                break;
            }
            // When the scan stops, ch holds the character that stopped it. If the end was reached,
            // ch is stale, which is why pos is tested first.
            while (++pos < length &&
                   (CType.isAsciiAlNum(ch = name.charAt(pos)) ||
                    ch == '_'))
            {
                // (empty)
            }
            if (pos == length)
            {
                break;
            }
            // Any character other than a dot after an identifier fails the whole name.
            if (ch == '.')
            {
                result = 1;
                pos++;
            }
            else
            {
                result = -1;
                break;
            }
        }

        return result;
    }

    private static ImmutableSet<String> buildKeywordSet()
    {
        // Matching is case-sensitive: "String" is reserved, but "string" is not.
        return Immutable.asSet(new String[] {"Boolean",
                               "Byte",
                               "Char",
                               "Short",
                               "Integer",
                               "Long",
                               "BigInteger",
                               "Half",
                               "Float",
                               "Double",
                               "LongDouble",
                               "Decimal32",
                               "Decimal64",
                               "Decimal128",
                               "BigDecimal",
                               "Opaque",
                               "String",
                               "GDRValue",
                               "LocalDate",
                               "Instant",
                               "OffsetDateTime",
                               "Duration",
                               "UUID",
                               "URI",
                               "Currency",
                               "LanguageTag",
                               "enum",
                               "struct",
                               "union",
                               "switch",
                               "case",
                               "default",
                               "Collection",
                               "List",
                               "Set",
                               "Map",
                               "Fixed",
                               "Tuple",
                               "null",
                               "false",
                               "true",
                               "module",
                               "const",
                               "readonly",
                               "custom",
                               "native",
                               "typedef",
                               "program",
                               "hidden",
                               "oneway",
                               "void",
                               "in",
                               "out",
                               "inout",
                               "raises",
                               "exception"});
    }

    private static final ImmutableSet<String> s_keywordSet = buildKeywordSet();
}
