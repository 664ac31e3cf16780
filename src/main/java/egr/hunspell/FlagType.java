/*
 * A plain enum of four constants with no fields or behaviour of its own.
 */
package egr.hunspell;

enum FlagType
{
    ASCII,

    UTF_8,

    DOUBLE_ASCII,

    DECIMAL
}
