package egr.eai.util;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.Checksum;
import egr.generic.Algorithm;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.SortedArrayMap;
import egr.generic.Strings;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Set of all translations (or instances) of a translatable string. The language code
 * must be a two character ISO 639-1 code and is case sensitive.
 */
public final class TrStrSet implements Cloneable {
    public final static String DEFAULT_LANG     = "";
    /**
     * A code packs into a short with the first char in the high byte, e.g. "de" is 0x6465. 0 is
     * below every other non-negative id, so a default entry sorts first.
     */
    private final static short DEFAULT_LANG_ID  = 0;

    /**
     * Entries 0..m_size-1 are sorted strictly ascending by langId, one per language; m_data may be
     * null while m_size is 0. Entries are immutable, so arrays may share them.
     */
    private Entry[] m_data;
    private int     m_size;

    public TrStrSet() {}

    public TrStrSet(Map<String, String> tss) throws IllegalArgumentException, NullPointerException {
        final int size = tss.size();
        if(size != 0) {
            // Capacity is rounded up to a power of two, e.g. 5 entries get 8 slots.
            final Entry[] data = new Entry[Algorithm.gRoundUpToPowerOf2(size)];
            int xDst = 0;
            for(Map.Entry<String, String> xSrc : tss.entrySet()) {
                final short langId = mkLangId(xSrc.getKey());
                if(langId < 0)
                    throw new IllegalArgumentException("invalid ISO 639-1 code");
                final String str = Objects.requireNonNull(xSrc.getValue());
                data[xDst++] = new Entry(langId, str);
            }
            // A SortedMap may already yield ascending ids, which lets the sort be skipped; its
            // comparator may order keys differently, so the order is still checked.
            if(!(tss instanceof SortedMap) || !isSorted(data, xDst)) {
                Arrays.sort(data, 0, xDst, (a, b) -> Short.compare(a.langId, b.langId));
                assert isSorted(data, xDst);
            }

            m_data = data;
            m_size = xDst;
        }
    }

    private TrStrSet(TrStrSet other) {
        final Entry[] data = other.m_data;
        // Only the array is copied; the immutable entries are shared.
        m_data = data != null ? data.clone() : null;
        m_size = other.m_size;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof TrStrSet tss))
            return false;
        // Both sides keep the same sorted order, so an element-wise comparison up to m_size
        // decides equality; slots beyond it are ignored.
        if(this != tss) {
            final int size = m_size;
            if(size != tss.m_size)
                return false;
            final var l = m_data;
            final var r = tss.m_data;
            for(int i = 0; i < size; ++i)
                if(!l[i].equals(r[i]))
                    return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int size = m_size;
        // Consistent with equals: only the first m_size entries contribute.
        if(size == 0)
            return 0;
        int hc = 1;
        final var data = m_data;
        for(int i = 0; i < size; ++i)
            hc = 31 * hc + data[i].hashCode();
        return hc;
    }

    @Override
    public TrStrSet clone() { return new TrStrSet(this); }

    public boolean isNull() { return m_size == 0; }

    /**
     * Returns true
     * <li> if the set is null, or
     * <li> if the set contains only a string for the "undefined" language with an empty string value.
     * */
    public boolean isEmpty() {
        final int size = m_size;
        if(size == 0)
            return true;
        else if(size != 1)
            return false;
        else { // look at the one and only element:
            final var entry = m_data[0];
            return entry.langId == DEFAULT_LANG_ID && entry.str.isEmpty();
        }
    }

    public int getSize() { return m_size; }

    public String getLang(int idx) {
        if(idx < 0 || idx >= m_size)
            throw new IndexOutOfBoundsException("idx: out of range");
        return m_data[idx].getLang();
    }

    /**
     * Return the idx-th translation.
     *
     * @throws IndexOutOfBoundsException
     */
    public String getStr(int idx) {
        if(idx < 0 || idx >= m_size)
            throw new IndexOutOfBoundsException("idx: out of range");
        return m_data[idx].str;
    }

    /**
     * Return the translation for a given language (specified by an ISO 639-1 language code);
     * if no such translation exists, the translation for the default language
     * <tt>DEFAULT_LANG_ID</tt> is returned, or an empty string if that is not present either.
     */
    public String get(String lang) { return Strings.gEnsureNonNull(_get(lang, true)); }

    /**
     * Return the translation for a given language (specified by an ISO 639-1 language code)
     * or an empty string if no such translation exists and <tt>useDefault</tt>
     * is false or if the default is not defined; if the default is defined
     * and no translation for the specified language exists, the translation for the
     * default language <tt>DEFAULT_LANG_ID</tt> is returned instead.
     */
    public String get(String lang, boolean useDefault) { return Strings.gEnsureNonNull(_get(lang, useDefault)); }

    /**
     * Return the text for a given list of languages.
     *
     * <p>
     * The first language for which a translation exists is used.
     */
    public String get(LanguageList languages) {
        // Languages are tried in list order, with no fallback to the default language; they are
        // not validated, so each must be empty or hold at least two chars.
        Entry foundPrefEntry = null;
        for(String lang : languages) {
            final short langId = _mkLangId(lang);
            final Entry entry = lookupEntry(langId);
            if(entry != null) {
                foundPrefEntry = entry;
                break;
            }
        }
        return foundPrefEntry != null ? foundPrefEntry.str : "";
    }

    /**
     * Returns <tt>true</tt> iff a string for a given language is in the set, or, if <tt>useDefault</tt>
     * is set, a string for the default language (the undefined language with language id
     * <tt>DEFAULT_LANG_ID</tt>) is present. See the {@code get(String, boolean)} method for a detailed
     * description of the latter.
     *
     * @throws  NullArgumentException  If <tt>lang</tt> is null!
     */
    public boolean contains(String lang, boolean useDefault) { return _get(lang, useDefault) != null; }

    public boolean containsAll(TrStrSet other) {
        final int sizeRef = other.m_size;
        if(sizeRef == 0)
            return true;
        final int sizeCmp = m_size;
        if(sizeCmp < sizeRef)
            return false;

        final var dataRef = other.m_data;
        final var dataCmp = m_data;
        // Both arrays are sorted, so one linear walk suffices; every entry of other must appear
        // here with an equal string.
        for(int iRef = 0, iCmp = 0; iRef < sizeRef; ) {
            if(iCmp == sizeCmp) return false; // can't compare any further because there are no elements left
            final var eltRef = dataRef[iRef];
            final var eltCmp = dataCmp[iCmp];
            final int comp = Short.compare(eltRef.langId, eltCmp.langId);
            if(comp < 0)
                return false; // iRef-th elt of ref doesn't appear in cmp! (elts are sorted by lang!)
            else if(comp > 0) {
                ++iCmp; // eltCmp is smaller than iRef-th elt of ref, so continue with iCmp + 1 (and same iRef)
            }
            else {
                // langIds equal: if the strings are different this cmp is not a superset of ref!
                if(!eltRef.str.equals(eltCmp.str))
                    return false;
                // (otherwise compare the next language code)
                ++iRef; ++iCmp;
            }
        }
        return true;
    }

    public boolean hasConflictingEntries(TrStrSet tss) {
        final int lSize = m_size;
        final int rSize = tss.m_size;
        final var lData = m_data;
        final var rData = tss.m_data;
        int iL = 0;
        int iR = 0;
        // A language present on only one side is no conflict; only a shared language with
        // differing strings is.
        while(iL < lSize && iR < rSize) {
            final var lElt = lData[iL];
            final var rElt = rData[iR];
            final int comp = Short.compare(lElt.langId, rElt.langId);
            if(comp == 0) {
                // language ids are equal, so if the strings are not, we have a problem:
                if(!lElt.str.equals(rElt.str))
                    return true;
                ++iL; ++iR;
            }
            else if(comp < 0) // lVal is less than rVal -> no match -> continue with next lVal
                ++iL;
            else
                ++iR;
        }
        return false;
    }

    private String _get(String lang, boolean useDefault) {
        // A null lang throws. An invalid code yields -1, which lookupEntry never finds, so with
        // useDefault it still falls back to the default entry.
        final short langId = mkLangId(lang);
        var entry = lookupEntry(langId);
        if(entry == null) {
            // Retrying with the default id would only repeat the failed lookup.
            if(useDefault && langId != DEFAULT_LANG_ID)
                entry = lookupEntry(DEFAULT_LANG_ID);
            if(entry == null) // still none?
                return null;
        }
        return entry.str;
    }

    public void clear() {
        m_data = null;
        m_size = 0;
    }

    /** Replace an existing string for the specified language with another, or add one. */
    public void set(String lang, String str) {
        final short langId = mkLangId(lang);
        if(langId < 0)
            throw new IllegalArgumentException("lang: not a valid ISO 639-1 code");
        if(str == null)
            throw new NullArgumentException("str");
        // A negative result is the complement of the insertion point that keeps the order, e.g. -3
        // means insert at index 2.
        final int idx = lookupIndex(langId);
        if(idx < 0)
            insertAt(~idx, new Entry(langId, str));
        else
            m_data[idx] = new Entry(langId, str);
    }

    /** Reset an existing string for the specified language. */
    public void reset(String lang) {
        final short langId = mkLangId(lang);
        if(langId < 0)
            throw new IllegalArgumentException("lang: not a valid ISO 639-1 code");
        final int idx = lookupIndex(langId);
        if(idx >= 0) {
            final var data = m_data;
            final int oldSz = m_size--;
            // Shifts the tail one slot left; the vacated last slot is cleared so the array keeps
            // no reference to the removed entry.
            System.arraycopy(data, idx + 1, data, idx, oldSz - 1 - idx);
            data[oldSz-1] = null;
        }
    }

    /**
     * Insert a string for a specified language <em>if</em> no string for that language
     * has been set yet. Returns the old string if a value was already present before,
     * <code>null</code> otherwise.
     *
     * @throws IllegalArgumentException
     */
    public String insert(String lang, String str) {
        final short langId = mkLangId(lang);
        if(langId < 0)
            throw new IllegalArgumentException("lang: not a valid ISO 639-1 code");
        if(str == null)
            throw new NullArgumentException("str");

        final int idx = lookupIndex(langId);
        // An existing string is left unchanged and returned.
        if(idx >= 0)
            return m_data[idx].str;

        insertAt(~idx, new Entry(langId, str));
        return null;
    }

    public void copy(TrStrSet src) {
        if(this == src)
            return;

        var dData = m_data;
        final var sData = src.m_data;
        final int size = src.m_size;

        if(size == 0)
            m_data = null;
        else {
            // The own array is reused when it is big enough; its tail beyond size is cleared so it
            // keeps no stale entries. The entries are shared with src.
            if(dData == null || dData.length < size) {
                final int capacity = Algorithm.gRoundUpToPowerOf2(size);
                m_data = dData = new Entry[capacity];
            }
            else {
                // fill the tail with nulls
                Arrays.fill(dData, size, dData.length, null);
            }
            System.arraycopy(sData, 0, dData, 0, size);
        }
        m_size = size;
    }

    /**
     * Merge another string map into this map. If two strings for the same language
     * differ, the value in this map is <em>not</em> modified!
     *
     * @param  values  Strings that will be inserted if none for the same language is present in this object.
     */
    public void merge(TrStrSet values) {
        if(this == values)
            return; // NOP!

        final int size = values.m_size;
        if(size == 0)
            return;

        final var vData = values.m_data;
        final int cnt0 = m_size;
        if(cnt0 == 0) {
            // The entries are shared; later changes only replace slots in this copy.
            m_data = vData.clone();
            m_size = size;
            return;
        }

        final var cData = m_data; // elements of this object
        // The first pass records, for each value, the index in this array before which it goes; -1
        // marks a language already present. The positions never decrease because both arrays are
        // sorted.
        final int[] positions = new int[size]; // insertion position for value i (ignoring prior insertions)
        int insCnt = 0; // number of elements to insert in this map

        for(int iVal = 0, iCmp = 0; iVal < size; ++iVal) {
            if(iCmp == cnt0) {
                positions[iVal] = iCmp;
                ++insCnt;
                continue;
            }
            final int comp = Short.compare(cData[iCmp].langId, vData[iVal].langId);
            if(comp == 0) {
                // language is already in cmp, skip, then continue with the next value element and the
                // next element of this object
                positions[iVal] = -1;
                ++iCmp;
                continue;
            }
            else if(comp < 0) {
                // value is greater than cmp-element: compare the same value with the next cmp-element
                ++iCmp;
                // Undoes the loop's ++iVal so the same value is compared with the next element.
                --iVal;
                continue;
            }
            positions[iVal] = iCmp; // we'll have to insert the string at the current cmp-idx
            ++insCnt;
            continue;
        }

        if(insCnt == 0)
            return;

        final int cnt1 = cnt0 + insCnt; // the number of elements in the map after the insertion
        var aData = cData;
        if(cnt1 > aData.length) {
            var tData = new Entry[Algorithm.gRoundUpToPowerOf2(cnt1)];
            if(cnt0 == 0) {
                aData = tData;
                m_data = tData;
            }
            else {
                System.arraycopy(aData, 0, tData, 0, cnt0);
                aData = tData;
                m_data = tData;
            }
        }
        // do the insertion from the topmost entry down to index 0:
        for(int iDst = cnt1, iSrc = cnt0, iVal = size;;) {
            int pos = positions[--iVal];
            if(pos < 0)
                continue; // skip this entry of values (it already exists in this object)
            while(iSrc > pos) aData[--iDst] = aData[--iSrc]; // element is greater than current value to insert, shift
            aData[--iDst] = vData[iVal];
            // With none left, everything below is already in place. Example: [de, fr] merged with
            // [en, it] gives positions {1, 2}; it goes to slot 3, fr moves to 2, en goes to 1, and
            // iDst == iSrc == 1 ends the loop.
            if(iDst == iSrc) {
                m_size = cnt1;
                return;
            }
        }
    }

    /**
     * Merge another TrStrMap into this instance by using the specified merge function if
     * strings for same languages differ.
     * <p>
     * If there is only one string for a specific language (only in this map or in the other)
     * that string is used as the result.
     *
     * @param  other  Strings to be inserted/merged.
     * @param  mergeFunc  A function to resolve entries for the same language present in both maps (it
     * must return a non-null result string!).
     */
    public void merge(final TrStrSet other, final BiFunction<String, String, String> mergeFunc) {
        final int sz1 = other.m_size;
        if(sz1 == 0)
            return;
        final var data1 = other.m_data;

        int sz = m_size;
        Entry[] data;
        if(sz == 0) {
            data = data1.clone();
            sz = sz1;
        }
        else {
            // Work is done on a copy that is stored only at the end, so if mergeFunc throws or
            // returns null this set is left unchanged.
            data = m_data.clone();
            int i0 = 0;
            int i1 = 0;
            do {
                var elt0 = data[i0];
                var elt1 = data1[i1];
                short langId = elt0.langId;
                short langId1 = elt1.langId;
                if(langId == langId1) {
                    // mergeFunc gets this set's string first and the other's second.
                    final String str = mergeFunc.apply(elt0.str, elt1.str);
                    data[i0++] = new Entry(langId, Objects.requireNonNull(str));
                    ++i1;
                }
                else if(langId < langId1) {
                    ++i0; // proceed to the next entry in this map
                }
                else {
                    // set is less than elt in this-set -> insert entry at position this-set-idx:
                    if(data.length == sz)
                        data = Arrays.copyOf(data, sz << 1);
                    System.arraycopy(data, i0, data, i0 + 1, sz++ - i0);
                    data[i0++] = elt1;
                    ++i1;
                }
            } while(i0 < sz && i1 < sz1);

            // we reached the end of this set, insert remainder of other:
            for(; i1 < sz1; ++i1) {
                // The loop only ends with entries of other left when this set is exhausted, so
                // they are all greater and go at the end.
                Entry t = data1[i1];
                // always insert at end:
                if(data.length == sz)
                    data = Arrays.copyOf(data, sz << 1);
                data[sz++] = t;
            }
        }

        m_data = data;
        m_size = sz;
    }

    public void removeIf(BiPredicate<String, String> filter) {
        final var data = m_data;
        int sz = m_size;
        // After a removal i is not advanced, since the next entry has moved into slot i. m_size is
        // updated on each removal, so an exception from filter leaves a consistent set.
        for(int i = 0; i < sz; ) {
            final var e = data[i];
            if(filter.test(e.getLang(), e.str)) {
                m_size = --sz;
                System.arraycopy(data, i + 1, data, i, sz - i);
                data[sz] = null;
            }
            else
                ++i;
        }
    }

    /**
     * Adds all strings currently kept by this instance to the specified map.
     *
     * @param  m  Map to which string entries will be added.
     * @param  replace  Replace duplicate entries. Otherwise only add entries that are not contained in {@code m} yet.
     */
    public void addTo(Map<String, String> m, boolean replace) {
        final int size = m_size;
        final var data = m_data;
        for(int i = 0; i < size; ++i) {
            final var entry = data[i];
            // The default language is passed as the key "".
            final String lang = entry.getLang();
            final String text = entry.str;
            if(replace)
                m.put(lang, text);
            else
                m.putIfAbsent(lang, text);
        }
    }

    /** Converts the string set to a {@code Map}. */
    public SortedMap<String, String> toMap() {
        if(m_size == 0)
            return Collections.emptySortedMap();
        var m = new SortedArrayMap<String, String>(m_size);
        addTo(m, true);
        return m;
    }

    public void update(Checksum cs) {
        final int size = m_size;
        // Sizes below 128 go through update(int). Larger ones are written as 32 bits with the top
        // bit set, e.g. 200 as 0x800000C8.
        if(size < 128)
            cs.update(size);
        else
            cs.updateInt32(Integer.MIN_VALUE | size);

        final var data = m_data;
        for(int i = 0; i < size; ++i) {
            final var entry = data[i];
            cs.updateInt16(entry.langId);
            cs.updateUTF8(entry.str);
        }
    }

    /**
     * Static helper for updating checksum with TrStrMap objects that may be null.
     */
    public static void update(TrStrSet tss, Checksum cs) {
        if(tss == null)
            cs.update(0);
        else
            tss.update(cs);
    }

    /**
     * Write this object as a XML fragment. The written XML has this form:
     *
     * <code>
     *   <elemTag lang="code">Name</elemTag>
     * </code>
     *
     * If its identifier is for the default/empty language code (<tt>DEFAULT_LANG_ID</tt>),
     * the <tt>lang</tt> attribute will not be written:
     *
     * <code>
     *   <element-tag>Name</element-tag>
     * </code>
     *
     * @param w  XMLWriter instance, ready to write.
     * @param elemTag  Element tag name.
     *
     * @throws IOException  If an I/O error occurs.
     */
    public void write(IXMLWriter w, String elemTag) throws IOException {
        // One element per entry, in ascending language id order, so the default string comes
        // first.
        for(int i = 0, size = m_size; i < size; ++i) {
            Entry e = m_data[i];
            String str = e.str;
            w.startElement(elemTag, ElementFormat.SingleLine);
            if(e.langId != DEFAULT_LANG_ID)
                w.attribute("lang", e.getLang());
            w.characters(str);
            w.endElement();
        }
    }

    /**
     * Read a translation from a XML fragment written by {@link #write} and add it to this set.
     *
     * @param r  Ready to parse the XML stream, at the start element.
     *
     * @throws XMLStreamException  If a parser error occurs or if the XML fragment does not have the expected format.
     * @throws XMLSchemaException  If the XML fragment does not have the expected format.
     */
    public void read(XMLStreamReader r) throws XMLStreamException, XMLSchemaException {
        assert r.isStartElement();
        // A missing lang attribute means the default language.
        String lang = XML.getAttribute(r, "lang", XML.isoLanguageCodeParser(), DEFAULT_LANG);
        short langId = _mkLangId(lang);
        assert langId >= 0;
        // The insertion point is found before the text is read; the set does not change in
        // between, so the point stays valid.
        var ins = lookupIndex(langId);
        // Each language may appear only once within a set.
        if(ins >= 0)
            throw XML.newSchemaException(r, "duplication language code '%s'", lang);
        String str = XML.readElementText(r);
        insertAt(~ins, new Entry(langId, str));
    }

    private static short mkLangId(String lang) {
        if(lang == null)
            throw new NullArgumentException("lang");
        else if(lang.isEmpty())
            return DEFAULT_LANG_ID;
        else if(!IDCheck.isValidISOLanguageCode(lang))
            return -1;
        // Only the first two chars are used, e.g. "en" becomes 0x656E.
        return (short)((int)lang.charAt(0) << 8 | (int)lang.charAt(1));
    }

    /**
     * Converts the specified language code to a language identifier.
     *
     * @param  lang  Valid ISO 639-1 language code.
     *
     * @return Language identifier.
     */
    private static short _mkLangId(String lang) {
        // No validation: lang must be empty or hold at least two chars, else charAt throws.
        return lang.isEmpty() ? DEFAULT_LANG_ID : (short)((int)lang.charAt(0) << 8 | (int)lang.charAt(1));
    }

    /**
     * idx must lie in 0..m_size. The array is created with one slot and doubles when full: 1, 2,
     * 4, 8.
     */
    private void insertAt(final int idx, final Entry entry) {
        final int size = m_size;
        var data = m_data;
        if(data == null)
            m_data = data = new Entry[1];
        else if(data.length == size)
            m_data = data = Arrays.copyOf(data, size << 1);
        System.arraycopy(data, idx, data, idx + 1, size - idx);
        m_size = size + 1;
        data[idx] = entry;
    }

    private Entry lookupEntry(final short langId) {
        // Negative ids come from invalid codes and are never stored, so they are answered with
        // null without a search.
        if(langId >= 0) {
            final int idx = lookupIndex(langId);
            if(idx >= 0)
                return m_data[idx];
        }
        return null;
    }

    /**
     * Search for a langId in this map.
     *
     * @param langId  Language identifier to look for (must be non-negative!).
     *
     * @return If the element was found, its index, otherwise
     * the bit-wise complement (<tt>~idx</tt>) of the insertion index for the specified langID.
     */
    private int lookupIndex(final short langId) {
        final int sz = m_size;
        final var data = m_data;
        // Below 8 entries a backward linear scan is used; with m_size 0 it returns -1 without
        // touching a null array.
        if(sz < 8) {
            for(int i = sz; --i >= 0; ) {
                int comp = Short.compare(data[i].langId, langId);
                if(comp <= 0)
                    return comp == 0 ? i : ~(i + 1); // a string for the specific language => return its index
                // else -> the langId (data[i]) is greater than the one searched -> proceed
            }
            // -1 is ~0: insert at the front.
            return -1;
        }
        else {
            // langIds are sorted -> binary search
            int lo = 0;
            int hi = sz;
            while(lo != hi) {
                // The unsigned shift keeps the midpoint correct even if lo + hi overflows int.
                int i = (lo + hi) >>> 1; // mid index
                final Entry e = data[i];
                if(e.langId == langId)
                    return i; // the element was found
                else if(e.langId < langId)
                    lo = i + 1; // index i not in the upper partition!
                else
                    hi = i; // index i not in the lower partition!
            }
            return ~lo; // the element was not found, lo == hi is the insertion point
        }
    }

    private static boolean isSorted(final Entry[] entries, final int size) {
        if(size > 1) {
            int i = 0;
            short langIdLo = entries[i++].langId;
            do {
                short langIdRi = entries[i++].langId;
                // Strict order: equal ids also count as unsorted.
                if(langIdLo >= langIdRi)
                    return false;
                langIdLo = langIdRi;
            } while(i < size);
        }
        return true;
    }

    /**
     * Immutable, since both fields are final; instances are shared between sets and arrays.
     */
    private static final class Entry implements Comparable<Entry> {
        final short  langId;
        final String str;

        Entry(short langId, String str) {
            this.langId = langId;
            this.str    = str;
        }

        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof Entry))
                return false;
            final Entry other = (Entry)obj;
            return this.langId == other.langId && this.str.equals(other.str);
        }

        @Override
        public int hashCode() { return 43 * (215 + langId) + str.hashCode(); }

        @Override
        public String toString() {
            var sb = new StringBuilder(str.length() + 6);
            sb.append('[');
            if(langId != DEFAULT_LANG_ID)
                sb.append((char)(langId >>> 8)).append((char)(langId & 0xFF));
            return sb.append(": ").append(str).append(']').toString();
        }

        @Override
        public int compareTo(Entry other) {
            int comp = Short.compare(langId, other.langId);
            if(comp != 0)
                return comp;
            // Orders by language first, then by string; a set itself holds at most one entry per
            // language.
            return str.compareTo(other.str);
        }

        String getLang() {
            if(langId == DEFAULT_LANG_ID)
                return DEFAULT_LANG;
            // Inverse of mkLangId, e.g. 0x6465 gives "de".
            return new String(new char[] { (char)(langId >>> 8), (char)(langId & 0xFF) });
        }
    }
}
