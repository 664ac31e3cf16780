/*
 * Reads and writes dates as an eight-digit string in year, month, day order. Parsing checks the
 * length, checks that every character is a digit, and checks that the result is a valid calendar
 * date. Each problem raises a ParseException. Formatting writes the same eight digits as a string
 * and rejects years that do not fit four digits.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.generic.CType;
import egr.generic.Strings;
import egr.generic.Util;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.LocalDate;

public final class LocalDateFormat extends CobraFormat<LocalDate>
{
    public static final LocalDateFormat INSTANCE = new LocalDateFormat();
    
    private LocalDateFormat()
    {
        super(LocalDate.class);
    }
    
    public static LocalDate parse(IOFMLParseContext context) throws ParseException
    {
        if (consumeNULL(context)) {
            return null;
        }
        
        String string = parseString(context);
        
        // Exactly eight characters are required, with no separators and no sign.
        if (string.length() != 8) {
            throw Util.gNewParseException(context, "invalid date string (wrong length)");
        }
        
        int year = 0;
        int month = 0;
        int day = 0;
        // Positions 0 to 3 build the year, 4 to 5 the month and 6 to 7 the day; "12345678" gives
        // year 1234, month 56, day 78.
        for (int i = 0; i < 8; ++i) {
            char digit = string.charAt(i);
            if (!CType.isAsciiDigit(digit)) {
                throw Util.gNewParseException(context, "invalid date string (non-digit character)");
            }
            int d = digit - '0';
            if (i < 4) {
                year = year * 10 + d;
            }
            else if (i < 6) {
                month = month * 10 + d;
            }
            else {
                day = day * 10 + d;
            }
        }
        
        // LocalDate.of rejects out-of-range fields such as month 56 or a day past the month's end,
        // and its message is passed into the ParseException.
        try {
            return LocalDate.of(year, month, day);
        }
        catch (DateTimeException e) {
            throw Util.gNewParseException(context, "invalid date string (%s)", e.getMessage());
        }
    }
    
    public static void format(Charset charset, LocalDate value, StringBuilder dest)
    {
        if (formatNULL(value, dest)) {
            return;
        }
        
        int year = value.getYear();
        // Only years 1 to 9999 fit the four year digits; year 0, negative years or five-digit
        // years cannot be written.
        if (year <= 0 || year > 9999) {
            throw new IllegalArgumentException("date: year out of range");
        }
        
        byte[] bytes = new byte[8];
        // The date is packed as one decimal number: year 1234, month 5, day 6 gives 12340506.
        int asInt = year * 10000 + value.getMonthValue() * 100 + value.getDayOfMonth();
    
        // Digits are filled right to left for exactly eight positions, so short years get leading
        // zeros: year 5, month 5, day 6 becomes "00050506".
        for (int i = bytes.length; i-- != 0; asInt /= 10) {
            bytes[i] = (byte)('0' + asInt % 10);
        }
        
        // The bytes are written as a C-style string, matching parse, which reads a string.
        Strings.gConvertToCString(bytes, dest);
    }
    
    @Override
    protected LocalDate doParse(IOFMLParseContext context) throws ParseException
    {
        return parse(context);
    }
    
    @Override
    protected void doFormat(Charset charset, LocalDate value, StringBuilder dest)
    {
        format(charset, value, dest);
    }
}
