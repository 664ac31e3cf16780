/*
 * Keeps translated strings keyed by language tag, with null values rejected, and moves them
 * between mutable and frozen forms, XML elements and message digests. clone, asImmutableMap and
 * asMutableMap choose between returning this, the shared EMPTY instance or a copy, depending on
 * whether the map is frozen. The write methods emit one single-line element per entry, omitting
 * the lang attribute for undetermined languages. readElement does the reverse for one element.
 * mdUpdate feeds size, keys and values into a digest in iteration order.
 */
package egr.eai.util;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.LanguageTag;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Map of language tags to translated strings.
 *
 * @see egr.epr.LanguageTag
 */
public final class TranslationMap extends LanguageMap<String>
{
	/**
	 * Shared empty instance built from a zero-length entry array; asImmutableMap and wrap hand it
	 * out in place of new empty maps.
	 */
	public static final TranslationMap EMPTY = new TranslationMap(newEntryArray(0));

	public TranslationMap()
	{
	}

	public TranslationMap(TranslationMap map)
	{
		super(map);
	}

	public TranslationMap(int initialCapacity)
	{
		super(initialCapacity);
	}

	private TranslationMap(TranslationMap otherMap, boolean deepCopy, boolean frozen)
	{
		super(otherMap, deepCopy, frozen);
	}

	private TranslationMap(LanguageTag key, String value)
	{
		super(key, value);
		assert value != null;
	}

	private TranslationMap(LMEntry<String>[] map)
	{
		super(map);
	}

	@Override
	public TranslationMap clone()
	{
		// A frozen copy stays frozen and is built with deepCopy false; a mutable copy is built
		// with deepCopy true and stays mutable.
		var isFrozen = isImmutable();
		return new TranslationMap(this, !isFrozen, isFrozen);
	}

	@Override
	public TranslationMap asImmutableMap()
	{
		TranslationMap map;

		// A frozen map is returned as is, an empty one becomes the shared EMPTY, and only a
		// non-empty mutable map is copied into a new frozen map.
		if (isImmutable())
			map = this;
		else if (isEmpty())
			map = TranslationMap.EMPTY;
		else
			map = new TranslationMap(this, true, true);

		return map;
	}

	@Override
	public TranslationMap asMutableMap()
	{
		// A frozen map yields a new mutable copy through the copy constructor, while a mutable map
		// returns itself, so callers may end up changing the original.
		return isImmutable() ? new TranslationMap(this) : this;
	}

	@Override
	public TranslationMap freeze()
	{
		return (TranslationMap)super.freeze();
	}

	public void merge(TranslationMap otherMap, final BiFunction<String, String, String> mergeFunction)
	{
		mergeNoNullValues(otherMap, mergeFunction);
	}

	public void write(IXMLWriter writer, String elemTag) throws IOException
	{
		if (isEmpty())
			return;

		for (var i = entrySetIterator(); i.hasNext();)
		{
			writer.startElement(elemTag, ElementFormat.SingleLine);
			var elem = i.next();
			var lang = elem.getKey();

			// The undetermined tag is also what readElement uses when the attribute is missing, so
			// leaving it out lets the element read back to the same key.
			if (!lang.isUndetermined())
				writer.attribute("lang", lang.toString());

			writer.characters(elem.getValue());
			writer.endElement();
		}
	}

	public void write(IXMLWriter writer, Function<LanguageTag, String> elemTagSelector) throws IOException
	{
		if (isEmpty())
			return;

		for (var i = entrySetIterator(); i.hasNext();)
		{
			var elem = i.next();
			var lang = elem.getKey();
			// The selector decides the element name per language; an empty result skips that entry
			// entirely.
			var elemTag = elemTagSelector.apply(lang);

			if (!elemTag.isEmpty())
			{
				writer.startElement(elemTag, ElementFormat.SingleLine);

				if (!lang.isUndetermined())
					writer.attribute("lang", lang.toString());

				writer.characters(elem.getValue());
				writer.endElement();
			}
		}
	}

	/**
	 * Writes the entries in reverse order. ISO 639 alpha-2 compatible languages use the first element tag,
	 * all others the second one (skipped if it is empty).
	 */
	public void writeReverse(IXMLWriter writer, String elemTagISO639Alpha2Compatible, String elemTagOther) throws IOException
	{
		if (isEmpty())
			return;

		// With a null second tag every entry uses the first tag. With an empty second tag, entries
		// whose language is not ISO 639 alpha-2 compatible are dropped.
		if (elemTagOther == null)
			elemTagOther = elemTagISO639Alpha2Compatible;

		for (final var i = reverseEntrySetIterator(); i.hasNext();)
		{
			var elem = i.next();
			var lang = elem.getKey();
			String elemTag;

			if (lang.isISO639Alpha2Compatible())
			{
				elemTag = elemTagISO639Alpha2Compatible;
			}
			else if (elemTagOther.isEmpty())
			{
				continue;
			}
			else
			{
				elemTag = elemTagOther;
			}

			writer.startElement(elemTag, ElementFormat.SingleLine);

			if (!lang.isUndetermined())
				writer.attribute("lang", lang.toString());

			writer.characters(elem.getValue());
			writer.endElement();
		}
	}

	public void readElement(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException
	{
		// Precondition: the reader must be positioned on the start tag of the element to read.
		assert reader.isStartElement();

		// A missing lang attribute maps to LanguageTag.UNDETERMINED.
		var lang = XML.getAttribute(reader, "lang", XML.languageTagParser(), LanguageTag.UNDETERMINED);

		// putIfAbsent keeps the first value for a tag, so a second element with the same language
		// fails with a schema exception instead of replacing it.
		if (putIfAbsent(lang, XML.readElementText(reader)) != null)
			throw XML.newSchemaException(reader, "duplication language tag '%s'", lang);
	}

	public void mdUpdate(MessageDigest md)
	{
		var hash = size();

		// The entry count is written as one byte when below 128, otherwise as a byte with the high
		// bit set followed by three shifted bytes. For example, size 200 gives 0xC8, then 0x01,
		// 0x00, 0x00.
		if (hash < 0x80)
		{
			md.update((byte)hash);
		}
		else
		{
			md.update((byte)(hash | 0x80));
			md.update((byte)(hash >>> 7));
			md.update((byte)(hash >>> 15));
			md.update((byte)(hash >>> 23));
		}

		for (var i = entrySetIterator(); i.hasNext();)
		{
			var e = i.next();
			e.getKey().update(md);
			md.update(e.getValue().getBytes(StandardCharsets.UTF_8));
			// A zero byte follows each UTF-8 value and marks where it ends in the digest input.
			md.update((byte)0);
		}
	}


	// - Static Methods ---------------------------------------------------------------------------

	/** Returns a translation map with a single, fixed key-value-pair (UNDETERMINED,value). */
	public static TranslationMap singletonMap(String value)
	{
		if (value == null)
			throw new NullArgumentException("value");

		return new TranslationMap(LanguageTag.UNDETERMINED, value);
	}

	/** Returns a translation map with a single, fixed key-value-pair. */
	public static TranslationMap singletonMap(LanguageTag key, String value)
	{
		if (key == null)
			throw new NullArgumentException("key");

		if (value == null)
			throw new NullArgumentException("value");

		return new TranslationMap(key, value);
	}

	/**
	 * Wraps a single value into a translation map.
	 * <p/>
	 * It uses the {@link #EMPTY} object if the string is empty, or returns <em>null</em> if the string
	 * reference is <em>null</em>.
	 */
	public static TranslationMap wrap(String value)
	{
		// A null string yields null, an empty string yields the shared EMPTY, and any other string
		// yields a singleton keyed by UNDETERMINED.
		return value == null ? null : value.isEmpty() ? TranslationMap.EMPTY : singletonMap(value);
	}

	protected boolean nullValuesProhibited()
	{
		return true;
	}
}
