/*
 * Wraps one OFML object, addressed by an ObjectPath inside a GFContext, and implements the
 * Primitive and MObject operations by sending each one as a named method call to that object
 * through callMethod and the context. Getters use the typed callMethod, which returns the
 * converted result. Most state-changing calls use the void callMethod, which switches to the
 * context's history-aware call when a planning context has history enabled. Property operations go
 * to a lazily created PropertyCache, whose kind depends on whether the object reports the
 * IF_Property2 category. Some operations are not provided here and throw
 * UnsupportedOperationException.
 */
package egr.eai.impl.gf;

import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.LogFacility;
import egr.eai.gf.IGFContext;
import egr.eai.gf.afml.Primitive;
import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.CatalogInfo;
import egr.eai.ofml.InvalidOFMLResultException;
import egr.eai.ofml.InvalidResultException;
import egr.eai.ofml.Name;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntimeError;
import egr.eai.ofml.OFMLRuntimeException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.AddStateCode;
import egr.eai.ofml.oi.ArticleClassification;
import egr.eai.ofml.oi.ArticleCodeType;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.oi.ArticleFeatureDescr;
import egr.eai.ofml.oi.ArticleFeatureLine;
import egr.eai.ofml.oi.ArticlePrice;
import egr.eai.ofml.oi.ArticleTextType;
import egr.eai.ofml.oi.ChoiceValueSpec;
import egr.eai.ofml.oi.Deletability;
import egr.eai.ofml.oi.MObject;
import egr.eai.ofml.oi.NamedPropSpec;
import egr.eai.ofml.oi.PropDef;
import egr.eai.ofml.oi.PropGroupDescr;
import egr.eai.ofml.oi.PropGroupSpec;
import egr.eai.ofml.oi.PropSpec;
import egr.eai.ofml.oi.PropState;
import egr.eai.ofml.oi.PropType;
import egr.eai.ofml.oi.PropValueRange;
import egr.eai.ofml.oi.PropertyChangeEvent;
import egr.eai.ofml.oi.UpdateState;
import egr.eai.ofml.xoi.GeoHashFlag;
import egr.eai.product.gldf.info.GLDFInfo;
import egr.eai.types.Axis;
import egr.eai.types.Bounds3;
import egr.eai.types.Direction;
import egr.eai.types.Matrix4;
import egr.eai.types.Vector3;
import egr.eai.util.Events;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.PackageId;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.ObjectKey;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.gdr.GDRValue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*package*/ class GFObject implements Primitive, MObject
{
	/*package*/ GFObject(GFContext gfCtx, ObjectPath obj)
	{
		// These checks run only when assertions are enabled, so callers must still pass non-null
		// values: every remote call goes through m_gfCtx and targets m_obj.
		assert gfCtx != null;
		assert obj != null;
		m_gfCtx = gfCtx;
		m_obj = obj;
	}

	@Override
	public String toString() {
		// Appends the object path to the default identity string, so log output shows which OFML
		// object this wrapper targets.
		return super.toString() + " (" + m_obj.toString() + ")";
	}

	@Override
	public final boolean equals(Object other)
	{
		// Equality rests on the path alone, so two wrappers are equal when they address the same
		// ObjectPath, even when they are different GFObject subclasses; being final, subclasses
		// cannot change this.
		if (!(other instanceof GFObject))
			return false;
		return m_obj.equals(((GFObject) other).getPath());
	}

	@Override
	public final int hashCode() {
		// Hashes the path only, which keeps hashCode consistent with equals.
		return m_obj.hashCode();
	}

	@Override
	public final Vector3 wc2mc(Vector3 wc) throws OFMLException {
		// Null is rejected before any remote call is made; the result is the Vector3 returned by
		// the object's own wc2mc method.
		if (wc == null)
			throw new NullArgumentException("wc");
		return callMethod(Vector3.class, "wc2mc", wc);
	}

	@Override
	public final Vector3 mc2wc(Vector3 lc) throws OFMLException {
		if (lc == null)
			throw new NullArgumentException("mc");
		// Like wc2mc, this is a typed call, so it goes straight to the context and never takes the
		// history path.
		return callMethod(Vector3.class, "mc2wc", lc);
	}

	@Override
	public final Matrix4 _getMatrix() throws OFMLException {
		return callMethod(Matrix4.class, "_getMatrix");
	}

	@Override
	public final void _setMatrix(Matrix4 matrix) throws OFMLException {
		// Goes through the void callMethod, so in a planning context with history enabled this
		// change is sent through callObjectCH.
		callMethod("_setMatrix", matrix);
	}

	@Override
	public final Matrix4 _getWorldMatrix() throws OFMLException {
		return callMethod(Matrix4.class, "_getWorldMatrix");
	}


	// @override MObject _computeGeoHash(string, set<ObjectPath>, integer, string)
	public Digest _computeGeoHash(String tag, Collection<ObjectPath> objs,
			Flags<GeoHashFlag> flags, String options) throws OFMLException
	{
		// All argument packing and hex parsing happens in computeGeoHashImpl.
		return computeGeoHashImpl(tag, objs, flags, options);
	}


    // @override MObject _computeGeoHashes(string, set<ObjectPath>, ObjectPath, integer, string)
	public List<Digest> _computeGeoHashes(String tag, Collection<ObjectPath> objs, ObjectPath exclusive,
			Flags<GeoHashFlag> flags, String options) throws OFMLException
	{
		// All argument packing and per-entry parsing happens in computeGeoHashesImpl.
		return computeGeoHashesImpl(tag, objs, exclusive, flags, options);
	}

	public final void _invoke(String method, Object[] args)
			throws OFMLException
	{
		// Generic entry point for calling any method by name; it is routed like every other void
		// call, so history handling in planning contexts applies.
		callMethod(method, args);
	}

	public final <T> T _invoke(Class<T> resultType, String method, Object[] args)
			throws OFMLException
	{
		// The typed variant always calls callObject directly and never the history path, even when
		// the named method changes state.
		return callMethod(resultType, method, args);
	}

    public final <T extends MObject> T cast(Class<T> intf)
            throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException
	{
	    try {
            // The Java cast is tried first: if this wrapper already implements the interface, the
            // wrapper itself is returned without asking the OFML context. Otherwise the context
            // resolves the interface for the same path, which according to the signature may raise
            // NoSuchInterfaceException.
            return intf.cast(this);
        } catch (ClassCastException _ignore) {}
	    return m_gfCtx.getOFMLContext().getInterface(intf, m_obj);
	}

    public final <T extends MObject> T as(Class<T> intf)
	        throws ObjectNotFoundException, OFMLException
	{
        try {
            return intf.cast(this);
        } catch (ClassCastException _ignore) {}
        // Same first step as cast, but the fallback is tryGetInterface, whose signature does not
        // declare NoSuchInterfaceException. A missing interface is therefore left to that method's
        // handling.
        return m_gfCtx.getOFMLContext().tryGetInterface(intf, m_obj);
	}

	public final Name getType() throws OFMLException {
		return callMethod(Name.class, "getType");
	}

	public final boolean isA(Name type) throws OFMLException {
		return callMethod(boolean.class, "isA", type).booleanValue();
	}

	public final boolean isCat(Symbol name) throws OFMLException
	{
		// hasMember is asked only once per wrapper, and the answer is cached in m_hasIsCat. An
		// object without an isCat member then answers false for every category without another
		// remote call. Example: the first isCat call on such an object makes one remote call, and
		// later calls make none.
		if (m_hasIsCat == null)
			m_hasIsCat = callMethod(boolean.class, "hasMember", s_isCatSymbol);
		return m_hasIsCat.booleanValue()? callMethod(boolean.class, "isCat", name).booleanValue(): false;
	}

	public final ObjectPath getPath() {
        return m_obj;
	}

	public final MObject getFather() throws OFMLException {
		// toObject maps a null path to null, so when getParent yields null this returns null
		// rather than raising an exception.
		return toObject(MObject.class, m_obj.getParent());
	}

	public final MObject getRoot() throws OFMLException {
		return toObject(MObject.class, m_obj.getRoot());
	}

	public final List<MObject> getChildren() throws OFMLException
	{
		// Each returned path is resolved to an MObject through the OFML context.
		// wrapSequenceResult then gives an immutable list, which is empty when there are zero
		// children.
		ObjectPath[] ps = callMethod(ObjectPath[].class, "getChildren");
		int n = ps.length;
		MObject[] resConv = new MObject[n];
		for (int i = 0; i < n; ++i)
			resConv[i] = toObject(MObject.class, ps[i]);
		return wrapSequenceResult(resConv);
	}

	public final List<MObject> getElements() throws OFMLException
	{
		// Same conversion as getChildren, applied to the paths returned by getElements.
		ObjectPath[] ps = callMethod(ObjectPath[].class, "getElements");
		int n = ps.length;
		MObject[] resConv = new MObject[n];
		for (int i = 0; i < n; ++i)
			resConv[i] = toObject(MObject.class, ps[i]);
		return wrapSequenceResult(resConv);
	}

	// -----------------------------------------------------------------------
	// override MObject::xxx

    /*package*/ void initialize() throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException
	{
	}

    protected final void setSelectableImpl(boolean selectable)
    {
        // Operations in this class whose body only throws UnsupportedOperationException are not
        // available through this wrapper, so MObject callers get that runtime exception.
        throw new UnsupportedOperationException();
    }

    protected final boolean isSelectableImpl()
    {
        throw new UnsupportedOperationException();
    }

    protected final void setHierarchySelectableImpl(boolean selectable)
    {
        throw new UnsupportedOperationException();
    }

    protected final void setDeletabilityImpl(Deletability deletability)
    {
        throw new UnsupportedOperationException();
    }

    protected final Deletability getDeletabilityImpl() throws OFMLException
    {
        // The remote isCutable code is mapped as follows: 0 to DeleteWithParent, 1 to Cutable, 2
        // to Deletable. A null result or any other number, e.g. 3 or -1, falls through to
        // NotDeletable.
        Integer ret = callMethod(int.class, "isCutable");
        if (ret != null)
            switch (ret.intValue()) {
                case 0: return Deletability.DeleteWithParent;
                case 1: return Deletability.Cutable;
                case 2: return Deletability.Deletable;
            }
        return Deletability.NotDeletable;
    }

    protected final boolean isRemovableImpl()
    {
        throw new UnsupportedOperationException();
    }

    protected final void hideImpl() throws OFMLException
    {
        // hide and show are void calls, so they take the history path in a planning context with
        // history enabled.
        callMethod("hide");
    }

    protected final void showImpl() throws OFMLException
    {
        callMethod("show");
    }

    protected final boolean isHiddenImpl() throws OFMLException
    {
        return callMethod(boolean.class, "isHidden").booleanValue();
    }

    protected final void setResolutionImpl(float resolution)
    {
        throw new UnsupportedOperationException();
    }

    protected final float getResolutionImpl()
    {
        throw new UnsupportedOperationException();
    }

    protected final void setChangedImpl()
    {
        throw new UnsupportedOperationException();
    }

    protected final void setUnchangedImpl()
    {
        throw new UnsupportedOperationException();
    }

    protected final void setCollisionDetectionEnabledImpl(boolean enabled)
    {
        throw new UnsupportedOperationException();
    }

    protected final boolean isCollisionDetectionEnabledImpl()
    {
        throw new UnsupportedOperationException();
    }

    protected final void setPositionImpl(Vector3 pos) throws OFMLException
    {
        if (pos == null)
            throw new NullArgumentException("position");
        // Only setPosition checks its vector for null; translate and moveTo below forward theirs
        // unchecked.
        callMethod("setPosition", pos);
    }

    protected final Vector3 getPositionImpl() throws OFMLException
    {
        return callMethod(Vector3.class, "getPosition");
    }

    protected final void translateImpl(Vector3 delta) throws OFMLException
    {
        callMethod("translate", delta);
    }

    protected final void moveToImpl(Vector3 pos) throws OFMLException
    {
        callMethod("moveTo", pos);
    }

    protected final void setTranslationAxesImpl(Flags<Axis> axes) throws OFMLException
    {
        if (axes == null)
            throw new NullArgumentException("axes");
        // Axis flags travel as their packed int value. getTranslationAxesImpl turns the int back
        // into flags with Axis.flags, so both directions share one bit layout.
        callMethod("setTrAxis", axes.value());
    }

    protected final Flags<Axis> getTranslationAxesImpl() throws OFMLException
    {
        // A null int result from the remote call would fail on intValue, so this relies on
        // getTrAxis always returning a number.
        return Axis.flags(callMethod(int.class, "getTrAxis").intValue());
    }

    protected final void rotateImpl(Axis axis, double angle) throws OFMLException
    {
        // Axis and angle are sent as two separate arguments of the remote rotate call.
        callMethod("rotate", axis, angle);
    }

    protected final double getRotationImpl(Axis axis) throws OFMLException
    {
        return callMethod(double.class, "getRotation", axis).doubleValue();
    }

    protected final void setRotationAxesImpl(Flags<Axis> axes) throws OFMLException
    {
        if (axes == null)
            throw new NullArgumentException("axes");
        callMethod("setRtAxis", axes.value());
    }

    protected final Flags<Axis> getRotationAxesImpl() throws OFMLException
    {
        return Axis.flags(callMethod(int.class, "getRtAxis").intValue());
    }

    protected final Bounds3 getLocalBoundsImpl()
    {
        throw new UnsupportedOperationException();
    }

    protected final Bounds3 getLocalGeoBoundsImpl()
    {
        throw new UnsupportedOperationException();
    }

    protected final Bounds3 getWorldBoundsImpl()
    {
        throw new UnsupportedOperationException();
    }

    protected final Bounds3 getWorldGeoBoundsImpl()
    {
        throw new UnsupportedOperationException();
    }

    protected final double getDistanceImpl(Direction direction) throws OFMLException
    {
        // The direction is passed unchecked, and the distance comes back as a boxed double.
        return callMethod(double.class, "getDistance", direction).doubleValue();
    }

    protected final Digest computeGeoHashImpl(String tag, Collection<ObjectPath> objs,
            Flags<GeoHashFlag> flags, String options) throws OFMLException
    {
        // flags is packed to its int value, so flags must be non-null because value() is called on
        // it. The object returns the hash as a hex string.
        Object[] args = new Object[] { tag, objs, flags.value(), options };
        String res = callMethod(String.class, "_computeGeoHash", args);
        Digest hash;
        try {
            // A string that Digest.fromHexString rejects is reported as an invalid OFML result,
            // with the parse error kept as cause and the raw string kept for the message.
            hash = Digest.fromHexString(res);
        }
        catch (IllegalArgumentException ex) {
            throw newInvalidOFMLResultException(ex, "computeGeoHash", args, res);
        }
        return hash;
    }

    protected final List<Digest> computeGeoHashesImpl(String tag, Collection<ObjectPath> objs,
            ObjectPath exclusive, Flags<GeoHashFlag> flags, String options) throws OFMLException
    {
        Object[] args = new Object[] { tag, objs, exclusive, flags.value(), options };
        // One hex string is expected per hash; a null array or any null element counts as an
        // invalid result.
        String[] res = callMethod(String[].class, "_computeGeoHashes", args);
        if (res == null)
            throw newInvalidOFMLResultException("computeGeoHashes", args, res);

        List<Digest> hashes = new ArrayList<>(res.length);
        for(String s: res) {
            if (s == null)
                throw newInvalidOFMLResultException("computeGeoHashes", args, res);
            Digest hash;
            // An empty string yields a null entry rather than an error, so the list keeps one slot
            // per returned string and positions stay aligned. Example: two strings, the second one
            // empty, give a digest followed by null.
            if (s.length() == 0)
                hash = null;
            else
                try {
                    hash = Digest.fromHexString(s);
                }
                catch (IllegalArgumentException ex) {
                    // Unlike computeGeoHashImpl, the parse exception is not kept as cause here,
                    // and the whole result array goes into the message.
                    throw newInvalidOFMLResultException("computeGeoHashes", args, res);
                }
            hashes.add(hash);
        }
        return hashes;
    }

    protected final double getWidthImpl() throws OFMLException
    {
        throw new UnsupportedOperationException();
    }

    protected final double getHeightImpl() throws OFMLException
    {
        throw new UnsupportedOperationException();
    }

    protected final double getDepthImpl() throws OFMLException
    {
        throw new UnsupportedOperationException();
    }

    protected final Vector3 checkAddImpl(Name type, ObjectPath obj, Object[] posRot, Object params) throws OFMLException
    {
        if (type == null)
            throw new NullArgumentException("type");
        if (obj == null)
            throw new NullArgumentException("obj");
        // type must pass IDCheck as a qualified name. obj must not be local, and an absolute path
        // must name this wrapper's own context, because it is sent to this context's object.
        if (!IDCheck.isValidCobraQualifiedName(type.toString()))
            throw new IllegalArgumentException("type: not a qualified name: " + type);
        if (obj.isLocal() || (obj.isAbsolute() && !obj.getContext().equals(m_gfCtx.getContextId())))
            throw new IllegalArgumentException("obj: local or wrong context: " + obj);
        Vector3 pos = null;
        Double rot = null;
        Integer mode = null;
        // posRot is read as position, rotation and optional mode. Element 0 must be a Vector3,
        // element 1 any Number and element 2 an Integer; null elements mean absent. A wrong
        // element type becomes IllegalArgumentException with the cast error as cause.
        if (posRot != null) {
            if (posRot.length < 2)
                throw new IllegalArgumentException("posRot: less than two elements");
            try {
                pos = (Vector3) posRot[0];
                if (posRot[1] != null)
                    rot = Double.valueOf(((Number) posRot[1]).doubleValue());
                if (posRot.length >= 3 && posRot[2] != null)
                    mode = (Integer) posRot[2];
            }
            catch (ClassCastException ex) {
                throw new IllegalArgumentException("posRot: wrong element type", ex);
            }
        }
        // Each later part needs the earlier ones: {null, 90} fails because the rotation lacks a
        // position, and {p, null, 1} fails because the mode lacks a rotation. {p, null} and {p,
        // 90, 1} pass.
        if (rot != null && pos == null)
            throw new IllegalArgumentException("posRot: rotation requires position");
        if (mode != null && (rot == null || pos == null))
            throw new IllegalArgumentException("posRot: mode requires position and rotation");
        if (params != null) {
            if (!(params instanceof String))
                throw new IllegalArgumentException("params: must be null or a string");
            // An empty params string is sent as null, so empty and null behave the same on the
            // remote side.
            if (((String) params).isEmpty())
                params = null;
        }
        // posRot is forwarded as given, because the checks above only validate it. This is a typed
        // call, so it never takes the history path.
        return callMethod(Vector3.class, "checkAdd", type, obj, posRot, params);
    }

    protected final void setPasteModeImpl(String pasteMode) throws OFMLException
    {
        throw new UnsupportedOperationException();
    }

    protected final String getPasteModeImpl() throws OFMLException
    {
        throw new UnsupportedOperationException();
    }

    protected final void setTempArticleSpecImpl(String domain, String artId, ArticleCodeType artCodeType, String artSpec)
            throws OFMLException
    {
        Object[] args;
        // For VarCode with an empty spec, only domain and article id are sent; otherwise all four
        // values are sent. With VarCode, artSpec must be non-null because isEmpty is called on it.
        if (artCodeType == ArticleCodeType.VarCode && artSpec.isEmpty())
            args = new Object[] { domain, artId };
        else
            args = new Object[] { domain, artId, artCodeType, artSpec };
        // The argument array is wrapped once more, so the remote method receives a single argument
        // holding the two- or four-element sequence.
        callMethod("setTempArticleSpec", new Object[] { args });
    }

    protected final Pair<String, String> getTempArticleSpecImpl() throws OFMLException
    {
        throw new UnsupportedOperationException();
    }

    protected final void setMethodImpl(String method) throws OFMLException
    {
        throw new UnsupportedOperationException();
    }

    protected final String getMethodImpl() throws OFMLException
    {
        return Strings.gEnsureNonNull(callMethod(String.class, "getMethod"));
    }

    protected final void clearMethodImpl() throws OFMLException
    {
        callMethod("clearMethod");
    }

    protected final ObjectPath addPartImpl(String childId, Object params) throws OFMLException
    {
        throw new UnsupportedOperationException();
    }

    protected final boolean checkElementPositionImpl(ObjectPath element, Vector3 pos) throws OFMLException
    {
        throw new UnsupportedOperationException();
    }

    protected final PackageId getProgramImpl() throws OFMLException
    {
        // Typed call returning the object's program package id as converted by the context.
        return callMethod(PackageId.class, "getProgram");
    }

    protected final void setOrderIDImpl(String orderId) throws OFMLException
    {
        throw new UnsupportedOperationException();
    }

    protected final String getOrderIDImpl() throws OFMLException
    {
        Symbol orderId = callMethod(Symbol.class, "getOrderID");
        // A missing order ID yields the empty string, never null, and a present Symbol is returned
        // as its text.
        return orderId != null? orderId.toString(): "";
    }

    protected final String getArticleSpecImpl() throws OFMLException
    {
        return Strings.gEnsureNonNull(callMethod(String.class, "getArticleSpec"));
    }

    protected final String getXArticleSpecImpl(ArticleCodeType artCodeType) throws OFMLException
    {
        return callMethod(String.class, "getXArticleSpec", artCodeType);
    }

    protected final void setArticleSpecImpl(String spec) throws OFMLException
    {
        throw new UnsupportedOperationException();
    }

    protected final void setXArticleSpecImpl(ArticleCodeType artCodeType, String artSpec) throws OFMLException
    {
        // A void call, so with planning history enabled this update goes through callObjectCH.
        callMethod("setXArticleSpec", artCodeType, artSpec);
    }

    protected final boolean setupConfigurationImpl(String configId, String bodTaskKey, ArticleCodeType artCodeType,
            boolean minimize) throws OFMLException
    {
        // Although this sets up a configuration, it is a typed call and so bypasses the history
        // path.
        return callMethod(boolean.class, "setupConfiguration", configId, bodTaskKey, artCodeType, minimize)
                .booleanValue();
    }

    protected final boolean startPreConfigurationImpl(String bodTaskKey) throws OFMLException
    {
        return callMethod(boolean.class, "startPreConfiguration", bodTaskKey)
                .booleanValue();
    }

    protected final void finishPreConfigurationImpl() throws OFMLException
    {
        callMethod("finishPreConfiguration");
    }

    protected final Object getArticleParamsImpl() throws OFMLException
    {
        throw new UnsupportedOperationException();
    }

    protected final LocalDate getPriceDateImpl() throws OFMLException
    {
        // The date comes back already converted to a LocalDate by the context.
        return callMethod(LocalDate.class, "getPriceDate");
    }

    protected final void setPriceDateImpl(LocalDate date) throws OFMLException
    {
        if (date == null)
            throw new NullArgumentException("date");
        // Only years 1 through 9999 are accepted; year 0 or 10000, for example, is refused before
        // any remote call.
        int year = date.getYear();
        if (year < 1 || year > 9999)
            throw new NullArgumentException("date: year out of range");
        callMethod("setPriceDate", date);
    }

    protected final ArticlePrice getArticlePriceImpl(String country) throws OFMLException
    {
        checkLanguageArgument(country);
        return callMethod(ArticlePrice.class, "getArticlePrice", country);
    }

    protected final List<String> getArticleTextImpl(String country, ArticleTextType artTextType)
            throws OFMLException
    {
        checkLanguageArgument(country);
        if (artTextType == null)
            throw new NullArgumentException("type");
        Object[] args = new Object[] { country, artTextType };
        return wrapSequenceResult(callMethod(String[].class, "getArticleText", args),
                "getArticleText", args);
    }

    protected final List<ArticleFeatureLine> getArticleFeaturesImpl(String lang) throws OFMLException
    {
        checkLanguageArgument(lang);
        Object[] args = new Object[] { lang };
        // Unlike the wrapSequenceResult path, a null array here returns an empty list directly,
        // while null lines inside the array are still rejected.
        ArticleFeatureLine[] res = callMethod(ArticleFeatureLine[].class, "getArticleFeatures", args);
        if (res == null)
            return Immutable.emptyList();
        for(ArticleFeatureLine fl: res)
            if (fl == null)
                throw newInvalidOFMLResultException("getArticleFeatures", args, res);
        return Immutable.wrap(res);
    }

    protected final List<ArticleFeature> getAllArticleFeaturesImpl(String lang) throws OFMLException
    {
        checkLanguageArgument(lang);
        Object[] args = new Object[] { lang };
        return wrapSequenceResult(callMethod(ArticleFeature[].class, "getAllArticleFeatures", args),
                "getAllArticleFeatures", args);
    }

    protected final List<ArticleFeatureDescr> getArticleFeaturesDescrImpl(String lang) throws OFMLException
    {
        checkLanguageArgument(lang);
        // The ID_Text symbol is sent as the first argument, ahead of the language.
        Object[] args = new Object[] { ID_Text, lang };
        return wrapSequenceResult(callMethod(ArticleFeatureDescr[].class, "getArticleFeaturesDescr", args),
                "getArticleFeaturesDescr", args);
    }

    protected final int checkConsistencyImpl() throws OFMLException
    {
        throw new UnsupportedOperationException();
    }

    protected final void setUpdateStateImpl(UpdateState state) throws OFMLException
    {
        throw new UnsupportedOperationException();
    }

    protected final UpdateState getUpdateStateImpl() throws OFMLException
    {
        // The update state is read through the generic getObjState call, selected by the
        // OI_UpdateState symbol.
        return callMethod(UpdateState.class, "getObjState", OI_UpdateState);
    }

    protected final String getAddStateCodeImpl(String key) throws OFMLException
    {
        if (key == null)
            throw new NullArgumentException("domain");
        if (key.isEmpty())
            throw new IllegalArgumentException("domain: must not be empty");
        // The key travels as a Symbol and must be non-empty. A null string back is treated as an
        // invalid result, while an empty string is passed through unchanged.
        Object[] args = new Object[] { new Symbol(key) };
        String code = callMethod(String.class, "getAddStateCode", args);
        if (code == null)
            throw newInvalidOFMLResultException("getAddStateCode", args, code);
        return code;
    }

    protected final void setAddStateCodeImpl(String domain, String code) throws OFMLException
    {
        if (domain == null)
            throw new NullArgumentException("domain");
        if (code == null)
            throw new NullArgumentException("code");
        if (domain.isEmpty())
            throw new IllegalArgumentException("domain: must not be empty");
        callMethod("setAddStateCode", new Symbol(domain), code);
    }

    protected final List<AddStateCode> getAddStateCodesImpl() throws OFMLException
    {
        // A null key asks the same remote method for every additional state code as an array,
        // whereas a single key returns one string.
        Object[] args = new Object[] { null };
        return wrapSequenceResult(callMethod(AddStateCode[].class, "getAddStateCode", args),
                "getAddStateCodes", args);
    }

    protected final void setAddStateCodesImpl(List<AddStateCode> addStateCodes) throws OFMLException
    {
        if (addStateCodes == null)
            throw new NullArgumentException("addStateCodes");
        // Null entries are refused before anything is sent; a null domain then sets the whole list
        // in one call.
        for(AddStateCode e: addStateCodes)
            if (e == null)
                throw new IllegalArgumentException("addStateCodes: additional state code must not be null");
        callMethod("setAddStateCode", null, addStateCodes);
    }

    protected final CatalogInfo getCatalogInfoImpl() throws OFMLException
    {
        return callMethod(CatalogInfo.class, "getCatalogInfo");
    }

    protected final void setCatalogInfoImpl(CatalogInfo catInfo) throws OFMLException
    {
        callMethod("setCatalogInfo", catInfo);
    }

    protected final ObjectPath getArticleObjImpl() throws OFMLException
    {
        // Returns the article object path as sent back by the object, unresolved to an MObject.
        return callMethod(ObjectPath.class, "getArticleObj");
    }

    protected final boolean isSalesOnlyArticleImpl() throws OFMLException
    {
        // These article checks call the remote isCat directly, skipping the cached hasMember test
        // that isCat() uses, so they rely on the object having an isCat member.
        return callMethod(boolean.class, "isCat", SALESONLY_ARTICLE).booleanValue();
    }

    protected final boolean isPseudoArticleImpl() throws OFMLException
    {
        return callMethod(boolean.class, "isCat", PSEUDO_ARTICLE).booleanValue();
    }

    protected final boolean isNonOfferArticleImpl() throws OFMLException
    {
        return callMethod(boolean.class, "isCat", NON_OFFER_ARTICLE).booleanValue();
    }

    protected final boolean isNonOrderArticleImpl() throws OFMLException
    {
        return callMethod(boolean.class, "isCat", NON_ORDER_ARTICLE).booleanValue();
    }

    protected final Object getArticleAttributeImpl(String tag) throws OFMLException
    {
        // The tag is sent as a Symbol, and the result is left as an untyped Object.
        return callMethod(Object.class, "getArticleAttribute", new Symbol(tag));
    }

    protected final List<ArticleClassification> getArticleClassificationsImpl() throws OFMLException
    {
        // A single null argument is sent when no language list is given; null entries in the
        // result are rejected.
        Object[] args = new Object[] { null };
        return wrapSequenceResult(callMethod(ArticleClassification[].class, "getArticleClassifications", args),
                "getArticleClassifications", args);
    }

    protected final List<ArticleClassification> getArticleClassificationsImpl(LanguageList lang) throws OFMLException
    {
        if (lang == null)
            throw new NullArgumentException("languages");
        // A list that includes the default language is refused, so only explicit languages reach
        // the object.
        if (lang.isWithDefault())
            throw new IllegalArgumentException("languages: use of default language not allowed");
        Object[] args = new Object[] { lang };
        return wrapSequenceResult(callMethod(ArticleClassification[].class, "getArticleClassifications", args),
                "getArticleClassifications", args);
    }

    protected final GLDFInfo getGLDFInfoImpl() throws OFMLException
    {
        return callMethod(GLDFInfo.class, "getGLDFInfo");
    }

    protected final String getPropVarCodeImpl(int propPos) throws OFMLException
    {
        IPackageManager pkg = m_gfCtx.getGFManager().getPackageManager();
        try {
            // getPropVarCode is only called when the ofml::oi package resolves to a version that
            // does not compare below 1.35. For a version that compares lower, e.g. 1.34, or when
            // the package is not found, null is returned with no remote call.
            if (pkg.resolvePartialPackageId(OFML_OI, null).getVersion().compare(1, 35) < 0)
                return null;
        }
        catch (PackageNotFoundException exc) {
            return null;
        }
        return callMethod(String.class, "getPropVarCode", Integer.valueOf(propPos));
    }

    protected final Object _getPropertyCacheImpl() throws OFMLException
    {
        return getPropertyCache();
    }

    protected final void _setPropertyCacheImpl(Object value)
    {
        // Accepts null or a PropertyCache. Null clears the cache, so the next property access
        // creates a new one of the kind getPropertyCache selects.
        if (value != null && !(value instanceof PropertyCache))
            throw new IllegalArgumentException("propCache: wrong type: " + value.getClass().getName());
        m_propCache = (PropertyCache) value;
    }

    protected final String getPropTitleImpl() throws OFMLException
    {
        // The property methods below validate the key as non-null and non-empty, wrap it in a
        // Symbol and hand this wrapper to the selected cache, which does the remote work.
        return getPropertyCache().getPropTitle(this);
    }

    protected final boolean hasPropertiesImpl() throws OFMLException
    {
        return getPropertyCache().hasProperties(this);
    }

    protected final boolean hasPropertyImpl(String propIdent) throws OFMLException
    {
        checkPropKeyArgument(propIdent);
        return getPropertyCache().hasProperty(this, new Symbol(propIdent));
    }

    protected final List<String> getPropKeysImpl() throws OFMLException
    {
        return getPropertyCache().getPropKeys(this);
    }

    protected final PropDef getPropDefImpl(String propKey) throws OFMLException
    {
        checkPropKeyArgument(propKey);
        return getPropertyCache().getPropDef(this, new Symbol(propKey));
    }

    protected final String getPropNameImpl(String propIdent) throws OFMLException
    {
        checkPropKeyArgument(propIdent);
        return getPropertyCache().getPropName(this, new Symbol(propIdent));
    }

    protected final int getPropPosImpl(String propIdent) throws OFMLException
    {
        checkPropKeyArgument(propIdent);
        return getPropertyCache().getPropPos(this, new Symbol(propIdent));
    }

    protected final Flags<PropState> getPropStateImpl(String propKey) throws OFMLException
    {
        checkPropKeyArgument(propKey);
        return getPropertyCache().getPropState(this, new Symbol(propKey));
    }

    protected final void setPropStateImpl(String propKey, Flags<PropState> states) throws OFMLException
    {
        checkPropKeyArgument(propKey);
        getPropertyCache().setPropState(this, new Symbol(propKey), states);
    }

    protected final String getPropHintTextImpl(String propKey) throws OFMLException
    {
        checkPropKeyArgument(propKey);
        return getPropertyCache().getPropHintText(this, new Symbol(propKey));
    }

    protected final List<PropValueRange> getPropRangesImpl(String propKey) throws OFMLException
    {
        checkPropKeyArgument(propKey);
        return getPropertyCache().getPropRanges(this, new Symbol(propKey));
    }

    protected final List<ChoiceValueSpec> getPropChoiceListImpl(String propKey, PropDef propDef) throws OFMLException
    {
        checkPropKeyArgument(propKey);
        return getPropertyCache().getPropChoiceList(this, new Symbol(propKey), propDef);
    }

    protected final GDRValue getPropValueImpl(String propKey) throws OFMLException
    {
        checkPropKeyArgument(propKey);
        return getPropertyCache().getPropValue(this, new Symbol(propKey));
    }

    protected final boolean setPropValueImpl(String propKey, GDRValue value) throws ArgumentException, OFMLException
    {
        checkPropKeyArgument(propKey);
        // A PropertyChangeEvent for this project and path is sent after each call, whether or not
        // the cache reports a change.
        boolean changed = getPropertyCache().setPropValue(this, new Symbol(propKey), value);
        ObjectKey projKey = m_gfCtx.getProject().getProjectKey();
        Events.send(getSession(), new PropertyChangeEvent(projKey, getPath()));
        return changed;
    }

    protected final String getPropClassImpl(String propKey) throws OFMLException
    {
        checkPropKeyArgument(propKey);
        return getPropertyCache().getPropClass(this, new Symbol(propKey));
    }

    protected final List<String> getPropClassesImpl() throws OFMLException
    {
        return getPropertyCache().getPropClasses(this);
    }

    protected final List<PropGroupDescr> getPropGroupDescriptionsImpl(String language) throws OFMLException
    {
        checkLanguageArgument(language);
        return getPropertyCache().getPropGroupDescriptions(this, language);
    }

    protected final boolean updatePropertiesImpl(LanguageList languages) throws OFMLException
    {
        // languages is passed to the cache without any check here.
        return getPropertyCache().updateProperties(this, languages);
    }

    protected final Object getPropInfoImpl(String propKey, GDRValue value, String identifier) throws OFMLException
    {
        checkPropKeyArgument(propKey);
        // The info type must be non-null and non-empty, and it is sent as a Symbol.
        if (identifier == null)
            throw new NullArgumentException("infoType");
        if (identifier.isEmpty())
            throw new IllegalArgumentException("infoType: empty string");
        return getPropertyCache().getPropInfo(this, new Symbol(propKey), value, new Symbol(identifier));
    }

    protected final String getChLPropValueTextImpl(String propKey, GDRValue val, String lang)
            throws OFMLException
    {
        checkPropKeyArgument(propKey);
        checkLanguageArgument(lang);
        return getPropertyCache().getChLPropValueText(this, new Symbol(propKey), val, lang);
    }

    protected final PropSpec getPropSpecImpl(String propKey) throws OFMLException
    {
        checkPropKeyArgument(propKey);
        return getPropertyCache().getPropSpec(this, new Symbol(propKey));
    }

    protected final PropType getPropTypeImpl(String propId) throws OFMLException
    {
        checkPropKeyArgument(propId);
        return getPropertyCache().getPropType(this, new Symbol(propId));
    }

    protected final List<NamedPropSpec> getPropSpecsImpl()
            throws OFMLException
    {
        return getPropertyCache().getPropSpecs(this);
    }

    protected final List<ChoiceValueSpec> getPropChoiceList2Impl(String propId, PropDef valSpec)
            throws OFMLException
    {
        checkPropKeyArgument(propId);
        return getPropertyCache().getPropChoiceList2(this, new Symbol(propId), valSpec);
    }

    protected final List<NamedPropSpec> getAllPropSpecsImpl(int propType) throws OFMLException
    {
        // propType is boxed as an Integer. getAllPropValueInfosImpl calls this with 0 when it must
        // find a definition itself.
        Object[] args = new Object[] { propType };
        return wrapSequenceResult(callMethod(NamedPropSpec[].class, "getAllPropSpecs", args),
                "getAllPropSpecs", args);
    }

    protected final List<ChoiceValueSpec> getAllPropValueInfosImpl(String propKey, String name, PropDef propertyDefinition)
            throws OFMLException
    {
        checkPropKeyArgument(propKey);
        checkPropClassArgument(name);
        if (propertyDefinition == null)
        {
            // Without a given definition, the first spec whose key equals propKey supplies it. If
            // none matches, an empty list is returned without the remote call.
            List<NamedPropSpec> altPropSpecs = getAllPropSpecsImpl(0);
            for (NamedPropSpec ps : altPropSpecs)
            {
                if (ps.getPropKey().equals(propKey))
                {
                    propertyDefinition = ps.getPropSpec().getPropDef();
                    break;
                }
            }
            if (propertyDefinition == null)
                return Immutable.emptyList();
        }

        // The definition is installed in CobraFormat for the duration of the remote call. The
        // previous one is restored in finally, so an exception or a nested call does not leave
        // this definition in place.
        PropDef oldPropertyDefinition = CobraFormat.setCurrentPropertyDefinition(propertyDefinition);
        try {
            Object[] args = new Object[] { new Symbol(propKey), name };
            return wrapSequenceResult(callMethod(ChoiceValueSpec[].class, "getAllPropValueInfos", args),
                    "getAllPropValueInfos", args);
        }
        finally {
            CobraFormat.resetCurrentPropertyDefinition(oldPropertyDefinition);
        }
    }

    protected final List<PropGroupSpec> getDefaultPropGroupSpecsImpl() throws OFMLException
    {
        Object[] args = new Object[] {};
        return wrapSequenceResult(callMethod(PropGroupSpec[].class, "getDefaultPropGroupSpecs", args),
                "getDefaultPropGroupSpecs", args);
    }


	// additional implementation
    // -----------------------------------------------------------------------

    final ISession getSession() {
        return m_gfCtx.getSession();
    }

	final IGFContext getGFContext() {
		return m_gfCtx;
	}

	static void checkLanguageArgument(String language)
	{
        // Both checks run before any remote call: null raises NullArgumentException, and a value
        // IDCheck does not accept as an ISO language code raises IllegalArgumentException naming
        // the value.
        if (language == null)
            throw new NullArgumentException("lang");
        if (!IDCheck.isValidISOLanguageCode(language))
            throw new IllegalArgumentException("lang: invalid ISO language code: " + language);
	}

    static void checkCountryArgument(String country)
    {
        if (country == null)
            throw new NullArgumentException("country");
        // Same pattern as checkLanguageArgument, but validated as an ISO country code.
        if (!IDCheck.isValidISOCountryCode(country))
            throw new IllegalArgumentException("country: invalid ISO country code: " + country);
    }

    final <T> T callMethod(Class<T> resultType, String method, Object... args)
			throws OFMLRuntimeException, OFMLRuntimeError, InvalidResultException
	{
        // Typed calls always go straight to callObject, which converts the result to resultType;
        // this overload never takes the history path.
        return m_gfCtx.callObject(resultType, m_obj, method, args);
	}

    final void callMethod(String method, Object... args)
            throws OFMLRuntimeException, OFMLRuntimeError, InvalidResultException
    {
        GFOFMLContext ofmlCtx = m_gfCtx.getOFMLContext();
        // In a planning context with history enabled, void calls go through callObjectCH with an
        // empty string and an empty extra argument array. Otherwise callObject runs with a null
        // result type. The cast is only reached once isPlanningContext is true.
        if (ofmlCtx.isPlanningContext() && ((GFPlanningContext) ofmlCtx).isHistoryEnabled())
            m_gfCtx.callObjectCH(m_obj, method, args, "", s_emptyArgs);
        else
            m_gfCtx.callObject(null, m_obj, method, args);
    }

	final String formatMethodAndArgs(String method, Object... args)
	{
	    // Formatting is left to the context; the result is used in the messages of invalid-result
	    // exceptions.
	    return m_gfCtx.formatMethodAndArgs(method, args);
	}

	final <T extends MObject> T toObject(Class<T> elemKind, ObjectPath path)
            throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException
	{
		// A null path maps to null without asking the context; any other path is resolved to the
		// requested interface.
		return path != null? m_gfCtx.getOFMLContext().getInterface(elemKind, path): null;
	}

	<T> ImmutableList<T> wrapSequenceResult(T[] res)
	{
	    // Null and empty arrays both become the empty list. Null elements are kept, unlike in the
	    // overload below.
	    if (res == null || res.length == 0)
	        return Immutable.emptyList();
	    return Immutable.wrap(res);
	}

	<T> ImmutableList<T> wrapSequenceResult(T[] res, String method, Object[] args)
            throws InvalidOFMLResultException
    {
	    int n;
        // n is assigned inside the condition only when res is non-null. Any null element rejects
        // the whole result, with the method name and arguments in the message. Example: {a, null}
        // fails, and {} yields an empty list.
        if (res == null || (n = res.length) == 0)
            return Immutable.emptyList();
        for(int i = 0; i < n; ++i)
            if (res[i] == null)
                throw newInvalidOFMLResultException(method, args, res);
        return Immutable.wrap(res);
    }

	// Constants
	// -----------------------------------------------------------------------

	static final Name xxBase = new Name("::egr::found::xxBase");
    static final Name OI_Planning = new Name("::ofml::oi::OiPlanning");
    static final Name XOI_BasePlanning = new Name("::ofml::xoi::xOiBasePlanning");
    static final Name XOI_Planning = new Name("::ofml::xoi::xOiPlanning");
    static final Name OI_PDManager = new Name("::ofml::oi::OiPDManager");
    static final Name XOI_PDManager = new Name("::ofml::xoi::xOiPDManager");
    static final Name XOI_PDManager01 = new Name("::ofml::xoi::xOiPDManager01");
    static final Name XOI_PDManager02 = new Name("::ofml::xoi::xOiPDManager02");
    static final Name XOI_OrderItem = new Name("::ofml::xoi::xOiOrderItem");
    static final Name OI_PlElement = new Name("::ofml::oi::OiPlElement");
    static final Name XOI_PlElement = new Name("::ofml::xoi::xOiPlElement");
    static final Name XOI_OAPManager = new Name("::ofml::xoi::xOiOAPManager");


	// Instance fields
	// -----------------------------------------------------------------------

	protected final GFContext m_gfCtx;
	/**
	 * Path of the wrapped object. It is fixed at construction and is the basis of equals, hashCode
	 * and every remote call.
	 */
	protected final ObjectPath m_obj;


	// additional fields
	// -----------------------------------------------------------------------

	private Boolean m_hasIsCat;
	/**
	 * Like m_hasIsCat, null means the object has not been asked yet. Once set, neither field is
	 * refreshed for this wrapper.
	 */
	private Boolean m_prop2Itf;
	/**
	 * Created lazily by getPropertyCache or set through _setPropertyCacheImpl; either kind of
	 * cache may be stored here.
	 */
	private PropertyCache m_propCache;
	private static final Symbol s_isCatSymbol = new Symbol("isCat");
	private static final Symbol IF_Property2 = new Symbol("IF_Property2");
	private static final Symbol ID_Text = new Symbol("ID_Text");
    private static final Symbol OI_UpdateState = new Symbol("OI_UpdateState");
    private static final Symbol SALESONLY_ARTICLE = new Symbol("SALESONLY_ARTICLE");
    private static final Symbol PSEUDO_ARTICLE = new Symbol("PseudoArticle");
    private static final Symbol NON_OFFER_ARTICLE = new Symbol("NonOfferArticle");
    private static final Symbol NON_ORDER_ARTICLE = new Symbol("NonOrderArticle");
    /**
     * Package looked up in getPropVarCodeImpl to decide whether getPropVarCode may be called.
     */
    private static final PackageId OFML_OI = PackageId.of("ofml", "oi");
    /**
     * Shared empty array, passed as the extra argument list of callObjectCH.
     */
    private static final Object[] s_emptyArgs = new Object[] {};


	// logging
	// -----------------------------------------------------------------------

    protected final ILogger log() {
        // Logger bound to this wrapper's session; ofmlLog below uses the OFML facility instead.
        return Logger.get(getSession(), LOG_FACILITY.get());
    }

    protected final ILogger ofmlLog() {
        return Logger.get(getSession(), LogFacility.OFML);
    }

    protected final InvalidOFMLResultException newInvalidOFMLResultException(String method, Object[] args, Object obj) {
        // The exception names this object path, the call as formatted by the context and the
        // offending result.
        return new InvalidOFMLResultException(m_obj, formatMethodAndArgs(method, args), obj);
    }

    protected final InvalidOFMLResultException newInvalidOFMLResultException(Throwable cause, String method, Object[] args,
            Object obj)
    {
        return new InvalidOFMLResultException(cause, m_obj, formatMethodAndArgs(method, args), obj);
    }

    private void checkPropKeyArgument(String propKey)
    {
        // Rejects null and empty keys before they are turned into Symbols.
        if (propKey == null)
            throw new NullArgumentException("propKey");
        if (propKey.isEmpty())
            throw new IllegalArgumentException("propKey: empty string");
    }

    private void checkPropClassArgument(String propClass)
    {
        if (propClass == null)
            throw new NullArgumentException("propClass");
        if (propClass.isEmpty())
            throw new IllegalArgumentException("propClass: empty string");
    }

    private PropertyCache getPropertyCache() throws OFMLException
    {
        // The kind of cache follows supportsProperty2Interface, which asks the object at most once
        // per wrapper.
        return supportsProperty2Interface()? getProperty2Cache(): getProperty1Cache();
    }

    private Property1Cache getProperty1Cache() throws OFMLException
    {
        // If the cast yields null, a new Property1Cache is created and stored, replacing whatever
        // m_propCache held before.
        Property1Cache propCache = Util.gDynamicCast(Property1Cache.class, m_propCache);
        if (propCache == null) {
            propCache = new Property1Cache();
            m_propCache = propCache;
        }
        return propCache;
    }

    private Property2Cache getProperty2Cache()
    {
        // Mirrors getProperty1Cache for the Property2 kind, so switching kinds discards the other
        // cache.
        Property2Cache propCache = Util.gDynamicCast(Property2Cache.class, m_propCache);
        if (propCache == null) {
            propCache = new Property2Cache();
            m_propCache = propCache;
        }
        return propCache;
    }

    private boolean supportsProperty2Interface() throws OFMLException
    {
        Boolean b = m_prop2Itf;
        if (b == null) {
            // Decided through isCat, so the first call may cost two remote calls: hasMember, then
            // isCat for IF_Property2. An object without isCat gets false and therefore the
            // Property1 cache.
            b = Boolean.valueOf(isCat(IF_Property2));
            m_prop2Itf = b;
        }
        return b.booleanValue();
    }
}
