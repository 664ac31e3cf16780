/*
 * Adds meta-type queries to the composite-article wrapper: the main child, whether the object is
 * an order position or a meta sub-position, and its MTID. Each is fetched by a single remote call
 * through callMethod. Overriding the type and category makes initialization test for IF_MetaType
 * rather than the composite or plain article category.
 */
package egr.eai.impl.gf;

import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.MetaType;

/**
 * Implementation of the interface XOI {@code IF_MetaType}.
 *
 * @exclude
 */
class GFMetaType extends GFCompositeArticle implements MetaType {
    private static final Symbol IF_MetaType = new Symbol("IF_MetaType");

    GFMetaType(GFContext gfCtx, ObjectPath obj) {
        super(gfCtx, obj);
    }

    @Override
    Class<? extends MetaType> getInterface() {
        return MetaType.class;
    }

    @Override
    Symbol getInterfaceCategory() {
        return IF_MetaType;
    }

    @Override
    public ObjectPath getMainChild() throws OFMLException {
        return callMethod(ObjectPath.class, "getMainChild");
    }

    @Override
    public String getOrderID4MainObj() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setOrderId4MainObj(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getOrderGroupLabel(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isOrderPos() throws OFMLException {
        // Boolean.TYPE asks callMethod for a primitive boolean, which is returned directly.
        return callMethod(Boolean.TYPE, "isOrderPos");
    }

    @Override
    public boolean isMetaSubPos(ObjectPath obj) throws OFMLException {
        // The object path is the only argument of the remote call.
        return callMethod(Boolean.TYPE, "isMetaSubPos", obj);
    }

    @Override
    public String getMTID() throws OFMLException {
        return callMethod(String.class, "getMTID");
    }
}
