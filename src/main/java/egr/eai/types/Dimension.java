/*
 * Names axis-bound dimensions: the plain X, Y and Z count as two-way, while the P and N forms
 * count as one-way. getAxis maps all three forms of a letter onto the same Axis constant.
 * isPositiveDirection is true only for the P forms, so together with isBiDirectional it tells the
 * three kinds apart: X gives two-way, PX gives one-way and positive, NX gives one-way and not
 * positive.
 */
package egr.eai.types;

import javax.xml.bind.annotation.XmlType;

@XmlType (name = "Dimension")
public enum Dimension
{
    X,
    Y,
    Z,

    PX,
    PY,
    PZ,
    NX,
    NY,
    NZ,
    ;

    // For example, NY, PY and Y all return Axis.Y, so the sign is lost here.
    public Axis getAxis ()
    {
        switch (this) {
            case X:                                                                 // Fall-through.
            case PX:                                                                // Fall-through.
            case NX:                                                                return Axis.X;

            case Y:                                                                 // Fall-through.
            case PY:                                                                // Fall-through.
            case NY:                                                                return Axis.Y;

            case Z:                                                                 // Fall-through.
            case PZ:                                                                // Fall-through.
            case NZ:                                                                return Axis.Z;

            // All nine constants are handled above, so this is reached only if a constant is added
            // without a case.
            default:                                                                throw new AssertionError (this);
        }
    }

    public boolean isBiDirectional ()
    {
        switch (this) {
            case X:                                                                 // Fall-through.
            case Y:                                                                 // Fall-through.
            case Z:                                                                 return true;
            // Every P and N form lands here, so the N forms are told apart only by
            // isPositiveDirection returning false.
            default:                                                                return false;
        }
    }

    public boolean isUniDirectional ()
    {
        return !isBiDirectional ();
    }

    public boolean isPositiveDirection ()
    {
        switch (this) {
            case PX:                                                                // Fall-through.
            case PY:                                                                // Fall-through.
            case PZ:                                                                return true;
            // Plain X, Y and Z also return false here, so false alone does not mean a negative
            // direction.
            default:                                                                return false;
        }
    }
}
