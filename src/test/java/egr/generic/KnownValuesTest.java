package egr.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class KnownValuesTest {

    /** SASLprep examples of RFC 4013 section 3. */
    @Test
    void saslPrep() {
        assertEquals("IX", Strings.gValidateUserNameOrPassword("I\u00ADX", false));   // soft hyphen mapped to nothing
        assertEquals("user", Strings.gValidateUserNameOrPassword("user", false));
        assertEquals("USER", Strings.gValidateUserNameOrPassword("USER", false));
        assertEquals("a", Strings.gValidateUserNameOrPassword("\u00AA", false));      // NFKC
        assertEquals("IX", Strings.gValidateUserNameOrPassword("\u2168", false));
        assertThrows(IllegalArgumentException.class, () -> Strings.gValidateUserNameOrPassword("\u0007", false));
        assertThrows(IllegalArgumentException.class, () -> Strings.gValidateUserNameOrPassword("\u0627\u0031", false));
    }

    /** The three HTTP date forms of RFC 9110 section 5.6.7 name one instant: 784111777 s after the epoch. */
    @Test
    void httpDates() throws Exception {
        for (String date : new String[] {"Sun, 06 Nov 1994 08:49:37 GMT", "Sunday, 06-Nov-94 08:49:37 GMT",
                "Sun Nov  6 08:49:37 1994"}) {
            assertEquals(784111777000L, DateTime.parseHTTPDate(date).getTime(), date);
        }
        assertThrows(java.text.ParseException.class, () -> DateTime.parseHTTPDate("Sun, 31 Feb 1994 08:49:37 GMT"));
        assertEquals(29, DateTime.getDaysInMonth(2000, 2));
        assertEquals(new DateTime(2024, 3, 1), new DateTime(2024, 2, 28).addDays(2));
    }
}
