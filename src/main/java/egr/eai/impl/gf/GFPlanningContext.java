/*
 * Supplies the IPlanningContext methods on top of GFOFMLContext, where each of them, including the
 * package-private safeDeselect, throws UnsupportedOperationException as soon as it is called.
 */
package egr.eai.impl.gf;

import egr.eai.fw.ISession;
import egr.eai.ofml.IPlanningContext;
import egr.eai.ofml.OFMLRuntimeError;
import egr.eai.ofml.ObjectPath;

class GFPlanningContext extends GFOFMLContext implements IPlanningContext {
    /**
     * Session, manager and context pass unchanged to GFOFMLContext; this class declares no state
     * of its own.
     */
    GFPlanningContext(ISession sess, GFManager gfMgr, GFContext gfCtx) {
        super(sess, gfMgr, gfCtx);
    }

    public ObjectPath getSelection() throws OFMLRuntimeError {
        throw new UnsupportedOperationException();
    }

    public void selectObject(ObjectPath obj, boolean add) throws OFMLRuntimeError {
        throw new UnsupportedOperationException();
    }

    public void notifySelectionChanged() {
        throw new UnsupportedOperationException();
    }

    public boolean isHistoryEnabled() {
        throw new UnsupportedOperationException();
    }

    public void setHistoryEnabled(boolean enable) {
        throw new UnsupportedOperationException();
    }

    public void setRootObject(ObjectPath obj) {
        throw new UnsupportedOperationException();
    }

    public ObjectPath getRootObject() {
        throw new UnsupportedOperationException();
    }

    void safeDeselect() {
        throw new UnsupportedOperationException();
    }
}
