/*
 * Enumerates two color spaces, linear RGB and sRGB.
 */
package egr.eai.types;

public enum ColorSpace
{
    LinearRGB,
    sRGB,
}
