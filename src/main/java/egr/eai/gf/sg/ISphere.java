package egr.eai.gf.sg;

/**
 * Spherical primitive.
 * 
 * Spherical primitives are round or ellipsoidal or parts from a shell (VW-Philosophy!).
 */
public interface ISphere extends IPrimitive {

    /**
     * The radius is a single scalar with its own setter.
     */
    public double getRadius();
    public void setRadius(double val);

} /* interface ISphere */
