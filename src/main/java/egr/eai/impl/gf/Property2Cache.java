/*
 * Caches a GFObject's property metadata (definitions, specs, keys and choice lists) that it
 * fetches through the object's remote methods. The maps hold Optional values: a missing key means
 * never asked, and Optional.empty means asked with no result, so lookups for unknown properties
 * are not repeated. getPropSpecs fills the spec list and both maps in one call; getPropKeys uses
 * that list when present. The name, position, state, hint, range and value getters use a cached
 * spec when there is one, and otherwise call the remote method without caching the answer. Writes
 * invalidate the caches: setPropState clears everything, and setPropValue clears everything or
 * only the specs, depending on its result.
 */
package egr.eai.impl.gf;

import egr.eai.exceptions.ArgumentException;
import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLFormat;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.ChoiceValueSpec;
import egr.eai.ofml.oi.NamedPropSpec;
import egr.eai.ofml.oi.PropDef;
import egr.eai.ofml.oi.PropGroupDescr;
import egr.eai.ofml.oi.PropSpec;
import egr.eai.ofml.oi.PropState;
import egr.eai.ofml.oi.PropValueRange;
import egr.eai.util.ORI;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageMap;
import egr.generic.Strings;
import egr.generic.gdr.GDRValue;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

final class Property2Cache extends PropertyCache
{
    private final HashMap<Symbol, Optional<PropDef>> m_propDefMap;
    private final HashMap<Symbol, Optional<PropSpec>> m_propSpecMap;
    /**
     * Null until first requested and again after clear.
     */
    private ImmutableList<String> m_propKeys;
    private ImmutableList<NamedPropSpec> m_propSpecs;
    private final HashMap<Symbol, ImmutableList<ChoiceValueSpec>> m_choiceLists;


    Property2Cache()
    {
	m_propDefMap = new HashMap<>();
	m_propSpecMap = new HashMap<>();
	m_choiceLists = new HashMap<>();
    }


    @Override
    List<String> getPropKeys(GFObject gfo) throws OFMLException
    {
	ImmutableList<String> result = m_propKeys;
	if(result == null) {
	    ImmutableList<NamedPropSpec> psl = m_propSpecs;
	    if(psl != null) {
		// When specs are already cached, the keys come from them and no remote call is made.
		result = Immutable.map(psl, spec -> spec.getPropKey());
	    } else {
		result = getPropKeys(gfo, "getPropKeys");
	    }
	    m_propKeys = result;
	}

	return result;
    }


    @Override
    PropDef getPropDef(GFObject gfo, Symbol prop) throws OFMLException
    {
	Optional<PropDef> opd = m_propDefMap.get(prop);

	// A null here means the property was never looked up; the Optional is stored even when empty.
	if(opd == null) {
	    PropDef pd = gfo.callMethod(PropDef.class, "getPropDef2", prop);
	    opd = Optional.ofNullable(pd);
	    m_propDefMap.put(prop, opd);
	}

	return opd.orElse(null);
    }


    @Override
    String getPropName(GFObject gfo, Symbol prop) throws OFMLException
    {
	Optional<PropSpec> ops = m_propSpecMap.get(prop);

	if(ops != null) {
	    // A cached empty spec gives "" without a remote call.
	    return unwrap(ops, PropSpec::getPropName);
	} else {
	    return resolvePropName(gfo, Strings.gEnsureNonNull(gfo.callMethod(String.class, "getPropName", prop)));
	}
    }


    @Override
    int getPropPos(GFObject gfo, Symbol prop) throws OFMLException
    {
	Optional<PropSpec> ops = m_propSpecMap.get(prop);

	if(ops != null) {
	    // Gives -2 both for a property cached without a spec and for a null remote answer.
	    return ops.map(PropSpec::getPropPos).orElse(-2);
	} else {
	    Integer pp = gfo.callMethod(Integer.class, "getPropPos", prop);
	    return pp != null ? pp : -2;
	}
    }

    @Override
    Flags<PropState> getPropState(GFObject gfo, Symbol prop) throws OFMLException
    {
	Optional<PropSpec> ops = m_propSpecMap.get(prop);

	if(ops != null) {
	    return ops.map(PropSpec::getPropState).orElse(Flags.<PropState>empty());
	} else {
	    // The remote answer is an int bit set that is decoded into PropState flags.
	    int propState = gfo.callMethod(int.class, "getPropState2", prop);
	    return Flags.decode(PropState.class, propState);
	}
    }


    @Override
    void setPropState(GFObject gfo, Symbol prop, Flags<PropState> propState) throws OFMLException
    {
	// All caches are dropped before the state change, so later reads fetch fresh data.
	clear();

	gfo.callMethod("setPropState2", prop, propState.value());
    }

    @Override
    String getPropHintText(GFObject gfo, Symbol prop ) throws OFMLException
    {
	Optional<PropSpec> ops = m_propSpecMap.get(prop);

	if(ops != null) {
	    return unwrap(ops, PropSpec::getPropHintText);
	} else {
	    return gfo.callMethod(String.class, "getPropHintText", prop);
	}
    }


    @Override
    List<PropValueRange> getPropRanges(GFObject gfo, Symbol prop) throws OFMLException
    {
	Optional<PropSpec> ops = m_propSpecMap.get(prop);

	if(ops != null) {
	    return ops.map(PropSpec::getPropRanges).orElse(Immutable.<PropValueRange>emptyList());
	} else {
	    String methodName = "getPropRanges";
	    Object[] args = new Object[] { prop };
	    PropValueRange[] pvrArray = gfo.callMethod(PropValueRange[].class, methodName, args);
	    return gfo.wrapSequenceResult(pvrArray, methodName, args);
	}
    }


    @Override
    List<ChoiceValueSpec> getPropChoiceList(GFObject gfo, Symbol prop,  PropDef pd) throws OFMLException
    {
	ImmutableList<ChoiceValueSpec> result;

	result = m_choiceLists.get(prop);
	// Empty lists are cached too, so a property without a definition is not looked up again.
	if(result != null) return result;

	if(pd == null) {
	    pd = getPropDef(gfo, prop);
	}
	if(pd == null) {
	    result = Immutable.emptyList();
	} else {
	    // The property definition is made current only while the remote call runs; the value
	    // returned here is handed back in finally, which restores the prior setting even when the
	    // call throws.
	    PropDef currentPD = CobraFormat.setCurrentPropertyDefinition(pd);
	    try {
		String methodName = "getPropChoiceList";
		Object[] args = new Object[] { prop };
		ChoiceValueSpec[] cvArray = gfo.callMethod(ChoiceValueSpec[].class, methodName, args);
		result = gfo.wrapSequenceResult(cvArray, methodName, args);
	    } finally {
		CobraFormat.resetCurrentPropertyDefinition(currentPD);
	    }
	}

	m_choiceLists.put(prop, result);

	return result;
    }


    @Override
    GDRValue getPropValue(GFObject gfo, Symbol prop) throws OFMLException
    {
	Optional<PropSpec> ops = m_propSpecMap.get(prop);

	if(ops != null) {
	    return ops.map(PropSpec::getPropValue).orElse(null);
	} else {
	    PropDef pd = getPropDef(gfo, prop);
	    if(pd == null) return null;

	    String methodName = "getPropValue2";
	    Object[] args = new Object[] { prop };
	    // The value is requested as the definition's value type and then converted to a GDRValue;
	    // a conversion failure is reported as an invalid result that carries the method name and
	    // arguments.
	    Object ov = gfo.callMethod(pd.getValueType(), methodName, args);

	    try {
		return OFMLFormat.fromOFMLValue(pd, ov);
	    } catch(IllegalArgumentException ex) {
		throw newInvalidOFMLResultException(gfo, ex, methodName, args, ov);
	    }

	}
    }


    @Override
    boolean setPropValue(GFObject gfo, Symbol prop, GDRValue value) throws ArgumentException, OFMLException
    {
	PropDef pd = getPropDef(gfo, prop);
	if(pd == null) return false;

	Object ov;
	try {
	    // A value that cannot be converted for this definition is reported against the "value"
	    // argument, and nothing is sent.
	    ov = OFMLFormat.toOFMLValue(pd, value);
	} catch(IllegalArgumentException ex) {
	    throw new ArgumentException("value", ex.getMessage());
	}

	boolean result = gfo.callMethod(boolean.class, "setPropValue", prop, ov);
	
	// After a successful set all caches are dropped; after a refused set only the specs are
	// dropped, and definitions, keys and choice lists stay.
	if(result) {
	    clear();
	} else {
	    clearPropSpecs();
	}

	return result;
    }

    
    @Override
    List<PropGroupDescr> getPropGroupDescriptions(GFObject gfo, String groupName) throws OFMLException
    {
	// Group descriptions are fetched on every call and never cached.
	String methodName = "getPropGroupDescriptions";
	Object[] args = new Object[] { groupName };
	PropGroupDescr[] pgdArray = 
	    gfo.callMethod(PropGroupDescr[].class, methodName, args);
	return gfo.wrapSequenceResult(pgdArray, methodName, args);
    }


    @Override
    Object getPropInfo(GFObject gfo, Symbol propKey, GDRValue value, Symbol infoClass) throws OFMLException
    {
	PropDef pd = getPropDef(gfo, propKey);
	if(pd == null) return null;

	return getPropInfo(gfo, pd, propKey, value, infoClass);
    }


    @Override
    String getChLPropValueText(GFObject gfo, Symbol prop, GDRValue propValue, String language) throws OFMLException
    {
	PropDef pd = getPropDef(gfo, prop);
	// A property without a definition gives an empty text and no remote call.
	if(pd == null) return "";

	return getChLPropValueText(gfo, pd, prop, propValue, language);	
    }


    @Override
    PropSpec getPropSpec(GFObject gfo, Symbol prop) throws OFMLException
    {
	Optional<PropSpec> ops = m_propSpecMap.get(prop);

	if(ops != null) return ops.orElse(null);

	// Both maps get the result, so an absent spec also caches an empty definition and later
	// getPropDef calls skip the remote lookup.
	ops = resolvePropName(gfo, Optional.ofNullable(gfo.callMethod(PropSpec.class, "getPropSpec", prop)));

	m_propDefMap.put(prop, ops.map(PropSpec::getPropDef));
	m_propSpecMap.put(prop, ops);

	return ops.orElse(null);
    }


    @Override
    List<NamedPropSpec> getPropSpecs(GFObject gfo) throws OFMLException
    {
	ImmutableList<NamedPropSpec> psl = m_propSpecs;

	if(psl == null) {
	    String methodName = "getPropSpecs";
	    Object[] args = new Object[] {};
	    NamedPropSpec[] npsArray = gfo.callMethod(NamedPropSpec[].class, methodName, args);

	    // Names are resolved in place before wrapping; a null array skips this loop.
	    if(npsArray != null) {
		for(int i = 0; i < npsArray.length; i++) {
		    npsArray[i] = resolvePropName(gfo, npsArray[i]);
		}
	    }
	    psl = m_propSpecs = gfo.wrapSequenceResult(npsArray, methodName, args);

	    // Each spec is also stored under its key symbol, so the spec-based getters can then answer
	    // without remote calls.
	    for(NamedPropSpec nps : psl) {
		Symbol pvar = new Symbol(nps.getPropKey());
		Optional<PropSpec> ops = Optional.of(nps.getPropSpec());

		m_propDefMap.put(pvar, ops.map(PropSpec::getPropDef));
		m_propSpecMap.put(pvar, ops);
	    }
	}

	return psl;
    }


    /**
     * Shares m_choiceLists with getPropChoiceList, so whichever runs first for a property supplies
     * the cached list for both.
     */
    @Override
    List<ChoiceValueSpec> getPropChoiceList2(GFObject gfo, Symbol prop, PropDef pd) throws OFMLException
    {
	ImmutableList<ChoiceValueSpec> result;

	result = m_choiceLists.get(prop);
	if(result != null) return result;

	if(pd == null) {
	    pd = getPropDef(gfo, prop);
	}
	if(pd == null) {
	    result = Immutable.emptyList();
	} else {
	    PropDef currentPD = CobraFormat.setCurrentPropertyDefinition(pd);
	    try {
		String methodName = "getPropChoiceList2";
		Object[] args = new Object[] { prop };
		ChoiceValueSpec[] cvArray = gfo.callMethod(ChoiceValueSpec[].class, methodName, args);
		result = gfo.wrapSequenceResult(cvArray, methodName, args);
	    } finally {
		CobraFormat.resetCurrentPropertyDefinition(currentPD);
	    }
	}

	m_choiceLists.put(prop, result);

	return result;
    }


    @Override
    void clear()
    {
	// Also resets the base class cache; the key list and both spec caches are set back to their
	// never-fetched state.
	super.clear();
	m_propDefMap.clear();
	m_choiceLists.clear();
	m_propKeys = null;
	clearPropSpecs();
    }

    @Override
    protected ORI getPictureForValue(GFObject gfo, Symbol propKey, Object value)
        throws OFMLException {
        return getPicturePropInfo(gfo, propKey, value);
    }


    private void clearPropSpecs()
    {
	m_propSpecMap.clear();
	m_propSpecs = null;
    }
    

    private static String unwrap(Optional<PropSpec> ops, Function<PropSpec, LanguageMap<String>> func)
    {
	// An empty spec, or a spec with no entry for the undetermined language, gives "".
	return ops.isPresent() ? func.apply(ops.get()).getOrDefault(LanguageTag.UNDETERMINED, "") : "";
    }

}
