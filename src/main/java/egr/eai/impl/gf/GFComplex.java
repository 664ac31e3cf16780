/*
 * Exposes OFML complex-object operations through the Complex interface: dimensions, add checks,
 * paste mode, temporary article specs, the method name and part insertion. Every method forwards
 * its arguments to an inherited Impl method of the same name and returns its result. The
 * IF_Complex symbol drives the inherited isCat check.
 */
package egr.eai.impl.gf;

import egr.eai.ofml.Name;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.ArticleCodeType;
import egr.eai.ofml.oi.Complex;
import egr.eai.types.Vector3;
import egr.generic.Pair;

/**
 * Implementation of the interface XOI {@code IF_Complex}.
 *
 * @exclude
 */
final class GFComplex extends GFInterface implements Complex {
    private static final Symbol IF_Complex = new Symbol("IF_Complex");

    GFComplex(GFContext gfCtx, ObjectPath obj) {
        super(gfCtx, obj);
    }

    @Override
    Class<Complex> getInterface() {
        return Complex.class;
    }

    @Override
    Symbol getInterfaceCategory() {
        return IF_Complex;
    }

    public double getWidth() throws OFMLException {
        return getWidthImpl();
    }

    public double getHeight() throws OFMLException {
        return getHeightImpl();
    }

    public double getDepth() throws OFMLException {
        return getDepthImpl();
    }

    /**
     * All four arguments go to checkAddImpl untouched; the Vector3 result comes straight back from
     * it.
     */
    public Vector3 checkAdd(Name name, ObjectPath obj, Object[] vars,
            Object what) throws OFMLException {
        return checkAddImpl(name, obj, vars, what);
    }

    public void setPasteMode(String mode) throws OFMLException {
        setPasteModeImpl(mode);
    }

    public String getPasteMode() throws OFMLException {
        return getPasteModeImpl();
    }

    /**
     * Four values go in here, but getTempArticleSpec returns only a pair of strings, as produced
     * by getTempArticleSpecImpl.
     */
    public void setTempArticleSpec(String parameters, String articleID,
            ArticleCodeType codeType, String path) throws OFMLException {
        setTempArticleSpecImpl(parameters, articleID, codeType, path);
    }

    public Pair<String,String> getTempArticleSpec() throws OFMLException {
        return getTempArticleSpecImpl();
    }

    public void setMethod(String name) throws OFMLException {
        setMethodImpl(name);
    }

    public String getMethod() throws OFMLException {
        return getMethodImpl();
    }

    /**
     * clearMethod is its own forward to clearMethodImpl and does not call setMethod.
     */
    public void clearMethod() throws OFMLException {
        clearMethodImpl();
    }

    /**
     * parts is typed Object and is forwarded as is, so no type check on it happens here.
     */
    public ObjectPath addPart(String mtId, Object parts)
            throws OFMLException {
        return addPartImpl(mtId, parts);
    }

    public boolean checkElementPosition(ObjectPath elem, Vector3 position)
            throws OFMLException {
        return checkElementPositionImpl(elem, position);
    }

}
