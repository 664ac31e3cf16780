/*
 * Builds "plugin" access methods from calculation XML and fetches their condition records from the
 * Java plug-in named in the 'ref' attribute. read goes through newInstance, which keeps one shared
 * instance per application, name and plug-in ID, so each instance looks up its plug-in and
 * parameter set only once. On each fetch, getImplementation first resolves the plug-in and keeps
 * only the requested parameter keys that appear in s_knownKeys. getParameters then fills a map
 * with values for just those keys, prefix group by prefix. A missing plug-in or a failed parameter
 * read comes back as a single error record instead of an exception.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.IConditionRecord;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.IPluginAccessMethodImpl;
import egr.eai.basket.pricing.IPricingProcedure;
import egr.eai.basket.pricing.ParameterAccessException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IApplication;
import egr.eai.fw.IJavaPluginProxy;
import egr.eai.fw.ILogger;
import egr.eai.fw.IPlugin;
import egr.eai.fw.IPluginProxy;
import egr.eai.fw.ISession;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Translator;
import egr.eai.util.xml.XML;
import egr.eai.xml.IXMLWriter;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.SortedArraySet;
import egr.generic.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class PluginAccessMethod
extends AccessMethod
{
	/** Access method, identified by its application, name and plug-in ID. */
	private static final class MethodKey
	{
		private final IApplication m_app;
		private final String m_name;
		private final String m_ref;

		MethodKey(IApplication app, String name, String ref)
		{
			m_app = app;
			m_name = name;
			m_ref = ref;
		}

	   @Override
	   public boolean equals(Object obj)
	   {
		   if (!(obj instanceof MethodKey))
		   {
			   return false;
		   }
		   MethodKey other = (MethodKey) obj;
		   // The application is compared by identity and the name and ref by value, so two
		   // distinct application objects always give distinct keys.
		   return (m_app == other.m_app) && m_name.equals(other.m_name) && m_ref.equals(other.m_ref);
	   }

	   @Override
	   public int hashCode()
	   {
	      // The hash is built from all three fields, so keys that are equal under equals also hash
	      // equally.
	      int result = 7;
	      result = 11 * result + m_app.hashCode();
	      result = 11 * result + m_name.hashCode();
	      result = 11 * result + m_ref.hashCode();
	      return result;
	   }
	}

	/**
	 * These are the only parameter keys a plug-in may receive; getImplementation drops any other
	 * key. Each session and pricingProcedure key listed here needs a matching switch case below,
	 * or the AssertionError default is reached.
	 */
	private static final Set<String> s_knownKeys;
	static
	{
		List<String> list = Immutable.asList(
			// Session parameters
			"session.id",
			"session.locale.country",

			// Project parameters
			"project.number",
			"project.externalReferenceNumber",
			"project.customerNumber",

			// Pricing procedure parameters
			"pricingProcedure.name",
			"pricingProcedure.halfWayRoundingMode",

			// Document parameters
			"document.currency",

			// Document-Item parameters
			"item.id",
			"item.manufacturer",
			"item.series",
			"item.baseArticleNumber",
			"item.finalArticleNumber",
			"item.variantCode",
			"item.ofmlVariantCode");

		// Only contains() is used on this set.
		s_knownKeys = new LinkedHashSet<>(list);
	}

	/** Memoize an access method instance by its application, name and plug-in ID. */
	private static final Map<MethodKey, PluginAccessMethod> s_instances = new ConcurrentHashMap<>();

	private final IApplication m_app;
	private final String m_pluginId;
	/**
	 * Written last in getImplementation, after m_paramSet. A thread that reads a non-null m_impl
	 * therefore also sees the filtered parameter set. Both stay null until the plug-in has been
	 * resolved successfully.
	 */
	private volatile IPluginAccessMethodImpl m_impl;
	private SortedSet<String> m_paramSet;

	static PluginAccessMethod newInstance(IApplication app, String name, String pluginId)
	{
		MethodKey key = new MethodKey(app, name, pluginId);
		// Repeated reads of the same method share one object and so its resolved plug-in. For
		// example, name "A" with ref "p1" always maps to the same instance, while ref "p2" gets
		// its own.
		return s_instances.computeIfAbsent(key, k -> new PluginAccessMethod(app, name, pluginId));
	}


	static AccessMethod read(CalculationReader reader, String name, String qName)
	throws XMLStreamException, XMLSchemaException
	{
		XMLStreamReader in = reader.getStreamReader();
		// A missing attribute defaults to "", so the check below rejects a missing ref as well as
		// an empty one.
		String ref = XML.getAttribute(in, "ref", "");
		if (ref.isEmpty())
		{
			throw XML.newSchemaException(in, "plug-in access method requires non-empty 'ref' attribute", new Object[0]);
		}
		// The plug-in ID is the only data kept; skipping the nested content leaves the reader past
		// this element.
		XML.skipElement(in); // consume all access method data
		return newInstance(reader.getSession().getApplication(), name, ref);
	}

	/** @see IPluginAccessMethodImpl#fetchConditionRecords(String, LanguageList, Map) */
	@Override
	public List<? extends IConditionRecord> fetchConditionRecords(ISession sess, IItemCalculation item, LanguageList langPrefs)
	{
		List<? extends IConditionRecord> result;
		try
		{
			IPluginAccessMethodImpl impl = getImplementation();
			// This must follow getImplementation, because getParameters reads m_paramSet, which is
			// first set there.
			Map<String, Object> params = getParameters(sess, item);
			result = impl.fetchConditionRecords(getName(), langPrefs, params);
		}
		catch (PluginNotAvailableException ex)
		{
			// %1 takes the access method name, and %2 takes the reason, such as "not found" or
			// "disabled".
			String errorText = i18n("Plugin required by access method '%1' is not available (%2)")
				.arg(getName(), ex.getMessage())
				.toString();
			// The failure becomes a one-element list holding an error record. An
			// IllegalStateException or NullPointerException from the steps above is not caught
			// here and propagates.
			result = Immutable.singletonList(ConditionRecord.newErrorRecord(errorText));
		}
		catch (ParameterAccessException ex)
		{
			String errorText = i18n("access method parameter access failed (%1)")
				.arg(ex.getMessage())
				.toString();
			result = Immutable.singletonList(ConditionRecord.newErrorRecord(errorText));
		}
		return result;
	}

	// --- private ------------------------------------------------------------

	private PluginAccessMethod(IApplication app, String name, String pluginId)
	{
		super(name);
		assert app != null;
		assert !Strings.gIsNullOrEmpty(pluginId);

		m_app = app;
		m_pluginId = pluginId;
	}

	@Override
	String getType()
	{
		return "plugin";
	}

	@Override
	boolean isBuiltin()
	{
		return false;
	}

	@Override
	protected void writeAttributes(IXMLWriter out)
	throws IOException
	{
		out.attribute("ref", m_pluginId);
	}

	private IPluginAccessMethodImpl getImplementation()
	throws PluginNotAvailableException
	{
		// Fast path: after the first success this method costs one volatile read.
		IPluginAccessMethodImpl impl = m_impl;
		if (impl != null)
		{
			return impl;
		}

		// Every failure below throws before m_impl is assigned, so the next fetch repeats the
		// lookup.
		IPluginProxy proxy = m_app.getPluginManager().getPlugin(m_pluginId);
		if (proxy == null)
		{
			throw new PluginNotAvailableException("not found");
		}
		if (!(proxy instanceof IJavaPluginProxy))
		{
			throw new PluginNotAvailableException("not a Java-plug-in");
		}
		IJavaPluginProxy javaProxy = (IJavaPluginProxy)proxy;
		IPlugin pluginObject = javaProxy.getImplementation();
		if (pluginObject == null)
		{
			// A null implementation is blamed first on being disabled, then on not being loaded.
			// If the plug-in is enabled and loaded but still has no implementation, an
			// IllegalStateException is thrown, which fetchConditionRecords does not turn into an
			// error record.
			if (!javaProxy.isEnabled())
			{
				throw new PluginNotAvailableException("disabled");
			}
			if (!javaProxy.isLoaded())
			{
				throw new PluginNotAvailableException("not loaded (reason unknown)");
			}
			throw new IllegalStateException(String.format(Locale.ROOT, "Java-plug-in '%s' loaded, but no implementation available", m_pluginId));
		}
		if (!(pluginObject instanceof IPluginAccessMethodImpl))
		{
			throw new PluginNotAvailableException("plug-in does not implement %s", IPluginAccessMethodImpl.class);
		}

		impl = (IPluginAccessMethodImpl)pluginObject;

		// Filter for supported/used keys
		SortedArraySet supportedKeys = new SortedArraySet(impl.getParameterSet(getName()));
		// Unknown keys are removed in place and logged one by one. For example, a request for
		// "item.id" and "item.color" logs "item.color" and keeps only "item.id".
		for (Iterator<String> iter = supportedKeys.iterator(); iter.hasNext(); )
		{
			String key = iter.next();
			if (!s_knownKeys.contains(key))
			{
				ILogger logger = (ILogger)Logger.get(m_app, LOG_FACILITY.get());
				logger.info(
					"plug-in '%s' requests unknown parameter '%s' for access method '%s' (will be ignored)",
					m_pluginId,
					key,
					getName());
				iter.remove();
			}
		}
		m_paramSet = supportedKeys;
		m_impl = impl;

		return impl;
	}

	/**
	 * Returns a map of parameter/value pairs, describing the item (and its
	 * context) for which to fetch condition records. The parameter values are
	 * only accessed if the plug-in requested the respective parameter.
	 */
	private Map<String, Object> getParameters(ISession session, IItemCalculation item)
	throws ParameterAccessException
	{
		// The map holds only keys the plug-in requested, so it is empty if none were requested.
		// The prefix groups are disjoint, so the call order below only decides which failure
		// surfaces first.
		HashMap<String, Object> map = new HashMap<>();
		IDocumentCalculation doc = item.getDocumentCalculation();

		addSessionParameters(session, map);
		addProjectParameters(doc, map);
		addPricingProcedureParameters(item, map);
		addDocumentParameters(doc, map);
		addItemParameters(item, map);

		return map;
	}

	// --- Session parameters -------------------------------------------------

	private void addSessionParameters(ISession session, HashMap<String, Object> map)
	{
		// The two bounds differ only in their last character, '.' and '/', which are adjacent. In
		// String order the range therefore holds exactly the keys starting with "session.":
		// "session.id" falls inside, while "sessionX" lies past the end.
		Set<String> set = m_paramSet.subSet("session.", "session/");
		if (set.isEmpty())
		{
			return;
		}
		for (String key : set)
		{
			Object value;
			switch (key)
			{
			case "session.id":
				value = session.getSessionId();
				break;
			case "session.locale.country":
				value = session.getLocale().getCountry();
				break;
			// This is reachable only if s_knownKeys gains a session key without a case here.
			default:
				throw new AssertionError(key);
			}
			// A null value throws NullPointerException, which fetchConditionRecords does not
			// catch.
			map.put(key, Objects.requireNonNull(value));
		}
	}

	// --- Pricing procedure parameters ---------------------------------------

	private void addPricingProcedureParameters(ICalculation item, HashMap<String, Object> map)
	{
		Set<String> set = m_paramSet.subSet("pricingProcedure.", "pricingProcedure/");
		if (set.isEmpty())
		{
			return;
		}

		// The pricing procedure is read only when at least one of its keys was requested.
		IPricingProcedure pricing = item.getPricingProcedure();

		for (String key : set)
		{
			Object value;
			switch (key)
			{
			case "pricingProcedure.name":
				value = pricing.getName();
				break;

			case "pricingProcedure.halfWayRoundingMode":
				value = pricing.getHalfWayRoundingMode();
				break;
			default:
				throw new AssertionError(key);
			}
			map.put(key, Objects.requireNonNull(value));
		}
	}

	// --- Project parameters -------------------------------------------------

	private void addProjectParameters(IDocumentCalculation doc, HashMap<String, Object> map)
	throws ParameterAccessException
	{
		Set<String> set = m_paramSet.subSet("project.", "project/");
		if (set.isEmpty())
		{
			return;
		}
		for (String key : set)
		{
			// The document supplies the project values; a ParameterAccessException thrown here
			// becomes an error record in fetchConditionRecords.
			Object value = doc.getAccessMethodParameter(key);
			map.put(key, Objects.requireNonNull(value));
		}
	}

	// --- Document parameters ------------------------------------------------

	private void addDocumentParameters(IDocumentCalculation doc, HashMap<String, Object> map)
	throws ParameterAccessException
	{
		Set<String> set = m_paramSet.subSet("document.", "document/");
		if (set.isEmpty())
		{
			return;
		}
		for (String key : set)
		{
			// Keys such as "document.currency" are resolved by the document itself.
			Object value = doc.getAccessMethodParameter(key);
			map.put(key, Objects.requireNonNull(value));
		}
	}

	// --- Document-Item parameters -------------------------------------------

	private void addItemParameters(IItemCalculation item, HashMap<String, Object> map)
	throws ParameterAccessException
	{
		Set<String> set = m_paramSet.subSet("item.", "item/");
		if (set.isEmpty())
		{
			return;
		}
		for (String key : set)
		{
			// Item values come from the item rather than from its document.
			Object value = item.getAccessMethodParameter(key);
			map.put(key, Objects.requireNonNull(value));
		}
	}

	// --- message strings ----------------------------------------------------

	private static MsgStr i18n(String text)
	{
		// Messages are translated in the scope of this class.
		return Translator.i18n(PluginAccessMethod.class, text);
	}
}
