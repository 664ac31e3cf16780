/*
 * Answers property queries for a GFObject by calling its script methods and caching what they
 * return. Definitions arrive either all at once as the getProperties text, parsed by
 * parseGetPropertiesResult, or one at a time from getPropertyDef through addProperty. Both routes
 * parse the same key/type grammar with parseSpecKey and parsePropertyType and store CachedProperty
 * entries in m_cachedProps. Choice lists are filled lazily: first by one bulk getVisiblePropValues
 * call, otherwise per property from a choice-list function plus description lookups. A successful
 * setPropValue and every setPropState call clear(), so later queries reload from the object.
 */
package egr.eai.impl.gf;

import egr.eai.exceptions.ArgumentException;
import egr.eai.gf.IGFContext;
import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.InvalidOFMLResultException;
import egr.eai.ofml.InvalidPropertyTypeException;
import egr.eai.ofml.InvalidResultException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLFormat;
import egr.eai.ofml.OFMLRuntimeError;
import egr.eai.ofml.OFMLRuntimeException;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.ChoiceListType;
import egr.eai.ofml.oi.ChoiceValueSpec;
import egr.eai.ofml.oi.NamedPropSpec;
import egr.eai.ofml.oi.PropDef;
import egr.eai.ofml.oi.PropGroupDescr;
import egr.eai.ofml.oi.PropSpec;
import egr.eai.ofml.oi.PropState;
import egr.eai.ofml.oi.PropType;
import egr.eai.ofml.oi.PropValueRange;
import egr.eai.util.IDCheck;
import egr.eai.util.ORI;
import egr.epr.ieee754.Decimal64;
import egr.generic.CType;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.gdr.GDRNull;
import egr.generic.gdr.GDRNumber;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The property cache for EAI OFML version 1.
 */

final class Property1Cache extends PropertyCache
{

	// -----------------------------------------------------------------------------------------------------------------

	@Override List<String> getPropKeys(GFObject obj) throws OFMLException
		{ return getPropKeys(obj, "getPropertyKeys"); }

	/**
	 * Looks the definition up in the cache and loads it through getPropertyDef on a miss; the
	 * result is null when the object reports no such property.
	 */
	@Override PropDef getPropDef(GFObject obj, Symbol prop) throws OFMLException
	{
		CachedProperty cprop = getCachedProperty(obj, null, prop);
		return cprop != null ? cprop.getPropDef() : null;
	}

	/**
	 * Returns the display name, resolved from string resources when it is a resource identifier,
	 * or an empty string for an unknown property.
	 */
	@Override String getPropName(GFObject obj, Symbol prop) throws OFMLException
	{
		CachedProperty cprop = getCachedProperty(obj, null, prop);
		return cprop != null ? getPropName(obj, cprop) : "";
	}

	@Override int getPropPos(GFObject obj, Symbol prop) throws OFMLException
	{
		// A null result from the script is reported as -2.
		Integer pos = obj.callMethod(Integer.class, "getPropertyPos", prop);
		return pos != null ? pos.intValue() : -2;
	}

	@Override Flags<PropState> getPropState(GFObject obj, Symbol prop) throws OFMLException
	{
		// The script returns an integer state, which oldToNewState turns into flags.
		int state = obj.callMethod(Integer.TYPE, "getPropState", prop);
		return PropState.oldToNewState(state);
	}

	@Override void setPropState(GFObject obj, Symbol prop, Flags<PropState> state) throws OFMLException
	{
		// Drops every cached definition and choice list first, so later queries read them again
		// after the state change.
		clear();

		int oldstate;
		// Maps the flags to the script's integer state: not visible gives -1 whatever Editable
		// says, visible and editable gives 1, and visible only gives 0.
		if (!state.test(PropState.Visible))
			oldstate = -1;
		else
		{
			oldstate = state.test(PropState.Editable) ? 1 : 0;
		}

		obj.callMethod("setPropState", prop, Integer.valueOf(oldstate));
	}

	@Override String getPropHintText(GFObject obj, Symbol prop) throws OFMLException
		{ return ""; }

	/**
	 * The ranges come from the mn and mx bounds parsed with the definition; an unknown property
	 * gets an empty list.
	 */
	@Override List<PropValueRange> getPropRanges(GFObject obj, Symbol prop) throws OFMLException
	{
		CachedProperty cprop = getCachedProperty(obj, null, prop);
		return cprop != null ? cprop.getValueRanges() : Immutable.emptyList();
	}

	@Override List<ChoiceValueSpec> getPropChoiceList(GFObject obj, Symbol prop, PropDef propdef) throws OFMLException
	{
		// One value cache serves both the definition lookup and the bulk fetch below.
		PropValueCache propvc = new PropValueCache(obj);

		CachedProperty cprop = getCachedProperty(obj, propvc, prop);
		if (cprop == null)
			return Immutable.emptyList();

		if (cprop.getPropDef().getChoiceListType() == ChoiceListType.None)
			return Immutable.emptyList();

		// The complete flag makes the work below run once per cached property, until clear() drops
		// the entry.
		if (!cprop.isChoiceListComplete())
		{
			// First tries one bulk getVisiblePropValues call. That call returns true only when it
			// covered every property from getProperties; otherwise this property's list is built
			// on its own from its choice-list function and description lookups.
			if (!doGetVisiblePropValues(obj, propvc))
			{
				if (!cprop.choiceValuesCached())
					cacheChoiceValues(obj, cprop);

				// Descriptions can be looked up by symbol only for symbolic values.
				if (cprop.getValueType() == Symbol.class)
				{
					if (!cprop.valueDescriptionsCached())
						cacheValueDescriptions(obj, prop, cprop);
				}
			}

			cprop.setChoiceListComplete(true);
		}

		return cprop.getChoiceList();
	}

	@Override GDRValue getPropValue(GFObject obj, Symbol prop) throws OFMLException
	{
		PropValueCache propvc = new PropValueCache(obj);
		CachedProperty cprop = getCachedProperty(obj, propvc, prop);
		if (cprop == null)
			return GDRNull.INSTANCE;

		PropDef propdef = cprop.getPropDef();
		Object value = propvc.getValue(propdef, prop);

		try
		{
			// A raw script value that does not convert is reported as an invalid result of
			// getPropValue, together with that raw value.
			return OFMLFormat.fromOFMLValue(propdef, value);
		}
		catch (IllegalArgumentException exc)
		{
			throw newInvalidOFMLResultException(obj, exc, "getPropValue", new Object[] { prop }, value);
		}
	}

	@Override boolean setPropValue(GFObject obj, Symbol prop, GDRValue value) throws ArgumentException, OFMLException
	{
		CachedProperty cprop = getCachedProperty(obj, null, prop);
		if (cprop == null)
			return false;

		PropDef propdef = cprop.getPropDef();
		Object prim;

		try
		{
			// A value that does not fit the definition is the caller's error, so it becomes an
			// ArgumentException on "value" and not an OFML result error.
			prim = OFMLFormat.toOFMLValue(propdef, value);
		}
		catch (IllegalArgumentException exc)
		{
			throw new ArgumentException("value", exc.getMessage());
		}

		// Only a successful set empties the cache; a refused value leaves cached definitions and
		// choice lists in place.
		boolean ok = obj.callMethod(Boolean.TYPE, "setPropValue", prop, prim).booleanValue();
		if (ok)
			clear();

		return ok;
	}

	@Override List<PropGroupDescr> getPropGroupDescriptions(GFObject obj, String lang) throws OFMLException
	{
		// Cached per language: a null or empty lang reuses whatever language is cached, and a
		// different lang triggers a new script call.
		if (!getPropClassDescriptionsDone(lang))
		{
			String methodName = "getPropClassDescriptions";
			Object[] args = { lang };
			PropGroupDescr[] groups = obj.callMethod(PropGroupDescr[].class, methodName, args);
			// lang must be non-empty at this point, as setPropGroupDescriptions asserts.
			setPropGroupDescriptions(lang, obj.wrapSequenceResult(groups, methodName, args));
		}

		return m_cachedPropGroups;
	}

	@Override Object getPropInfo(GFObject obj, Symbol prop, GDRValue value, Symbol deliveryMode) throws OFMLException
	{
		CachedProperty cprop = getCachedProperty(obj, null, prop);
		if (cprop == null)
			return null;

		return getPropInfo(obj, cprop.getPropDef(), prop, value, deliveryMode);
	}

	@Override String getChLPropValueText(GFObject obj, Symbol prop, GDRValue value, String lang) throws OFMLException
	{
		CachedProperty cprop = getCachedProperty(obj, null, prop);
		// Value texts exist only for symbolic properties; other types and unknown properties yield
		// an empty string.
		if (cprop == null || cprop.getPropDef().getType() != PropType.Symbolic)
			return "";

		return getChLPropValueText(obj, cprop.getPropDef(), prop, value, lang);
	}

	//-----------------------------------------------------------------------------------------------------------------

	@Override PropSpec getPropSpec(GFObject obj, Symbol prop) throws OFMLException
	{
		// Each single-property query uses its own value cache, while getPropSpecs shares one
		// across all properties.
		PropValueCache propvc = new PropValueCache(obj);
		return getPropSpec(obj, propvc, prop);
	}

	@Override PropType getPropType(GFObject obj, Symbol prop) throws OFMLException
	{
		PropValueCache propvc = new PropValueCache(obj);
		return getPropType(obj, propvc, prop);
	}

	//-----------------------------------------------------------------------------------------------------------------

	@Override List<NamedPropSpec> getPropSpecs(GFObject obj) throws OFMLException
	{
		PropValueCache propvc = new PropValueCache(obj);
		// Loads all definitions with one getProperties call before the loop, so the per-key
		// lookups below hit the cache and do not call getPropertyDef for each key.
		cacheAllPropertyDefs(obj, propvc);

		List<NamedPropSpec> propspecs = new ArrayList<>();

		for (String propstr : getPropKeys(obj))
		{
			try
			{
				Symbol prop = new Symbol(propstr);
				PropSpec propspec = getPropSpec(obj, propvc, prop);
				propspecs.add(new NamedPropSpec(propstr, propspec));
			}
			catch (InvalidOFMLResultException | NullArgumentException exc)
			{
				// A malformed or null-named property is logged and skipped, so the rest of the
				// list is still returned.
				ofmlLog(obj).warnp(exc.toString());
			}
		}

		return propspecs;
	}

	@Override List<ChoiceValueSpec> getPropChoiceList2(GFObject obj, Symbol prop, PropDef propType) throws OFMLException
	{
		return getPropChoiceList(obj, prop, propType);
	}

	@Override void clear()
	{
		// Resets each cached piece to its starting state. The null key list makes the next
		// cacheAllPropertyDefs call getProperties again, and the reset flag allows one more
		// getVisiblePropValues call.
		super.clear();

		m_cachedPropClassesLang = "";
		m_cachedPropGroups = Immutable.emptyList();
		m_cachedPropKeys = null;

		m_cachedProps.clear();
		m_getVisPropValsDone = false;
	}

	//-----------------------------------------------------------------------------------------------------------------

	@Override protected ORI getPictureForValue(GFObject obj, Symbol prop, Object value)
		throws OFMLException
	{
		// The key is the property together with the raw value, so each value of a property has its
		// own picture entry.
		Pair<Symbol, Object> key = new Pair<>(prop, value);
		Optional<ORI> pic = m_pictureCache.get(key);

		// A null from the map means the picture was never looked up. A stored empty Optional
		// records that the lookup found no picture, so that lookup is not repeated.
		if (pic == null)
		{
			pic = Optional.ofNullable(getPicturePropInfo(obj, prop, value));
			m_pictureCache.put(key, pic);
		}

		return pic.orElse(null);
	}

	//-----------------------------------------------------------------------------------------------------------------

	private boolean getPropClassDescriptionsDone(String lang)
	{
		// Counts as done when a language is cached and the request names either no language or the
		// same one. For example, with "de" cached, null and "de" are answered from the cache, but
		// "en" is not.
		String propclasslang = m_cachedPropClassesLang;
		return !propclasslang.isEmpty() && (Strings.gIsNullOrEmpty(lang) || lang.equals(propclasslang));
	}

	private void setPropGroupDescriptions(String lang, List<PropGroupDescr> groups)
	{
		assert !Strings.gIsNullOrEmpty(lang);
		m_cachedPropClassesLang = lang;
		m_cachedPropGroups = Immutable.copy(groups);
	}

	private CachedProperty addProperty(IGFContext context, PropValueCache propvc, Symbol prop,
		String name, Number minval, Number maxval, String fmt, String type)
		throws ArgumentException, OFMLRuntimeException, OFMLRuntimeError, InvalidResultException, InvalidPropertyTypeException
	{
		// Null name and format become empty strings, so the parser and later lookups need no null
		// checks.
		name = Strings.gEnsureNonNull(name);
		Decimal64 min = Decimal64.valueOf(minval);
		Decimal64 max = Decimal64.valueOf(maxval);
		fmt = Strings.gEnsureNonNull(fmt);
		if (type == null)
			throw new ArgumentException("type", "must not be null");

		CharacterIterator cit = new StringCharacterIterator(type);
		CachedProperty cprop;

		try
		{
			char c = cit.current();

			// The type text must start with a type key; attribute keys such as n or mn are
			// rejected here.
			SpecKey tkey = parseSpecKey(cit, c);
			if (!tkey.isType())
				throw newParseException(cit, "invalid property type specification");

			cprop = parsePropertyType(context, propvc, prop, name, min, max, fmt, tkey, cit);

			// Unlike entries from getProperties, this text must end right after the type
			// specification, with no trailing ';'.
			c = skipSpace(cit);
			if (c != CharacterIterator.DONE)
				throw newParseException(cit, "expected end of property type specification");

			// A null result marks an unsupported user-defined type. It is not cached, so later
			// lookups of that property call getPropertyDef again.
			if (cprop != null)
				m_cachedProps.put(prop, cprop);
		}
		catch (ParseException exc)
		{
			// Parse errors are reported against the "type" argument with the full text;
			// getCachedProperty turns them into an invalid result of getPropertyDef.
			ArgumentException iaexc;
			iaexc = new ArgumentException("type", exc, "invalid choice list type specification: %s", type);
			throw iaexc;
		}

		return cprop;
	}

	/**
	 * Parses the whole getProperties text. Each entry starts with 'k <key>;', may continue with
	 * the attribute keys n, d, mn, mx and fmt, each ended by ';', and ends with a type key, its
	 * arguments and ';'. For example, "k W; n Width; mn 0; i;" yields an Integer property W named
	 * Width with lower bound 0 and no upper bound.
	 */
	private void parseGetPropertiesResult(IGFContext context,
		PropValueCache propvc, String properties)
		throws ParseException, OFMLRuntimeException, OFMLRuntimeError, InvalidResultException, InvalidPropertyTypeException
	{
		List<Symbol> propsyms = new ArrayList<>();
		CharacterIterator cit = new StringCharacterIterator(properties);

		char c = skipSpace(cit);
		while (c != CharacterIterator.DONE)
		{
			SpecKey skey = parseSpecKey(cit, c);
			if (skey != SpecKey.Key)
				throw newParseException(cit, "'k' (specification of property key) expected");

			// parseSpecKey has already skipped the spaces after 'k', so the current character
			// starts the key word.
			String propstr = parseWord(cit, cit.current());
			Symbol prop = new Symbol(propstr);

			c = parseSemicolon(cit);

			String name = "";
			String fmt = "";
			Decimal64 min = null;
			Decimal64 max = null;
			CachedProperty cprop;
			SpecKey tkey;

			specloop:
			while (true)
			{
				// Attributes repeat until a type key appears; a later attribute of the same kind
				// overwrites the earlier one.
				tkey = parseSpecKey(cit, c);
				switch (tkey)
				{
					case Name:
						name = parsePropertyName(context, cit);
						break;

					case DefaultValue:
						// The default value is parsed only to step past it; the value itself is
						// not kept.
						parseDefaultValue(context, cit);
						break;

					case MinValue:
						min = Strings.gParseDecimal64(cit);
						break;

					case MaxValue:
						max = Strings.gParseDecimal64(cit);
						break;

					case Format:
						fmt = Strings.gParseCString(cit, context.getFApi().getEncoding());
						break;

					default:
						if (tkey.isType())
							break specloop;

						throw newParseException(cit, "unexpected property specification key");
				}

				c = parseSemicolon(cit);
			}

			// The type's arguments start at the current character. Entries with unsupported
			// user-defined types return null and are left out of the key list.
			cprop = parsePropertyType(context, propvc, prop, name, min, max, fmt, tkey, cit);
			if (cprop != null)
			{
				m_cachedProps.put(prop, cprop);
				propsyms.add(prop);
			}

			// Every entry, the last one included, must end with ';'.
			c = parseSemicolon(cit);
		}

		// The key list is stored only after the whole text has parsed. A parse error therefore
		// leaves it null and a later call retries getProperties, while definitions stored before
		// the error stay in the map. A repeated key appears twice in the list, and the map keeps
		// its last definition.
		m_cachedPropKeys = Immutable.copy(propsyms);
	}

	private static List<ChoiceValueSpec> parseChoiceList(IGFContext context,
		CharacterIterator cit, Class<?> valueType) throws ParseException
	{
			char c = skipSpace(cit);

			int count = 0;
			ChoiceValueSpec[] choicevals = new ChoiceValueSpec[4];
			while (c != ';' && c != CharacterIterator.DONE)
			{
				GDRValue value;

				if (valueType == Symbol.class)
				{
					if (c != '@')
						throw newParseException(cit, "symbolic property value expected");

					String name = parseWord(cit, cit.next());
					value = GDRString.of(name);
				}
				else if (valueType == String.class)
				{
					if (c == '"')
						value = GDRString.of(Strings.gParseCString(cit, context.getFApi().getEncoding()));
					else
						value = GDRString.of(parseWord(cit, c));
				}
				else if (valueType == Decimal64.class)
				{
					Decimal64 d = Strings.gParseDecimal64(cit);
					value = GDRNumber.of(d);
				}
				else if (valueType == Integer.class)
				{
					int i = Strings.gParseInt(cit);
					value = GDRNumber.of(Decimal64.valueOf(i));
				}
				else
					throw new AssertionError("unexpected value type: " + valueType.getName());

				c = skipSpace(cit);

				String desc;
				// For string values, a following quoted text is not taken as a description; it is
				// read as the next value.
				if (valueType == String.class)
					desc = value.asString().getString();
				else if (c == '"')
				{
					desc = Strings.gParseCString(cit, context.getFApi().getEncoding());
					c = skipSpace(cit);
				}
				else
					desc = "";

				// The array grows by doubling from four slots, and wrap exposes only the first
				// count entries.
				if (count == choicevals.length)
					choicevals = Arrays.copyOf(choicevals, count + count);

				choicevals[count++] = new ChoiceValueSpec(value, desc, true);
			}

			return Immutable.wrap(choicevals, count);
	}

	/**
	 * Builds a full spec in one pass. Position, state and property class come from direct
	 * getPropertyPos, getPropState and getPropClass calls, not from cached data, and the value
	 * comes from the given value cache.
	 */
	private PropSpec getPropSpec(GFObject obj, PropValueCache propvc, Symbol prop)
		throws OFMLException
	{
		String name, hint;
		int pos;
		Flags<PropState> state;
		List<PropValueRange> ranges;
		String pclass;
		GDRValue value;
		String valuedesc = "";
		ORI picture = null;

		CachedProperty cprop = getCachedProperty(obj, propvc, prop);
		if (cprop == null)
			return null;

		Object args[] = { prop };

		PropDef propdef = cprop.getPropDef();
		name = getPropName(obj, cprop);
		hint = getPropHintText(obj, prop);
		pos = obj.callMethod(Integer.TYPE, "getPropertyPos", args).intValue();
		state = PropState.oldToNewState(obj.callMethod(Integer.TYPE, "getPropState", args).intValue());
		ranges = cprop.getValueRanges();
		pclass = Strings.gEnsureNonNull(obj.callMethod(String.class, "getPropClass", args));

		Object prim = propvc.getValue(propdef, prop);
		try
		{
			value = OFMLFormat.fromOFMLValue(cprop.getPropDef(), prim);
		}
		catch (IllegalArgumentException exc)
		{
			// A value that does not convert is reported as an invalid result of getPropValue, as
			// in the public getter.
			throw newInvalidOFMLResultException(obj, exc, "getPropValue", args, prim);
		}

		if (propdef.getChoiceListType() != ChoiceListType.None)
		{
			// For choice-list properties with symbolic values, the current value's description is
			// looked up by symbol, which needs the raw value to be a Symbol.
			if (valuedesc.isEmpty() && cprop.getValueType() == Symbol.class)
			{
				Symbol symValue = (Symbol)prim;
				String lang = obj.getGFContext().getLanguage();
				valuedesc = getChoiceValueDescription(obj, prop, symValue, lang);
			}

			// The picture is looked up for any choice-list property, whatever its value type.
			if (picture == null)
				picture = getPictureForValue(obj, prop, prim);
		}

		return new PropSpec(cprop.getPropDef(), name, pos, state, hint, ranges, pclass, value, valuedesc, picture);
	}

	private PropType getPropType(GFObject obj, PropValueCache propvc, Symbol prop)
		throws OFMLException
	{
		CachedProperty cprop = getCachedProperty(obj, propvc, prop);
		return cprop != null ? cprop.getPropDef().getType() : null;
	}

	private boolean doGetVisiblePropValues(GFObject obj, PropValueCache propvc)
		throws OFMLException
	{
		// Runs at most once until clear(). The flag is set as soon as the call returns, before the
		// null check, so a null result is not asked for again either; if the call throws, the flag
		// stays unset.
		if (m_getVisPropValsDone)
			return false;

		Object[] args = {};
		Object[][] results = obj.callMethod(Object[][].class, "getVisiblePropValues", args);
		m_getVisPropValsDone = true;
		if (results == null)
			return false;

		cacheAllPropertyDefs(obj, propvc);

		// Starts with every known key and removes each key that gets an entry; an empty set at the
		// end means the bulk call covered all properties.
		Set<Symbol> props = new HashSet<>(m_cachedPropKeys);

		for (Object[] result : results)
		{
			try
			{
				// Each row is [property symbol, list of entries], and each entry is [value,
				// description, valid flag, quantity, unit]. Any cast, index or conversion error
				// becomes an invalid result of getVisiblePropValues.
				Symbol prop = (Symbol)result[0];
				CachedProperty cprop = getCachedProperty(obj, propvc, prop);
				if (cprop == null)
				{
					log(obj).info("getVisiblePropValues() retured entry for unknown property '%s'", prop);
					continue;
				}

				List<?> rawpropvals = (List<?>)result[1];

				ChoiceValueSpec[] choicevals = new ChoiceValueSpec[rawpropvals.size()];
				int count = 0;
				for (Object o : rawpropvals)
				{
					@SuppressWarnings("unchecked")
					List<Object> a = (List<Object>)o;

					GDRValue value = OFMLFormat.fromOFMLValue(cprop.getPropDef(), a.get(0));
					String desc = Strings.gEnsureNonNull(((String) a.get(1)));
					// A non-zero integer marks the value as valid.
					boolean valid = ((Number)a.get(2)).intValue() != 0;
					Decimal64 qty = Decimal64.valueOf((Number)a.get(3));
					String unitstr = (String)a.get(4);

					ChoiceValueSpec choiceval;

					// Quantity and currency are kept only when both are present; otherwise the
					// entry carries just value, description and validity.
					if (qty != null && !Strings.gIsNullOrEmpty(unitstr))
					{
						Currency unit = Util.gGetCurrencyInstance(unitstr);
						choiceval = new ChoiceValueSpec(value, desc, valid, qty, unit);
					}
					else
						choiceval = new ChoiceValueSpec(value, desc, valid);

					choicevals[count++] = choiceval;
				}

				cprop.setVisiblePropValues(Immutable.wrap(choicevals));
				props.remove(prop);
			}
			catch (RuntimeException exc)
			{
				throw newInvalidOFMLResultException(obj, exc, "getVisiblePropValues", args, (Object)results);
			}
		}

		return props.isEmpty();
	}

	private void cacheAllPropertyDefs(GFObject obj, PropValueCache propvc)
		throws OFMLException
	{
		// A non-null key list means the getProperties text was already parsed in this cache
		// lifetime.
		if (m_cachedPropKeys != null)
			return;

		Object[] args = {};
		// A null text becomes empty, which parses to no properties and an empty key list.
		String properties = Strings.gEnsureNonNull(obj.callMethod(String.class, "getProperties", args));

		try
		{
			parseGetPropertiesResult(obj.getGFContext(), propvc, properties);
		}
		catch (ParseException exc)
		{
			throw newInvalidOFMLResultException(obj, exc, "getProperties", args, properties);
		}
	}

	private void cacheChoiceValues(GFObject obj, CachedProperty cprop)
		throws OFMLException
	{
		// The function comes from a 'chf' type specification. When there is none, or when its
		// result is null or empty, the property gets an empty list.
		Pair<String, Object[]> mi = cprop.getChoiceListFunction();
		if (mi == null)
		{
			cprop.setChoiceList(Immutable.emptyList());
			return;
		}

		String result = obj.callMethod(String.class, mi.getFirst(), mi.getSecond());
		if (Strings.gIsNullOrEmpty(result))
		{
			cprop.setChoiceList(Immutable.emptyList());
			return;
		}

		try
		{
			CharacterIterator cit = new StringCharacterIterator(result);
			// Values are parsed according to the property's value type, which is Symbol or String
			// for 'chf' definitions.
			List<ChoiceValueSpec> choicevallist = parseChoiceList(obj.getGFContext(), cit, cprop.getValueType());
			cprop.setChoiceList(choicevallist);
		}
		catch (ParseException exc)
		{
			throw newInvalidOFMLResultException(obj, exc, mi.getFirst(), mi.getSecond(), result);
		}
	}

	private void cacheValueDescriptions(GFObject obj, Symbol prop, CachedProperty cprop)
		throws OFMLException
	{
		// Rebuilds the list in its original order and fills in only empty descriptions; a value
		// keeps its empty description when both lookups return nothing.
		List<ChoiceValueSpec> choicelist = cprop.getChoiceList();
		ChoiceValueSpec[] a = new ChoiceValueSpec[choicelist.size()];
		int count = 0;

		String lang = obj.getGFContext().getLanguage();

		for (ChoiceValueSpec pvalue : choicelist)
		{
			if (pvalue.getDescription().isEmpty())
			{
				GDRValue gdrvalue = pvalue.getValue();
				// The cast relies on the value being symbolic, which getPropChoiceList checks
				// before calling this.
				Symbol symValue = (Symbol) OFMLFormat.toOFMLValue(cprop.getPropDef(), gdrvalue);

				String desc = getChoiceValueDescription(obj, prop, symValue, lang);
				if (!desc.isEmpty())
					pvalue = new ChoiceValueSpec(gdrvalue, desc, pvalue.isValueValid());
			}

			a[count++] = pvalue;
		}

		cprop.setChoiceList(Immutable.wrap(a));
	}

	private String getChoiceValueDescription(GFObject obj, Symbol prop, Symbol value, String lang)
		throws OFMLException
	{
		// Asks the object first and falls back to the string resource '@' plus the symbol under
		// the object's path; for example, value red is looked up as "@red".
		String desc = obj.callMethod(String.class, "getChLPropValueText", prop, value, lang);
		if (Strings.gIsNullOrEmpty(desc))
			desc = obj.getGFContext().getStringResource(obj.getPath(), "@" + value.toString());
		return desc;
	}

	private CachedProperty getCachedProperty(GFObject obj, PropValueCache propvc, Symbol prop)
		throws OFMLException
	{
		CachedProperty cprop = m_cachedProps.get(prop);

		if (cprop == null)
		{
			Object args[] = { prop };
			// The definition array holds name, minimum, maximum, format and type text in that
			// order; null means the object has no such property.
			Object[] properties = obj.callMethod(Object[].class, "getPropertyDef", args);
			if (properties == null)
				return null;

			// On a miss with no cache passed in, a value cache is created here, because parsing
			// String and 'chf' types reads the current value's type through it.
			if (propvc == null)
				propvc = new PropValueCache(obj);

			try
			{
				cprop = addProperty(obj.getGFContext(), propvc, prop, (String)properties[0],
					(Number)properties[1], (Number)properties[2], (String)properties[3], (String)properties[4]);
			}
			catch (ArgumentException exc)
			{
				throw newInvalidOFMLResultException(obj, exc, "getPropertyDef", args, (Object)properties);
			}
		}

		return cprop;
	}

	private static String getPropName(GFObject obj, CachedProperty cprop)
		throws OFMLException
	{
		// The resolved text replaces the identifier in the cached property, so the resource lookup
		// happens only once; an empty resolution keeps the identifier as the name.
		String propname = cprop.getPropName();
		if (isStringResourceIdentifier(propname))
		{
			String newpropname = obj.getGFContext().getStringResource(obj.getPath(), propname);
			if (!Strings.gIsNullOrEmpty(newpropname))
			{
				propname = newpropname;
				cprop.setPropName(propname);
			}
		}

		return propname;
	}

	private static char parseSemicolon(CharacterIterator cit) throws ParseException
	{
		// Skips spaces and requires ';', then returns the first non-space character after it,
		// which is where the next key or value starts.
		char c = skipSpace(cit);
		if (c != ';')
			throw newParseException(cit, "';' expected");

		return skipSpace(cit, cit.next());
	}

	/**
	 * Recognizes the keys b, ch, chf, d, f, fmt, i, k, mch, mn, mx, n, s, t and u. On success the
	 * iterator stands past the key and its trailing spaces. A key must be followed by space, ';'
	 * or the end, so 'fx' fails. A letter that starts no key gives 'invalid property specification
	 * key', and any other character gives 'property specification key expected'.
	 */
	private static SpecKey parseSpecKey(CharacterIterator cit, char c)
		throws ParseException
	{
		assert c == cit.current();

		switch (c)
		{
			case 'b':
				if (nextIsEndOfSpecKey(cit))
					return SpecKey.Boolean;
				break;

			case 'c':
				if (cit.next() == 'h')
				{
					if (nextIsEndOfSpecKey(cit))
						return SpecKey.ChoiceList;

					// nextIsEndOfSpecKey has already consumed the character after 'h', so the
					// current character is checked for the 'f' of chf.
					if (cit.current() == 'f' && nextIsEndOfSpecKey(cit))
						return SpecKey.ChoiceListFunction;
				}
				break;

			case 'd':
				if (nextIsEndOfSpecKey(cit))
					return SpecKey.DefaultValue;
				break;

			case 'f':
				if (nextIsEndOfSpecKey(cit))
					return SpecKey.FloatingPoint;

				// The same pattern applies here: after a plain 'f' is rejected, the current
				// character is tested for the 'm' of fmt.
				if (cit.current() == 'm' && cit.next() == 't' && nextIsEndOfSpecKey(cit))
					return SpecKey.Format;
				break;

			case 'i':
				if (nextIsEndOfSpecKey(cit))
					return SpecKey.Integer;
				break;

			case 'k':
				if (nextIsEndOfSpecKey(cit))
					return SpecKey.Key;
				break;

			case 'm':
				switch (cit.next())
				{
					case 'c':
						if (cit.next() == 'h' && nextIsEndOfSpecKey(cit))
							return SpecKey.MultiChoiceList;
						break;

					case 'n':
						if (nextIsEndOfSpecKey(cit))
							return SpecKey.MinValue;
						break;

					case 'x':
						if (nextIsEndOfSpecKey(cit))
							return SpecKey.MaxValue;
						break;

					default:
						break;
				}
				break;

			case 'n':
				if (nextIsEndOfSpecKey(cit))
					return SpecKey.Name;
				break;

			case 's':
				if (nextIsEndOfSpecKey(cit))
					return SpecKey.String;
				break;

			case 't':
				if (nextIsEndOfSpecKey(cit))
					return SpecKey.Text;
				break;

			case 'u':
				if (nextIsEndOfSpecKey(cit))
					return SpecKey.UserDefined;
				break;

			default:
				// handled below
				break;
		}

		if (CType.isAsciiAlpha(c))
			throw newParseException(cit, "invalid property specification key");

		throw newParseException(cit, "property specification key expected");
	}

	/**
	 * Advances one character. A key ends at ';', at the end of the text or at whitespace, and any
	 * run of whitespace is skipped so the iterator stands on the next token. When a key letter
	 * follows instead, it returns false and leaves that character current for the caller's next
	 * check.
	 */
	private static boolean nextIsEndOfSpecKey(CharacterIterator cit)
	{
		char next = cit.next();
		if (next == ';' || next == CharacterIterator.DONE)
			return true;

		if (!CType.isAsciiSpace(next))
			return false;

		do
		{
			next = cit.next();
		} while (CType.isAsciiSpace(next));

		return true;
	}

	private static CachedProperty parsePropertyType(IGFContext context,
		PropValueCache propvc, Symbol prop, String name, Decimal64 min, Decimal64 max, String fmt,
		SpecKey tkey, CharacterIterator cit)
		throws ParseException, OFMLRuntimeException, OFMLRuntimeError, InvalidResultException, InvalidPropertyTypeException
	{
		assert tkey.isType();

		PropType type;
		Class<?> valuetype;
		int precision = 0;
		ChoiceListType clmode = ChoiceListType.None;
		List<ChoiceValueSpec> choicevals = Immutable.emptyList();
		Pair<String, Object[]> choiceListFunction = null;

		switch (tkey)
		{
			case Boolean:
				type = PropType.Boolean;
				// Boolean values are carried as integers in the script.
				valuetype = Integer.class;
				break;

			case Integer:
				type = PropType.Number;
				valuetype = Integer.class;
				break;

			case FloatingPoint:
				type = PropType.Number;
				valuetype = Decimal64.class;
				break;

			case String:
				// String properties keep the type of the current value when it is one of the four
				// known ones and fall back to String otherwise; the property type is String in
				// every branch.
				valuetype = propvc.getValueType(prop);
				if (valuetype == String.class || valuetype == Symbol.class)
					type = PropType.String;
				else if (valuetype == Integer.class || valuetype == Decimal64.class)
					type = PropType.String;
				else
				{
					type = PropType.String;
					valuetype = String.class;
				}

				// Precision is the mx bound if one was given, else the precision in the format,
				// and never below zero. For example, fmt "%.40s" without mx gives 40, mx 12 gives
				// 12, and an unparseable format gives 0.
				precision = Math.max((max != null) ? max.intValue(): extractPrecision(fmt, -1), 0);
				break;

			case Text:
				type = PropType.Text;
				valuetype = String.class;
				break;

			case ChoiceList:
				type = PropType.Symbolic;
				valuetype = Symbol.class;
				clmode = ChoiceListType.FixedSingleV;
				choicevals = parseChoiceList(context, cit, valuetype);
				break;

			case ChoiceListFunction:
				clmode = ChoiceListType.FixedSingleV;

				// The function call follows the key, for example 'chf getChoices(1)', and is
				// stored so it can be called for the choice list later.
				choiceListFunction = parseFunction(context, cit, cit.current());

				// The value type comes from the current value if the cache knows it, otherwise
				// from calling the function once and inspecting its first token.
				valuetype = propvc.getValueType(prop);
				if (valuetype == null)
					valuetype = valueTypeFromChoiceListFunction(propvc, choiceListFunction);

				if (valuetype == Symbol.class || valuetype == String.class)
					type = PropType.Symbolic;
				else
				{
					throw new InvalidPropertyTypeException(
						"property '%s' with type 'chf' cannot have value type '%s'",
						prop, valuetype.getSimpleName());
				}
				break;

			case MultiChoiceList:
				type = PropType.Symbolic;
				valuetype = Symbol.class;
				clmode = ChoiceListType.FixedMultiV;
				choicevals = parseChoiceList(context, cit, valuetype);
				break;

			case UserDefined:
				// User-defined types name a sub-type word after 'u'; the '.edit' variants select
				// OpenSingleV in place of FixedSingleV.
				String typekey = parseWord(cit, cit.current());
				switch (typekey)
				{
					case "chmat":
						type = PropType.Symbolic;
						valuetype = Symbol.class;
						clmode = ChoiceListType.FixedSingleV;
						choicevals = parseChoiceList(context, cit, valuetype);
						break;

					case "chi":
					case "chi.edit":
						type = PropType.Number;
						valuetype = Integer.class;
						clmode = typekey.endsWith(".edit") ? ChoiceListType.OpenSingleV : ChoiceListType.FixedSingleV;
						choicevals = parseChoiceList(context, cit, valuetype);
						break;

					case "chf":
					case "chf.edit":
						type = PropType.Number;
						valuetype = Decimal64.class;
						clmode = typekey.endsWith(".edit") ? ChoiceListType.OpenSingleV : ChoiceListType.FixedSingleV;
						choicevals = parseChoiceList(context, cit, valuetype);
						break;

					default:
						// unsupported user-defined types: skip their arguments and ignore the property
						type = null;
						valuetype = null;

						char c;
						// Skips quoted strings, numbers and words up to ';' or the end, so the
						// entry's text is consumed even though the property is dropped.
						while ((c = skipSpace(cit)) != ';' && c != CharacterIterator.DONE)
						{
							if (c == '"')
								Strings.gParseCString(cit, context.getFApi().getEncoding());
							else if (CType.isAsciiDigit(c) || c == '-' || c == '+')
								Strings.gParseDecimal64(cit);
							else
								parseWord(cit, c);
						}
						break;
				}
				break;

			default:
				throw new AssertionError(tkey);
		}

		if (type == null)
			return null;

		// Only the supported types reach this point; the null return above has already removed the
		// unsupported ones.
		return constructCachedProperty(type, precision, clmode, valuetype, name, min, max, fmt, choicevals, choiceListFunction);
	}

	/**
	 * Reads from c, which must already be the current character, up to whitespace, ';' or the end,
	 * and leaves the iterator on that terminator. A '"' may occur inside a word but not at its
	 * start.
	 */
	private static String parseWord(CharacterIterator cit, char c)
		throws ParseException
	{
		if (!isWordStartChar(c))
			throw newParseException(cit, "start of word expected");

		int count = 0;
		char[] name = new char[10];

		do
		{
			if (count == name.length)
				name = Arrays.copyOf(name, count + count);

			name[count++] = c;
			c = cit.next();
		} while (isWordChar(c));

		return new String(name, 0, count);
	}

	/**
	 * Parses 'name(arg, ...)' with arguments in Cobra syntax. After ')' only spaces and then ';'
	 * or the end may follow, and the ';' is left for the caller. An argument parse error is
	 * rethrown with the 'invalid function call' prefix at the same offset.
	 */
	private static Pair<String, Object[]> parseFunction(IGFContext context, CharacterIterator cit, char c)
		throws ParseException
	{
		c = skipSpace(cit, c);
		String methodName = IDCheck.parseCobraIdentifier(cit);

		c = skipSpace(cit);
		if (c != '(')
			throw newParseException(cit, "invalid function call ('(' expected after method name)");

		c = skipSpace(cit, cit.next());

		Object[] args;
		if (c == ')')
			args = new Object[0];
		else
		{
			// The argument array starts with two slots and doubles when full; it is trimmed to
			// argcount afterwards.
			Object[] as = new Object[2];
			int argcount = 0;

			try
			{
				while (true)
				{
					Object a = CobraFormat.parse(IOFMLParseContext.newInstance(context, cit), false);

					if (as.length == argcount)
						as = Arrays.copyOf(as, argcount + argcount);

					as[argcount++] = a;

					c = skipSpace(cit);
					if (c != ',')
					{
						if (c == ')')
							break;

						throw newParseException(cit, "',' or ')' expected");
					}

					// Steps past the ',' before the next argument is parsed.
					c = cit.next();
				}
			}
			catch (ParseException exc)
			{
				throw new ParseException("invalid function call (" + exc.getMessage() + ")", exc.getErrorOffset());
			}

			args = Arrays.copyOf(as, argcount);
		}

		c = skipSpace(cit, cit.next());
		if (c != ';' && c != CharacterIterator.DONE)
			throw newParseException(cit, "invalid function call (garbage after ')')");

		return new Pair<String, Object[]>(methodName, args);
	}

	/**
	 * A quoted name is read as a C string. Otherwise consecutive words are joined with single
	 * spaces up to ';', so 'Seat   height ;' gives "Seat height".
	 */
	private static String parsePropertyName(IGFContext context, CharacterIterator cit)
		throws ParseException
	{
		char c = cit.current();
		assert !CType.isAsciiSpace(c);

	    //special case: no quotes taken literally, single words taken literally
	    if (c == '"')
	    {
	      return Strings.gParseCString(cit, context.getFApi().getEncoding());
	    }

	    int count = 0;
		char[] propname = new char[32];

		while (isWordStartChar(c))
		{
			// A single space is inserted before every word except the first, however many spaces
			// separated the words in the text.
			if (count != 0)
				propname = append(propname, count++, ' ');

			do
			{
				propname = append(propname, count++, c);
				c = cit.next();
			} while(isWordChar(c));

			c = skipSpace(cit, c);
		}

		// The name must hold at least one word; an immediate ';' or end after 'n' is an error.
		if (count == 0)
			throw newParseException(cit, "property name missing after 'n'");

		return new String(propname, 0, count);
	}

	/**
	 * Consumes one default value, which is a quoted string, a number with an optional sign, or a
	 * bare word, and returns it; the caller discards the result.
	 */
	private static Object parseDefaultValue(IGFContext context, CharacterIterator cit)
		throws ParseException
	{
			char c = cit.current();
			assert !CType.isAsciiSpace(c);

			if (c == '"')
				return Strings.gParseCString(cit, context.getFApi().getEncoding());

			if (CType.isAsciiDigit(c) || c == '-' || c == '+')
				return Strings.gParseDecimal64(cit);

			if (isWordStartChar(c))
				return parseWord(cit, c);

			throw newParseException(cit, "string, number or word expected after 'd'");
	}

	/**
	 * The two tests differ only in that '"' may not start a word.
	 */
	private static boolean isWordStartChar(char c)
	{
		return c != CharacterIterator.DONE && c != ';' && c != '"' && !CType.isAsciiSpace(c);
	}

	private static boolean isWordChar(char c)
	{
		return c != CharacterIterator.DONE && c != ';' && !CType.isAsciiSpace(c);
	}

	/**
	 * Returns the possibly grown array, so callers must keep the result; the array doubles when
	 * full.
	 */
	private static char[] append(char[] a, int count, char val)
	{
		if (a.length == count)
			a = Arrays.copyOf(a, count + count);

		a[count] = val;
		return a;
	}

	/**
	 * Reads the digits after '.' in a format of the form %[-][width].digits followed by one
	 * lowercase letter that ends the string. For example, "%5.2f" gives 2 and "%.10f" gives 10,
	 * while "%.2", "%5f" and "%.2fx" give defval.
	 */
	private static int extractPrecision(String s, int defval)
	{
	    int idx = 0, len = s.length();

	    if (idx == len || s.charAt(idx++) != '%')
	      return defval;

	    if (idx < len && s.charAt(idx) == '-')
	      ++idx;

	    while (idx < len && CType.isAsciiDigit(s.charAt(idx)))
	      ++idx;

	    if (idx == len || s.charAt(idx++) != '.')
	      return defval;

	    char c;

	    if (idx == len || !CType.isAsciiDigit((c = s.charAt(idx++))))
	      return defval;

		int precision = 0 + (c - '0');

	    // The loop condition reads one character past the last digit, so when the loop stops, idx
	    // already points after that character, and the final check requires that character to be a
	    // lowercase letter ending the string.
	    while (idx < len && CType.isAsciiDigit((c = s.charAt(idx++))))
	    {
	      int npr = (precision*10 + (c - '0'));
	      precision = npr;
	    }

	    return (CType.isAsciiLower(c) && idx == len) ? precision : defval;
	}

	/**
	 * The error offset is the iterator's current index.
	 */
	private static ParseException newParseException(CharacterIterator cit, String msg)
	{
		return new ParseException(msg, cit.getIndex());
	}

	private static CachedProperty constructCachedProperty(PropType type, int precision,
		ChoiceListType clmode, Class<?> valuetype,
		String name, Decimal64 min, Decimal64 max, String fmt,
		List<ChoiceValueSpec> choicevals, Pair<String, Object[]> choiceListFunction)
	{
		int decimals = 0;
		PropValueRange vrange = null;

		try
		{
			if (type == PropType.Number)
			{
				if (valuetype == Decimal64.class)
				{
					switch (fmt)
					{
						case "@L":
							type = PropType.Length;
							break;

						case "@A":
							type = PropType.Angle;
							break;

						default:
							decimals = extractPrecision(fmt, 2);
							break;
					}
				}

				if (min != null || max != null)
					vrange = new PropValueRange(min, max);
			}
		}
		catch (IllegalArgumentException exc) {}

		PropDef propdef = new PropDef(type, precision, decimals, clmode, valuetype);
		CachedProperty cprop = new CachedProperty(propdef);
		cprop.setPropName(name);

		if (vrange != null)
			cprop.setValueRanges(Immutable.singletonList(vrange));

		// Inline choice values take precedence; the function is stored only when no inline values
		// were parsed.
		if (!choicevals.isEmpty())
			cprop.setChoiceList(choicevals);
		else if (choiceListFunction != null)
			cprop.setChoiceListFunction(choiceListFunction);

		return cprop;
	}

	private static Class<?> valueTypeFromChoiceListFunction(PropValueCache propvc,
		Pair<String, Object[]> mi)
		throws OFMLRuntimeException, OFMLRuntimeError, InvalidResultException
	{
		GFObject obj = propvc.getObject();
		String result = obj.callMethod(String.class, mi.getFirst(), mi.getSecond());
		if (Strings.gIsNullOrEmpty(result))
			throw newInvalidOFMLResultException(null, obj, mi, result);

		Class<?> valuetype;
		CharacterIterator cit = new StringCharacterIterator(result);

		char c = skipSpace(cit);
		try
		{
			if (c == '@')
			{
				parseWord(cit, cit.next());
				valuetype = Symbol.class;
			}
			else if (c == '"')
			{
				Strings.gParseCString(cit, obj.getGFContext().getFApi().getEncoding());
				valuetype = String.class;
			}
			else
			{
				parseWord(cit, cit.current());
				valuetype = String.class;
			}
		}
		catch (ParseException exc)
		{
			throw newInvalidOFMLResultException(exc, obj, mi, result);
		}

		c = cit.current();
		if (!CType.isAsciiSpace(c) && c != CharacterIterator.DONE)
			throw newInvalidOFMLResultException(null, obj, mi, result);

		return valuetype;
	}

	private static InvalidOFMLResultException newInvalidOFMLResultException(Throwable cause,
		GFObject obj, Pair<String, Object[]> mi, String result)
	{
		// The error names the choice-list function and its arguments, not a fixed method.
		String methodAndArgs = obj.formatMethodAndArgs(mi.getFirst(), mi.getSecond());
		return new InvalidOFMLResultException(cause, obj.getPath(), methodAndArgs, result);
	}

	private static char skipSpace(CharacterIterator cit)
	{
		// Both overloads return the first non-space character, starting either from the current
		// character or from c.
		return skipSpace(cit, cit.current());
	}

	private static char skipSpace(CharacterIterator cit, char c)
	{
		while (CType.isAsciiSpace(c))
			c = cit.next();

		return c;
	}

	// -----------------------------------------------------------------------------------------------------------------

	private enum SpecKey
	{
		/**
		 * Keys marked as types end an entry's attribute list and select a branch in
		 * parsePropertyType; the others are attributes.
		 */
		Key(false),
		Name(false),
		DefaultValue(false),
		MinValue(false),
		MaxValue(false),
		Format(false),

		Boolean(true),
		Integer(true),
		FloatingPoint(true),
		String(true),
		Text(true),
		ChoiceList(true),
		ChoiceListFunction(true),
		MultiChoiceList(true),
		UserDefined(true);

		final private boolean m_isType;

		SpecKey(boolean istype)
			{ m_isType = istype; }

		boolean isType()
			{ return m_isType; }
	}

	// -----------------------------------------------------------------------------------------------------------------

	private String m_cachedPropClassesLang;
	/**
	 * Holds the group descriptions for the language in m_cachedPropClassesLang, which is empty
	 * when none are cached.
	 */
	private ImmutableList<PropGroupDescr> m_cachedPropGroups;

	/**
	 * Null until the getProperties text has been parsed; then it holds the keys in text order,
	 * without unsupported types.
	 */
	private ImmutableList<Symbol> m_cachedPropKeys;
	/**
	 * Definitions by property, filled from getProperties or getPropertyDef.
	 */
	private final HashMap<Symbol, CachedProperty> m_cachedProps;
	/**
	 * An empty Optional records a lookup that found no picture for that property and value.
	 */
	private final HashMap<Pair<Symbol, Object>, Optional<ORI>> m_pictureCache;

	/**
	 * Set once getVisiblePropValues has returned and reset by clear().
	 */
	private boolean m_getVisPropValsDone;

	// -----------------------------------------------------------------------------------------------------------------

	/* package */ Property1Cache()
	{
		// m_cachedPropKeys starts null and m_getVisPropValsDone starts false, so the first queries
		// load their data from the object.
		super();

		m_cachedPropClassesLang = "";
		m_cachedPropGroups = Immutable.emptyList();

		m_cachedProps = new HashMap<>();
		m_pictureCache = new HashMap<>();
	}
}

// EOF
