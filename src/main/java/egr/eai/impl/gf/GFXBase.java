/*
 * Exposes the XBase geometry hashing calls on an object wrapped through GFBase, each forwarding
 * unchanged to an inherited Impl method.
 */
package egr.eai.impl.gf;

import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.xoi.GeoHashFlag;
import egr.eai.ofml.xoi.XBase;
import egr.generic.Digest;
import egr.generic.Flags;

import java.util.Collection;
import java.util.List;

public class GFXBase extends GFBase implements XBase {

    GFXBase(GFContext gfCtx, ObjectPath obj) {
        super(gfCtx, obj);
    }

    public final Digest computeGeoHash(String productId, Collection<ObjectPath> children, Flags<GeoHashFlag> flags, String extraData) throws OFMLException {

    	return computeGeoHashImpl(productId, children, flags, extraData);
    }
    
    /**
     * Unlike computeGeoHash, this one also passes a target path and returns a list of digests
     * rather than a single one.
     */
    public final List<Digest> computeGeoHashes(String productId, Collection<ObjectPath> children, ObjectPath target, Flags<GeoHashFlag> flags, String extraData) throws OFMLException {

    	return computeGeoHashesImpl(productId, children, target, flags, extraData);
    }
}
