/*
 * A plain enum of four constants with no fields or behaviour of its own.
 */
package egr.hunspell;

enum PosInCompound
{
    None,
    Begin,
    Middle,
    End
}
