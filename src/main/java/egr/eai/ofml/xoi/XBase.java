package egr.eai.ofml.xoi;

import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.Base;
import egr.generic.Digest;
import egr.generic.Flags;

import java.util.Collection;
import java.util.List;

/**
 * Extended OFML-equivalent to {@link Base}.
 */
public interface XBase extends Base
{

    /**
     * Computes the geometry hash value of this object.
     *
     * @param algorithm Identification string of the hash algorithm.
     *
     * @param hiddenObjs Objects to treat as hidden.
     *
     * @param flags Geo hash flags, as in {@link GeoHashFlag}.
     *
     * @param txPointer Additional string argument.
     *
     * @return Geometry hash.
     *
     * @throws OFMLException in case of general XOI exceptions.
     */
    Digest computeGeoHash(String algorithm,
                          Collection<ObjectPath> hiddenObjs,
                          Flags<GeoHashFlag> flags,
                          String txPointer) throws OFMLException;

    /**
     * Computes the geometry hash value of this object.
     * <p>
     * Equivalent to {@link #computeGeoHash(String, Collection, Flags, String)}
     * with an empty string as last argument.
     * </p>
     *
     * @param algorithm Identification string of the hash algorithm.
     *
     * @param hiddenObjs Objects to treat as hidden.
     *
     * @param flags Geo hash flags, as in {@link GeoHashFlag}.
     *
     * @return Geometry hash.
     *
     * @throws OFMLException in case of general XOI exceptions.
     */
    default Digest computeGeoHash(
            String algorithm,
            Collection<ObjectPath> hiddenObjs,
            Flags<GeoHashFlag> flags) throws OFMLException
    {
        // This overload passes the empty string, never null, as txPointer. Implementations of the
        // four-argument method must therefore treat "" as the no-extra-argument case when called
        // through here.
        return computeGeoHash(algorithm, hiddenObjs, flags, "");
    }

    /**
     * Computes geometry hash values starting at {@code source}.
     *
     * @param algorithm Identification string of the hash algorithm.
     *
     * @param hiddenObjs Objects to treat as hidden.
     *
     * @param source Object path of the source element.
     *
     * @param flags Geo hash flags, as in {@link GeoHashFlag}.
     *
     * @param txPointer Additional string argument.
     *
     * @return Geometry hashes.
     *
     * @throws OFMLException in case of general XOI exceptions.
     */
    List<Digest> computeGeoHashes(String algorithm,
                                  Collection<ObjectPath> hiddenObjs,
                                  ObjectPath source,
                                  Flags<GeoHashFlag> flags,
                                  String txPointer) throws OFMLException;

}
