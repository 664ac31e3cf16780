/*
 * Looks up translations of messages by the requesting class name and source text, in static caches
 * that are filled lazily per package. i18n first resets the caches whenever the default locale
 * object differs from the one last seen. On a cache miss it loads the package's catalogs once and
 * retries the lookup. Loading reads up to three resource files from base to most specific, so
 * later files overwrite earlier entries. loadCatalog, loadContext and loadMessage descend through
 * the ts, context and message levels and skip unknown elements by counting nesting depth.
 */
package egr.eai.util;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.util.xml.XML;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A very simple translations engine.
 * <p/>
 * The translation catalogs (XML) with the translations for supported languages are loaded as resources
 * from the package of the class that makes use of the Translator engine:
 * <pre>
 * your/package/messages.xml
 * your/package/messages_&lt;language&gt;.xml
 * your/package/messages_&lt;language&gt;_&lt;country&gt;.xml
 * </pre>
 */
public class Translator
{
	/**
	 * Used only for logging load failures; while it is null, load errors are silently ignored.
	 */
	private static IApplication s_app;
	private static Locale          s_locale;
	/**
	 * Catalog file names for the current locale, in load order; initLocale sets them, and the
	 * first i18n call triggers it because s_locale starts as null.
	 */
	private static String[]        s_msgXmlNames;

	private static final Map<Key, String>  s_translations   = new HashMap<>();
	private static final Set<String>       s_loadedPackages = new HashSet<>();

	// Empty
	private Translator()
	{
	}

	public static void setApplication(IApplication application)
	{
		s_app = application;
	}

	public static MsgStr i18n(Class<?> sourceArtifact, String message)
	{
		// The reference comparison detects any replacement of the default locale, and initLocale
		// then drops all cached translations and loaded-package marks.
		if (s_locale != Locale.getDefault())
			initLocale();

		// The context is the fully qualified class name, so a catalog's context name must match it
		// exactly for a translation to be found.
		var context = sourceArtifact.getName();
		var key = new Key(context, message);

		for (;;)
		{
			var translation = s_translations.get(key);

			if (translation != null)
				return new MsgStr(translation);

			var packageName = sourceArtifact.getPackage().getName();

			if (s_loadedPackages.contains(packageName))
				return new MsgStr(message); // translation not found

			// Marking the package before loading makes the second pass of the loop return the
			// untranslated message when loading found nothing or failed, so the loop runs at most
			// twice.
			s_loadedPackages.add(packageName);
			loadTranslationsForPackage(sourceArtifact, packageName);

			// try again with the loaded translations...
		}
	}


	// - Privates ----------------------------------------------------------------------------------------

	private static ILogger log()
	{
		return Logger.get(s_app, LOG_FACILITY.get());
	}

	private static void loadTranslationsForPackage(Class<?> sourceArtifact, String packageName)
	{
		var classLoader = sourceArtifact.getClassLoader();

		// Classes without a class loader get no catalogs, so their messages stay untranslated.
		if (classLoader == null)
			return;

		var basePath = getPackagePath(packageName);

		for (var msgXmlName : s_msgXmlNames)
		{
			var resPath = basePath + msgXmlName;
			var xmlInput = classLoader.getResourceAsStream(resPath);

			if (xmlInput != null)
			{
				try
				{
					var reader = XML.newXMLStreamReader(resPath, xmlInput);

					readLoop:
					while (reader.hasNext())
					{
						// Only a ts root element is accepted; any other element name stops the
						// file with an error that is logged, while entries already stored from it
						// stay in the cache.
						switch (reader.next())
						{
							case XMLStreamConstants.START_ELEMENT:
							{
								var elemName = reader.getLocalName();

								if (!elemName.equals("ts"))
									throw new XMLStreamException(String.format("<ts> expected, got <%s>", elemName), reader.getLocation());

								loadCatalog(reader);
								break;
							}
							case XMLStreamConstants.END_DOCUMENT:
								break readLoop;
						}
					}
				}
				catch (XMLStreamException err)
				{
					if (s_app != null)
						log().errp(err, "failed to load '%s'", resPath);
				}
			}
		}
	}

	private static void initLocale()
	{
		s_locale = Locale.getDefault();
		s_translations.clear();
		s_loadedPackages.clear();
		var language = s_locale.getLanguage();

		if (language.isEmpty())
		{
			s_msgXmlNames = new String[] {"/messages.xml"};
			return;
		}

		var country = s_locale.getCountry();

		if (country.isEmpty())
		{
			s_msgXmlNames = new String[] {"/messages.xml", "/messages_" + language + ".xml"};
		}
		else
		{
			// For example, locale de_CH loads "/messages.xml", then "/messages_de.xml", then
			// "/messages_de_CH.xml", and the country file wins on duplicate keys.
			s_msgXmlNames = new String[] {"/messages.xml", "/messages_" + language + ".xml", "/messages_" + language + '_' + country + ".xml"};
		}
	}

	private static String getPackagePath(String name)
	{
		// Turns a dotted package name into a slash path, for example "a.b.c" into "a/b/c", to
		// which the catalog names with a leading slash are appended.
		var pathItems = Strings.gSplit(name, '.');
		var builder = new StringBuilder(name.length());

		for (var i = 0; i < pathItems.length; i++)
		{
			if (i != 0)
				builder.append('/');

			builder.append(pathItems[i]);
		}

		return builder.toString();
	}

	private static void loadCatalog(XMLStreamReader reader) throws XMLStreamException
	{
		var nestingLevel = 0;

		for (;;)
		{
			// At depth zero nextTag skips whitespace between tags. Inside unknown elements, next
			// is used so their text and other events pass through the switch unhandled.
			var iEvent = (nestingLevel == 0) ? reader.nextTag() : reader.next();

			switch (iEvent)
			{
				case XMLStreamConstants.START_ELEMENT:
				{
					var elemName = reader.getLocalName();

					if (elemName.equals("context"))
						loadContext(reader);
					else
						++nestingLevel;
					break;
				}
				case XMLStreamConstants.END_ELEMENT:
				{
					// The end tag seen at depth zero is the closing tag of ts itself, which ends
					// the catalog.
					if (nestingLevel-- == 0)
						return;
					break;
				}
			}
		}
	}

	private static void loadContext(XMLStreamReader reader) throws XMLStreamException
	{
		var nestingLevel = 0;
		String context = null;

		for (;;)
		{
			var iEvent = (nestingLevel == 0) ? reader.nextTag() : reader.next();

			switch (iEvent)
			{
				case XMLStreamConstants.START_ELEMENT:
				{
					switch (reader.getLocalName())
					{
						case "name":
							// The name sets the context for every message that follows within this
							// context element. A message before any name passes a null context,
							// and Key rejects it with NullArgumentException.
							context = reader.getElementText();
							break;

						case "message":
							loadMessage(reader, context);
							break;

						default:
							++nestingLevel;
							break;
					}
					break;
				}
				case XMLStreamConstants.END_ELEMENT:
				{
					if (nestingLevel-- == 0)
						return;
					break;
				}
			}
		}
	}

	private static void loadMessage(XMLStreamReader reader, String context) throws XMLStreamException
	{
		var nestingLevel = 0;
		String source = null;
		String translation = null;

		for (;;)
		{
			var iEvent = (nestingLevel == 0) ? reader.nextTag() : reader.next();

			switch (iEvent)
			{
				case XMLStreamConstants.START_ELEMENT:
				{
					switch (reader.getLocalName())
					{
						case "source":
							source = reader.getElementText();
							break;

						case "comment":
							reader.getElementText(); // comments are skipped
							break;

						case "translation":
							translation = reader.getElementText();
							break;

						default:
							++nestingLevel;
							break;
					}
					// Each handled start tag, and each end tag of a skipped element, continues the
					// loop; only the end tag at depth zero, the closing message tag, reaches the
					// break below.
					continue;
				}
				case XMLStreamConstants.END_ELEMENT:
				{
					if (nestingLevel-- == 0)
						break;

					continue;
				}
				default:
					continue;
			}

			break;
		}

		// Both source and translation are required per message; if either appears twice, the last
		// one read wins.
		if (source == null)
			throw new XMLStreamException("<source> missing", reader.getLocation());

		if (translation == null)
			throw new XMLStreamException("<translation> missing", reader.getLocation());

		// A later entry with the same context and source replaces an earlier one, which is how
		// more specific locale files override the base catalog.
		s_translations.put(new Key(context, source), translation);
	}


	// - Nested Types ------------------------------------------------------------------------------------

	private static final class Key
	{
		final String context;
		final String source;

		Key(String context, String source)
		{
			if (context == null)
				throw new NullArgumentException("context");

			if (source == null)
				throw new NullArgumentException("source");

			this.context = context;
			this.source = source;
		}

		@Override
		public boolean equals(Object other)
		{
			if (!(other instanceof Key otherKey))
				return false;

			return context.equals(otherKey.context) && source.equals(otherKey.source);
		}

		@Override
		public int hashCode()
		{
			var m = 37;
			// Mixes both fields so that keys equal under equals hash alike. It evaluates to 37 ×
			// (111 + context hash) + source hash.
			return m * (m * 3 + context.hashCode()) + source.hashCode();
		}
	}
}
