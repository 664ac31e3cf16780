package egr.eai.impl.gf;

import egr.eai.fapi.FApiException;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.MObject;

/**
 * Base class for all implementations of Gears Framework interfaces.
 *
 * @exclude
 */
abstract class GFInterface extends GFObject {

    GFInterface(GFContext gfCtx, ObjectPath obj) {
        super(gfCtx, obj);
    }

    /**
     * The object must report the category of this interface through "isCat". A false answer
     * becomes NoSuchInterfaceException.
     */
    @Override
    void initialize() throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException {
        try {
            if (!m_gfCtx.callObject(Boolean.TYPE, m_obj, "isCat", getInterfaceCategory())) {
                throw new NoSuchInterfaceException(m_obj, getInterface());
            }
        } catch (FApiException fex) {
            if (!m_gfCtx.objectExists(m_obj))
                throw new ObjectNotFoundException(m_obj);
            throw fex;
        }
    }

    /**
     * Get the type of this interface.
     * @return  the type of this interface.
     */
    abstract Class<? extends MObject> getInterface();

    /**
     * Get the interface category of this interface component.
     * @return  the interface category of this interface component.
     */
    abstract Symbol getInterfaceCategory();
}
