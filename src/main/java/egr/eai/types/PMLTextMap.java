package egr.eai.types;

import egr.eai.util.TranslationMap;
import egr.epr.LanguageTag;
import egr.generic.LanguageMap;
import egr.generic.NullArgumentException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * A PMLTextMap is a {@link LanguageMap LanguageMap} the values of which are each one of the following:<br>
 * <ul>
 * <li>a {@link PlainText plain} text value.</li>
 * <li>a {@link IMLText markup} text value.</li>
 * </ul>
 */
public class PMLTextMap extends LanguageMap<PMLText> {
	/**
	 * An immutable and empty PMLTextMap.
	 */
	public static final PMLTextMap EMPTY = new PMLTextMap(newEntryArray(0));
	/**
	 * Constructs an empty {@code PMLTextMap}.
	 */
	public PMLTextMap() {
		super();
	}
	/**
	 * Constructs a {@code PMLTextMap} by cloning a PMLTextMap.
	 * @param base The {@code PMLTextMap} to clone.
	 */
	public PMLTextMap(PMLTextMap base) {
		super(base);
	}
	/**
	 * Constructs an empty PMLTextMap with initial capacity.
	 * @param initialCapacity The initial capacity.
	 */
	public PMLTextMap(int initialCapacity) {
		super(initialCapacity);
	}
	/**
	 * Constructs a PMLTextMap by cloning a PMLTextMap. The caller decides whether the clone will be mutable or immutable and if the
	 * map entries must be cloned.
	 * @param base The {@code PMLTextMap} to clone.
	 * @param cloneEntries {@code true} for cloning the map entries, {@code false} for simply copying the entry values.
	 * @param immutable {@code true} for initially creating an immutable map, {@code false} for creating a mutable map.
	 */
	private PMLTextMap(PMLTextMap base, boolean cloneEntries, boolean immutable) {
		super(base, cloneEntries, immutable);
	}
	private PMLTextMap(LanguageTag tag, PMLText value) {
		super(tag, value);
		// This is checked only with assertions enabled; singletonMap rejects null before reaching
		// here.
		assert value != null;
	}
	private PMLTextMap(LMEntry<PMLText>[] entryArray) {
		super(entryArray);
	}
	/**
	 * Returns a clone copy of this map. The new {@code PMLTextMap} object is immutable only if this object is immutable; the entries are
	 * cloned only if this map is mutable.
	 * @return A clone copy of this map.
	 */
	@Override
	public PMLTextMap clone() {
		// An immutable map shares its entries with the clone, which stays immutable. A mutable map
		// gets cloned entries and a mutable clone.
		var isImmutable = isImmutable();
		return new PMLTextMap(this, !isImmutable, isImmutable);
	}
	/**
	 * Returns a deep clone copy of this map. The new {@code PMLTextMap} object is immutable and each of the entries is also deep cloned only
	 * if this map is mutable. Otherwise, if this map is immutable, this object is returned. An empty mutable map yields {@link #EMPTY}.
	 * @return A deep clone copy of this map.
	 */
	@Override
	public PMLTextMap asImmutableMap() {
		// An empty mutable map yields the shared EMPTY rather than a new object.
		return isImmutable() ? this : isEmpty() ? EMPTY : new PMLTextMap(this, true, true);
	}
	/**
	 * Returns a mutable copy of this map if this map is immutable. Otherwise, if this map is mutable, this object is returned.
	 * @return A mutable map.
	 */
	@Override
	public PMLTextMap asMutableMap() {
		return isImmutable() ? new PMLTextMap(this) : this;
	}
	public void merge(PMLTextMap other, BiFunction<PMLText, PMLText, PMLText> mergeFunction) {
		// Values in this map may never be null; see nullValuesProhibited.
		mergeNoNullValues(other, mergeFunction);
	}
	protected boolean nullValuesProhibited() {
		return true;
	}
	/**
	 * Converts this PMLTextMap to a TranslationMap where all the PML text values are converted to plain String representation.
	 * @return The converted TranslationMap.
	 */
	public TranslationMap toTranslationMap() {
		// An empty map yields the shared TranslationMap.EMPTY.
		if (isEmpty())
			return TranslationMap.EMPTY;
		var map = new TranslationMap();
		// Markup is dropped because IML values pass through toPlainString, so converting back
		// produces PlainText only.
		forEach((l, t) -> map.put(l, t.toPlainString()));
		return map;
	}
	/**
	 * Converts a TranslationMap to a PMLTextMap where all the plain String values are converted to PlainText objects.
	 * @param translMap The translation map to convert.
	 * @return The converted PMLTextMap.
	 */
	public static PMLTextMap fromTranslationMap(TranslationMap translMap) {
		// Strings are wrapped as PlainText and are never parsed as markup.
		return switch (translMap.size()) {
			case 0 ->
				// empty map
				EMPTY;
			case 1 -> {
				// optimization for single-entry map
				var entry = translMap.firstEntry();
				yield singletonMap(entry.getKey(), PlainText.of(entry.getValue()));
			}
			default -> {
				// copy/convert all entries
				var newMap = new PMLTextMap(translMap.size());
				translMap.forEach((tag, text) -> newMap.put(tag, PlainText.of(text)));
				yield newMap;
			}
		};
	}
	/**
	 * Updates the message digest with this PMLTextMap.
	 * @param md [in,out] The message digest to update.
	 */
	public void mdUpdate(MessageDigest md) {
		int count = size();
		// The entry count comes first: below 0x80 as a single byte, otherwise as four bytes with
		// the top bit of the first byte set, so the two forms cannot be confused.
		if (count < 0x80)
			md.update((byte)count);
		else {
			md.update((byte)(count | 0x80));
			md.update((byte)(count >>> 7));
			md.update((byte)(count >>> 15));
			md.update((byte)(count >>> 23));
		}
		var iter = entrySetIterator();
		while (iter.hasNext()) {
			var entry = iter.next();
			// The digest depends on the order in which the map iterates its entries.
			entry.getKey().update(md);
			var text = entry.getValue();
			md.update(text.toString().getBytes(StandardCharsets.UTF_8));
			// A trailing format byte, 0 for plain and 1 for markup, makes the same text digest
			// differently in each format.
			md.update(text.isPlainText() ? (byte)0 : (byte)1);
		}
	}
	/**
	 * Returns a PMLTextMap containing {@code value} as the value of the {@code "und"} entry.
	 * @param value The PML text value of the single entry in the map.
	 * @return A PMLTextMap containing {@code value} as the value of the {@code "und"} entry.
	 */
	public static PMLTextMap singletonMap(PMLText value) {
		if (value == null)
			throw new NullArgumentException("value");
		// The single entry is keyed by LanguageTag.UNDETERMINED.
		return new PMLTextMap(LanguageTag.UNDETERMINED, value);
	}
	/**
	 * Returns a PMLTextMap containing the language {@code tag} and the associated {@code value} as the single entry in the map.
	 * @param tag The language tag of the single entry in the map.
	 * @param value The PML text value of the single entry in the map.
	 * @return A PMLTextMap containing the language {@code tag} and the associated {@code value} as the single entry in the
	 * map.
	 */
	public static PMLTextMap singletonMap(LanguageTag tag, PMLText value) {
		// The tag is checked before the value, so a call with both null reports the key.
		if (tag == null)
			throw new NullArgumentException("key");
		if (value == null)
			throw new NullArgumentException("value");
		return new PMLTextMap(tag, value);
	}
}
