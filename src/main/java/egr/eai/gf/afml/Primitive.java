/*
 * Declares point conversion both ways (wc2mc, mc2wc), access to local and world matrices, and
 * geometry hashing over object paths. Every method may throw OFMLException.
 */
package egr.eai.gf.afml;

import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.xoi.GeoHashFlag;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;
import egr.generic.Digest;
import egr.generic.Flags;

import java.util.Collection;
import java.util.List;

public interface Primitive {
    public Vector3 wc2mc(Vector3 point) throws OFMLException;

    public Vector3 mc2wc(Vector3 point) throws OFMLException;

    public Matrix4 _getMatrix() throws OFMLException;

    public void _setMatrix(Matrix4 matrix) throws OFMLException;

    public Matrix4 _getWorldMatrix() throws OFMLException;

    public Digest _computeGeoHash(String algorithm, Collection<ObjectPath> paths, Flags<GeoHashFlag> flags, String options) throws OFMLException;

    /**
     * Unlike _computeGeoHash, this takes an extra root path and returns a list of digests rather
     * than one.
     */
    public List<Digest> _computeGeoHashes(String algorithm, Collection<ObjectPath> paths, ObjectPath root, Flags<GeoHashFlag> flags,
                                         String options) throws OFMLException;
}
