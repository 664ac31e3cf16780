package egr.eai.gf.sg;

import egr.eai.types.Vector3;

/**
 * Texture mapping.
 * 
 */
public interface IMapping {

    /**
     * Computes the local texture coordinates for the given global coordinate.
     * 
     * @param globalCoord Global coordinate.
     * @param center Local origin.
     * 
     * @return Local texture coordinates.
     */
    public Vector3 map(Vector3 globalCoord, Vector3 center);

    /**
     * Replacement for {@code texture_mode}.
     */
    public static enum Type {
        /**
         * Constant order fixes the ordinals. Inserting a kind before others shifts every following
         * ordinal.
         */
        None, Circular, Conical, Cylindrical, Projection, Quadrilateral, Spherical, Auto, Import, Environment, Box
    }
}
