/*
 * Round-trips a list of mixed values through the text form, then parses language maps, plain
 * strings and invalid input. Each parse reads from a context built on an ISO-8859-1 string.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.eai.util.TranslationMap;
import egr.epr.LanguageTag;

import org.junit.jupiter.api.Test;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CobraFormatTest {

    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

    /**
     * Wraps the text in a parse context that reads it as ISO-8859-1.
     */
    private static IOFMLParseContext context(String text) {
        return IOFMLParseContext.newInstance(text, LATIN1);
    }

    /** The list as worked by hand: 'ü' is 0xFC, octal 374, in ISO-8859-1; true is 1. */
    @Test
    void formatsAndParsesBackAnArgumentList() throws ParseException {
        // Arrays.asList is used because List.of rejects the null element.
        List<Object> values = Arrays.asList(1, "Tür", true, null, DayOfWeek.MONDAY);
        String text = CobraFormat.format(LATIN1, values);
        // The integer stays as it is, and the string is quoted with ü as an octal escape. true
        // becomes 1, null becomes NULL, and the enum constant takes an @ before its name, all
        // inside @[ and ].
        assertEquals("@[1, \"T\\374r\", 1, NULL, @MONDAY]", text);

        List<Class<?>> types = List.of(Integer.class, String.class, boolean.class, String.class,
                                       DayOfWeek.class);
        // substring(2, length − 1) strips the leading @[ and the trailing ], so only the values
        // are parsed. The boolean.class entry turns the 1 back into true.
        assertEquals(values, CobraFormat.parse(types, context(text.substring(2, text.length() - 1))));
        // a value beyond the types is kept, parsed untyped
        assertEquals(List.of(1, 2), CobraFormat.parse(List.of(Integer.class), context("1, 2")));
    }

    @Test
    void parsesLanguageMapsAndPlainStrings() throws ParseException {
        // The language may be given as a quoted string or as an @ symbol; both forms give a map
        // entry.
        TranslationMap map = CobraFormat.parseLanguageMap(
            context("@[[\"de\", \"Tisch\"], [@en, \"Table\"]]"), true);
        assertEquals("Tisch", map.get(LanguageTag.getInstance("de")));
        assertEquals("Table", map.get(LanguageTag.getInstance("en")));

        TranslationMap plain = CobraFormat.parseStringOrLanguageMap(context("\"Tisch\""));
        // A plain string becomes a map with the single language UNDETERMINED.
        assertEquals("Tisch", plain.get(LanguageTag.UNDETERMINED));
    }

    @Test
    void rejectsWhatTheTypeOrTheRootDoesNotAllow() {
        // With one Integer expected, two values without a separating comma are refused.
        assertThrows(ParseException.class, () -> CobraFormat.parse(Integer.class, context("1 2"), true));
        // SOMEDAY is no DayOfWeek constant.
        assertThrows(ParseException.class, () -> CobraFormat.parse(DayOfWeek.class, context("@SOMEDAY"), true));
        // NULL in the place of a language is refused.
        assertThrows(ParseException.class, () -> CobraFormat.parseLanguageMap(context("@[[NULL, \"x\"]]"), true));
    }
}
