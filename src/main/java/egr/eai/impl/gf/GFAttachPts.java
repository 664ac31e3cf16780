/*
 * Reads and sets the active attach point of an OFML object by forwarding getActiveAttPt and
 * setActiveAttPt as remote calls through the inherited callMethod; the IF_AttachPts symbol is what
 * the inherited isCat check tests during initialization.
 */
package egr.eai.impl.gf;

import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.AttachPts;

/**
 * Implementation of the interface XOI {@code IF_AttachPts}.
 *
 * @exclude
 */
final class GFAttachPts extends GFInterface
        implements AttachPts {
    private static final Symbol IF_AttachPts = new Symbol("IF_AttachPts");

    GFAttachPts(GFContext gfCtx, ObjectPath obj) {
        super(gfCtx, obj);
    }

    @Override
    Class<AttachPts> getInterface() {
        return AttachPts.class;
    }

    @Override
    Symbol getInterfaceCategory() {
        return IF_AttachPts;
    }

    @Override
    public Symbol getActiveAttPt() throws OFMLException {
        // Symbol.class tells callMethod what type to return for the remote result.
        return callMethod(Symbol.class, "getActiveAttPt");
    }

    @Override
    public void setActiveAttPt(Symbol attachPt) throws OFMLException {
        callMethod("setActiveAttPt", attachPt);
    }
}
