package egr.eai.impl.gf;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.ILogger;
import egr.eai.fw.LogFacility;
import egr.eai.ofml.InvalidOFMLResultException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLFormat;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.ChoiceValueSpec;
import egr.eai.ofml.oi.NamedPropSpec;
import egr.eai.ofml.oi.PropDef;
import egr.eai.ofml.oi.PropGroupDescr;
import egr.eai.ofml.oi.PropSpec;
import egr.eai.ofml.oi.PropState;
import egr.eai.ofml.oi.PropType;
import egr.eai.ofml.oi.PropValueRange;
import egr.eai.util.IDCheck;
import egr.eai.util.Logger;
import egr.eai.util.ORI;
import egr.eai.util.PackageId;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Strings;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;

import java.util.List;
import java.util.Optional;

/**
 * Abstract base class for caches of the properties of a {@link GFObject}.
 */
abstract class PropertyCache {

	private String m_propTitle;
	private boolean m_propsUpToDate;
	private LanguageList m_cachedPropLangs = LanguageList.EMPTY;
	
	private static final Symbol Picture = new Symbol("Picture");
	
	
	/**
	 * The title is fetched once and cached until clear(). A null field means "not cached", so the
	 * fetched value is made non-null; otherwise every call would query the object again.
	 */
	String getPropTitle(GFObject gfObject) throws OFMLException {
		String propTitle = m_propTitle;
		if (propTitle == null) {
			propTitle = gfObject.<String>callMethod(String.class, "getPropTitle");
			propTitle = Strings.gEnsureNonNull(propTitle);
			
			m_propTitle = propTitle;
		}
		return propTitle;
	}
	
	boolean hasProperties(GFObject gfObject) throws OFMLException {
		return gfObject.<Boolean>callMethod(boolean.class, "hasProperties");
	}
	
	boolean hasProperty(GFObject gfObject, Symbol propKey)	throws OFMLException {
		return gfObject.<Boolean>callMethod(boolean.class, "hasProperty", propKey);
	}
	
	abstract List<String> getPropKeys(GFObject gfObject) throws OFMLException;

	abstract PropDef getPropDef(GFObject gfObject, Symbol propKey) throws OFMLException;

	abstract String getPropName(GFObject gfObject, Symbol propKey) throws OFMLException;

	abstract int getPropPos(GFObject gfObject, Symbol propKey) throws OFMLException;

	abstract Flags<PropState> getPropState(GFObject gfObject, Symbol propKey) throws OFMLException;

	abstract void setPropState(GFObject gfObject, Symbol propKey, Flags<PropState> propState) throws OFMLException;

	abstract String getPropHintText(GFObject gfObject, Symbol propKey) throws OFMLException;

	abstract List<PropValueRange> getPropRanges(GFObject gfObject, Symbol propKey) throws OFMLException;

	abstract List<ChoiceValueSpec> getPropChoiceList(GFObject gfObject, Symbol propKey, PropDef propDef) throws OFMLException;

	abstract GDRValue getPropValue(GFObject gfObject, Symbol propKey) throws OFMLException;

	abstract boolean setPropValue(GFObject gfObject, Symbol propKey, GDRValue propValue) throws ArgumentException, OFMLException;

	String getPropClass(GFObject gfObject, Symbol propKey) throws OFMLException {
		String propClass = gfObject.<String>callMethod(String.class, "getPropClass", propKey);
		propClass = Strings.gEnsureNonNull(propClass);
		return propClass;
	}

	List<String> getPropClasses(GFObject gfObject) throws OFMLException {
		String methodName = "getPropClasses";
		Object args[] = {};
		String[] propClasses = gfObject.callMethod(String[].class, methodName, args);
		return gfObject.<String>wrapSequenceResult(propClasses, methodName, args);
	}

	abstract List<PropGroupDescr> getPropGroupDescriptions(GFObject gfObject, String propClass) throws OFMLException;

	boolean updateProperties(GFObject gfObject, LanguageList langs) throws OFMLException {
		if (langs == null) {
			throw new NullArgumentException("languages");
		}
		// The object is queried again when the last update failed or the languages differ from
		// those of the cached state. The langs value is only recorded here and is never passed to
		// the object.
		if (!m_propsUpToDate || !m_cachedPropLangs.equals(langs)) {
			// Clear before the update so that values cached under the old state or languages are
			// not served afterwards.
			clear();
			boolean propsUpToDate = gfObject.<Boolean>callMethod(boolean.class, "updateProperties");
			m_propsUpToDate = propsUpToDate;
			// On failure the recorded languages are reset, so the next call always retries the
			// update.
			m_cachedPropLangs = (propsUpToDate ? langs : LanguageList.EMPTY);
		}
		return m_propsUpToDate;
	}

	abstract Object getPropInfo(GFObject gfObject, Symbol propKey, GDRValue propValue, Symbol detailSelector) throws OFMLException;

	abstract String getChLPropValueText(GFObject gfObject, Symbol propKey, GDRValue propValue, String profileName) throws OFMLException;

	abstract PropSpec getPropSpec(GFObject gfObject, Symbol propKey) throws OFMLException;

	PropType getPropType(GFObject gfObject, Symbol propKey) throws OFMLException {
		PropSpec propSpec = getPropSpec(gfObject, propKey);
		return (propSpec != null ? propSpec.getPropDef().getType() : null);
	}

	abstract List<NamedPropSpec> getPropSpecs(GFObject gfObject) throws OFMLException;

	abstract List<ChoiceValueSpec> getPropChoiceList2(GFObject gfObject, Symbol propKey, PropDef propDef) throws OFMLException;

	/**
	 * Clears all cached values.
	 */
	void clear() {
		// This is the cache reset that updateProperties() triggers before every refresh.
		m_propTitle = null;
	}

	/**
	 * Implements the {@code getPropInfo()} method in a standard way.
	 * <p>
	 * If the property value cannot be converted to an OFML value, this method returns {@code null}.
	 * <p>
	 * For the {@code Picture} selector, the picture for the property value is retrieved by calling
	 * {@link #getPictureForValue(GFObject, Symbol, Object)}, and the result is returned as a {@code String},
	 * not as an {@link ORI} object.
	 *
	 * @param gfObject the {@code GFObject} the information is being retrieved from
	 * @param propDef the definition of the property
	 * @param propKey the identifier for the property
	 * @param propValue the property value
	 * @param detailSelector the symbol indicating requested supplementary information
	 * @return the requested information or {@code null}
	 * @throws OFMLException if the call results in an {@code OFMLException}
	 */
	protected final Object getPropInfo(GFObject gfObject, PropDef propDef, Symbol propKey, GDRValue propValue, Symbol detailSelector) throws OFMLException {

		// A value that cannot be converted is logged at debug level only and yields null instead
		// of an exception.
		Object ofmlValue;
		try {
			ofmlValue = OFMLFormat.toOFMLValue(propDef, propValue);
		} catch (IllegalArgumentException e) {
			log(gfObject).debug(e);
			return null;
		}

		if (detailSelector.equals("Picture")) {
			// Picture requests go to the subclass rather than to the object's getPropInfo(). The
			// ORI is returned as its string form.
			ORI ori = getPictureForValue(gfObject, propKey, ofmlValue);
			return (ori != null ? ori.toString() : null);
		} else {
			return gfObject.callMethod(Object.class, "getPropInfo", propKey, ofmlValue, detailSelector);
		}
	}

	/**
	 * Returns a textual representation of the specified property value for the given profile.
	 * <p>
	 * If the property is not of symbol type, the value itself is returned as a {@code String}.
	 * <p>
	 * Otherwise the application is called using the {@code getChLPropValueText()} method.
	 * If the property value cannot be converted to an OFML value, an <em>empty</em> {@code String} is returned.
	 *
	 * @param gfObject the {@code GFObject} the text is being retrieved from
	 * @param propDef the definition of the property
	 * @param propKey the identifier for the property
	 * @param propValue the value of the property
	 * @param profileName the name of the profile
	 * @return a non-{@code null} string
	 * @throws OFMLException if the call results in an {@code OFMLException}
	 */
	protected final String getChLPropValueText(GFObject gfObject, PropDef propDef, Symbol propKey, GDRValue propValue, String profileName) throws OFMLException {

		// A non-symbol value is turned into text here without calling the application. A value
		// without a string form falls back to toString().
		if (propDef.getValueType() != Symbol.class) {
			GDRString value = propValue.asString();
			return (value != null ? value.getString() : propValue.toString());

		} else {
			Object ofmlValue;
			try {
				ofmlValue = OFMLFormat.toOFMLValue(propDef, propValue);
			} catch (IllegalArgumentException e) {
				log(gfObject).debug(e);
				// A value that cannot be converted gives an empty text, which keeps the non-null
				// return promise.
				return "";
			}
			String result = gfObject.<String>callMethod(String.class, "getChLPropValueText", propKey, ofmlValue, profileName);

			return Strings.gEnsureNonNull(result);
		}
	}

	protected abstract ORI getPictureForValue(GFObject gfObject, Symbol propKey, Object ofmlValue) throws OFMLException;

	/**
	 * Returns the picture for the given property value.
	 * @param gfObject the {@code GFObject} the picture is being retrieved from
	 * @param propKey the name of the property supplying the property value
	 * @param ofmlValue the property value or {@code null}
	 * @return the picture for the given property value or {@code null} if no absolute OFML picture is supplied
	 *  or the call failed
	 * @throws OFMLException not thrown, failures of the call are logged and result in {@code null}
	 */
	protected static ORI getPicturePropInfo(GFObject gfObject, Symbol propKey, Object ofmlValue) throws OFMLException {
		ORI ori;
		try {
			// Only absolute ORIs with the OFML scheme are kept. Relative ORIs or other schemes
			// become null, just like a failed call.
			ori = gfObject.callMethod(ORI.class, "getPropInfo", propKey, ofmlValue, Picture);
			if (ori != null) {
				if ((ori.getScheme() != ORI.Scheme.OFML) || ori.isRelative()) {
					ori = null;
				}
			}
		} catch (InvalidOFMLResultException e) {
			// results of another type are tolerated
			ori = null;
		} catch (OFMLException e) {
			// Results of the wrong type are dropped without a warning. Any other call failure is
			// logged here and never reaches the caller.
			ofmlLog(gfObject).warnp(e, "getPropInfo() failed");
			ori = null;
		}

		return ori;
	}
	
	protected final ImmutableList<String> getPropKeys(GFObject gfObject, String methodName) throws OFMLException {
		Object args[] = {};
		Symbol[] symbols = gfObject.callMethod(Symbol[].class, methodName, args);
		// A null or empty answer both give the shared empty list.
		if ((symbols == null) || (symbols.length == 0)) {
			return Immutable.emptyList();
		} else {
			String[] propKeys = new String[symbols.length];
			for (int i = 0; i < propKeys.length; ++i) {
				Symbol propKey = symbols[i];
				// One null element makes the whole answer invalid. The exception carries the
				// complete symbol array.
				if (propKey == null) {
					throw newInvalidOFMLResultException(gfObject, methodName, args, symbols);
				}
				propKeys[i] = propKey.toString();
			}
			return Immutable.wrap(propKeys);
		}
	}
	
	protected static ILogger log(GFObject gfObject) {
		return Logger.get(gfObject.getSession(), LOG_FACILITY.get());
	}

	protected static ILogger ofmlLog(GFObject gfObject) {
		return Logger.get(gfObject.getSession(), LogFacility.OFML);
	}
	
	protected static InvalidOFMLResultException newInvalidOFMLResultException(GFObject gfObject, String methodName, Object[] args, Object result) {
		ObjectPath objPath = gfObject.getPath();
		String methodText = gfObject.formatMethodAndArgs(methodName, args);
		return new InvalidOFMLResultException(objPath, methodText, result);
	}
	
	protected static InvalidOFMLResultException newInvalidOFMLResultException(GFObject gfObject, Throwable cause, String methodName, Object[] args, Object result) {
		ObjectPath objPath = gfObject.getPath();
		String methodText = gfObject.formatMethodAndArgs(methodName, args);
		return new InvalidOFMLResultException(cause, objPath, methodText, result);
	}
	
	/**
	 * These overloads return the same instance when nothing was resolved and create a new object
	 * only after a change. Callers therefore compare the result by identity.
	 */
	protected static NamedPropSpec resolvePropName(GFObject gfObject, NamedPropSpec prop) throws OFMLException {
		if (prop != null) {
			PropSpec propSpec = prop.getPropSpec();
			PropSpec resolvedSpec = resolvePropName(gfObject, propSpec);
			if (resolvedSpec != propSpec) {
				prop = new NamedPropSpec(prop.getPropKey(), resolvedSpec);
			}
		}
		return prop;
	}
	
	protected static Optional<PropSpec> resolvePropName(GFObject gfObject, Optional<PropSpec> propSpec) throws OFMLException {
		if (propSpec.isPresent()) {
			PropSpec spec = propSpec.get();
			PropSpec resolvedSpec = resolvePropName(gfObject, spec);
			if (resolvedSpec != spec) {
				propSpec = Optional.of(resolvedSpec);
			}
		}
		return propSpec;
	}
	
	protected static PropSpec resolvePropName(GFObject gfObject, PropSpec propSpec) throws OFMLException {
		if (propSpec != null) {
			// Only the undetermined-language name is resolved. A missing name becomes "", which
			// contains no '@' and is therefore never resolved.
			String propName = propSpec.getPropName().getOrDefault(LanguageTag.UNDETERMINED, "");
			String resolvedName = resolvePropName(gfObject, propName);
			// The reference comparison is enough: the String overload returns its argument
			// unchanged unless a resource text replaced it.
			if (resolvedName != propName) {
				propSpec = propSpec.withPropName(resolvedName);
			}
		}
		return propSpec;
	}
	
	protected static String resolvePropName(GFObject gfObject, String propName) throws OFMLException {
		if (isStringResourceIdentifier(propName)) {
			String resolvedName = gfObject.getGFContext().getStringResource(gfObject.getPath(), propName);
			// A null or empty lookup result keeps the identifier as the name.
			if (!Strings.gIsNullOrEmpty(resolvedName)) {
				propName = resolvedName;
			}
		}
		return propName;
	}
	
	protected static boolean isStringResourceIdentifier(String propName) {
		// The id is taken after the last '@'. Examples: "@text" and "::@text" match; "pkg::@text"
		// matches if "pkg" is a valid package id; "a@text" fails because "::" is missing.
		int pos = propName.lastIndexOf('@');
		if (pos == -1) {
		 return false;
		}
		
		String sresId = propName.substring(pos + 1);	// string resource id
		if (!IDCheck.isValidCobraIdentifier(sresId)) {
			return false;
		}
		
		if (pos == 0) {
			return true;	// covers "@text"
		}
		
		// test for <package-id>::
		pos -= 2;
		if (pos < 0 || propName.charAt(pos) != ':' || propName.charAt(pos+1) != ':') {
			return false;	// no "::" => no namespace => no string resource identifier
		}
		if (pos == 0) {
			return true;	// covers "::@text"
		}

		String packageId = propName.substring(0, pos);
		return PackageId.isValidPackageId(packageId, PackageId.VersionDetail.Nothing);
	}
}
