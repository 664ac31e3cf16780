/*
 * Exposes this polygon primitive's geometry ORI, an isOk status and a settable scale vector.
 */
package egr.eai.gf.sg;

import egr.eai.types.Vector3;
import egr.eai.util.ORI;

public interface IImpPolygon extends IPrimitive {

    public boolean isOk();

    public ORI getGeometryORI();

    public Vector3 getScale();
    public void setScale(Vector3 scale);

}
