/*
 * Maps PostgreSQL encoding numbers to named constants by declaration order, so the constants must
 * keep the server's numbering and order.
 */
package egr.eai.impl.project.db.jdbc;

/**
 * The server-side character encodings of PostgreSQL, in the order of their numbers as
 * {@code pg_catalog.pg_database.encoding} holds them; each constant's name is the encoding's name.
 */
enum PGEncoding {
    SQL_ASCII,
    EUC_JP,
    EUC_CN,
    EUC_KR,
    EUC_TW,
    EUC_JIS_2004,
    UTF8,
    MULE_INTERNAL,
    LATIN1,
    LATIN2,
    LATIN3,
    LATIN4,
    LATIN5,
    LATIN6,
    LATIN7,
    LATIN8,
    LATIN9,
    LATIN10,
    WIN1256,
    WIN1258,
    WIN866,
    WIN874,
    KOI8R,
    WIN1251,
    WIN1252,
    ISO_8859_5,
    ISO_8859_6,
    ISO_8859_7,
    ISO_8859_8,
    WIN1250,
    WIN1253,
    WIN1254,
    WIN1255,
    WIN1257,
    KOI8U;

    /**
     * values() returns a new array on every call, so the array is fetched once and kept.
     */
    private static final PGEncoding[] s_values = values();

    /**
     * Returns the encoding with the given number, or null for a number that names none.
     */
    static PGEncoding fromOrdinal(int ordinal) {
        // Negative numbers and numbers past KOI8U give null. For example, 6 gives UTF8 and 0 gives
        // SQL_ASCII.
        return ordinal >= 0 && ordinal < s_values.length ? s_values[ordinal] : null;
    }
}
