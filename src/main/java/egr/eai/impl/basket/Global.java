/*
 * Static helpers for the basket code: they check column types and default columns, hand out
 * per-locale quantity formats from a shared cache, check that price dates fall in years 1 to 9999,
 * and feed optional dates into a message digest in a fixed byte layout.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ColumnType;
import egr.eai.basket.IBasketColumn;
import egr.eai.fw.ISession;
import egr.generic.NullArgumentException;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

final class Global
{
    private Global()
    {
    }

    /**
     * Null and Undefined give false, and Builtin passes only when excl_builtin is false. The five
     * content types pass, and the final return covers any enum constant the switch does not name.
     */
    static boolean isValidColumnType(ColumnType t, boolean excl_builtin)
    {
        if (t == null)
        {
            return false;
        }
        switch (t)
        {
        case Undefined:
            return false;
        case Builtin:
            return !excl_builtin;
        case Text:
        case Number:
        case Boolean:
        case Image:
        case EClass:
            return true;
        }
        return false;
    }

    /**
     * Text, Number and Boolean accept any column type except Undefined and Image, so Builtin
     * columns qualify. Image accepts Image columns, or Builtin columns whose item attribute is one
     * of the three image attributes. EClass needs an EClass column.
     */
    static boolean isValidDefaultColumn(ColumnType t, IBasketColumn col)
    {
        ColumnType coltype = col.getColumnType();
        switch (t)
        {
        case Undefined:
        case Builtin:
            return false;
        case Text:
        case Number:
        case Boolean:
            return coltype != ColumnType.Undefined && coltype != ColumnType.Image;
        case Image:
            if (coltype == ColumnType.Builtin)
            {
                switch (col.getItemAttrId())
                {
                case CatalogImage:
                case GeneratedImage:
                case ArticleImage:
                    return true;
                }
                return false;
            }
            return coltype == ColumnType.Image;
        case EClass:
            return coltype == ColumnType.EClass;
        }
        return false;
    }

    /**
     * Holds one configured format per locale. Callers always get a clone, because DecimalFormat is
     * mutable and shared instances must not be changed by callers.
     */
    private static final ConcurrentHashMap<Locale, DecimalFormat> s_quantityFormatCache = new ConcurrentHashMap<>();

    public static DecimalFormat getQuantityFormat(Locale locale)
    {
        DecimalFormat f = s_quantityFormatCache.get(locale);
        // Two threads can both miss and build a format. The later put replaces the earlier one
        // with a format configured the same way.
        if (f == null)
        {
            NumberFormat inst = NumberFormat.getNumberInstance(locale);
            // getNumberInstance is not bound to return a DecimalFormat. The fallback uses the
            // default format locale instead.
            if (!(inst instanceof DecimalFormat))
            {
                inst = new DecimalFormat();
            }
            f = (DecimalFormat)inst;
            // With an English locale, 1.5 prints as "1.50" and 1.23456 rounds to "1.235".
            f.setMinimumFractionDigits(2);
            f.setMaximumFractionDigits(3);
            s_quantityFormatCache.put(locale, f);
        }
        return (DecimalFormat)f.clone();
    }

    public static DecimalFormat getQuantityFormat(ISession sn)
    {
        return getQuantityFormat(sn.getLocale().getJavaLocale());
    }

    public static void checkPriceDate(LocalDate pd, String n)
    {
        if (pd == null)
        {
            throw new NullArgumentException(n);
        }
        if (!isValidPriceDate(pd))
        {
            throw new IllegalArgumentException(n + ": year out of range");
        }
    }

    /**
     * Years 0 and below are rejected, as are years above 9999. This keeps every accepted year
     * within the two bytes that mdUpdate writes.
     */
    public static boolean isValidPriceDate(LocalDate pd)
    {
        int year = pd.getYear();
        return year > 0 && year <= 9999;
    }

    /**
     * A date becomes four bytes: the year big-endian in two bytes, then the month, then the day.
     * For example, year 1000 gives 0x03 0xE8. Null writes the single byte 0x80, so it never
     * produces the same byte sequence as a real date.
     */
    public static void mdUpdate(MessageDigest md, LocalDate date)
    {
        if (date == null)
        {
            md.update((byte)0x80);
        }
        else
        {
            int year = date.getYear();
            // Callers must have checked the date with isValidPriceDate. With assertions disabled,
            // the byte casts would silently drop the upper bits of a larger year.
            assert year > 0 && year <= 9999;
            md.update((byte)(year >>> 8));
            md.update((byte)year);
            md.update((byte)date.getMonthValue());
            md.update((byte)date.getDayOfMonth());
        }
    }
}
