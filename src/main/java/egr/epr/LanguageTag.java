/*
 * Interns language tags reduced to a language, an optional script and an optional region, so each
 * distinct tag has at most one live instance at a time. Static factories parse text with the
 * nested parser, optionally normalize subtags against the subtag registry, then look up or store
 * the instance in a concurrent map of weak references keyed case-insensitively; cleared references
 * are purged from a reference queue. Each instance packs its subtags into a 64-bit order value, 6
 * bits per character, and comparison, prefix and relatedness tests work on that value with bit
 * masks. Parent, language-only, script-less and Locale forms are computed lazily and cached per
 * instance. Serialization writes only the tag text through a proxy whose readResolve maps it back
 * to the interned instance.
 */
package egr.epr;

import egr.epr.iana.LanguageSubtagRegistry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances come only from the static factories; equals and hashCode are not overridden, so
 * equality is identity, which getParent relies on when it tests against UNDETERMINED.
 */
public final class LanguageTag implements Comparable<LanguageTag>, Serializable
{
    private static final long serialVersionUID = -2600762985589176120L;

    // public API

    @Override
    public String toString()
    {
        return m_wholeTag;
    }

    @Override
    public int compareTo(LanguageTag other)
    {
        // Orders by language first, then script, then region, because the language occupies the
        // highest bits; e.g. "und" (order 0) < "en" < "en-US" < "eng", since the third language
        // letter sits above every script and region bit.
        return Long.compare(m_order, other.m_order);
    }

    public boolean isUndetermined()
    {
        // Only a plain "und" packs to zero; "und-US" keeps its region bits and is not
        // undetermined.
        return m_order == 0;
    }

    public String getLanguageSubtag()
    {
        return m_languageSubtag;
    }

    public boolean isLanguageOnlyTag()
    {
        // True for "und" as well, since both masked fields are zero there.
        return (m_order & (SCRIPT_MASK | REGION_MASK)) == 0;
    }

    public boolean isISO639Alpha2LanguageOnlyTag()
    {
        // "en" is true, while "eng", "en-US" and "und" are false; the zero test is what excludes
        // "und".
        long order = m_order;

        // the third language character, script, region and the unused top bits must all be clear
        return order != 0 && (order & 0xf000ffffffffffffL) == 0;
    }

    public boolean isISO639Alpha2Compatible()
    {
        // the third language character, script, region and the unused top bits must all be clear
        return (m_order & 0xf000ffffffffffffL) == 0;
    }

    public int compareLanguageSubtag(String langCode)
    {
        // "und" is turned into an empty string on both sides, so a tag "und" compares equal to
        // "und"; the rest is a case-sensitive String.compareTo on the stored subtag.
        String language = (m_order & LANGUAGE_MASK) == 0 ? "" : m_languageSubtag;
        if (langCode.equals("und")) {
            langCode = "";
        }
        return language.compareTo(langCode);
    }

    public String getScriptSubtag()
    {
        return m_scriptSubtag;
    }

    public boolean hasScriptSubtag()
    {
        return (m_order & SCRIPT_MASK) != 0;
    }

    public String getRegionSubtag()
    {
        return m_regionSubtag;
    }

    public boolean hasRegionSubtag()
    {
        return (m_order & REGION_MASK) != 0;
    }

    public boolean startsWith(LanguageTag prefix)
    {
        // Worked cases: "en-Latn-US" starts with "en-Latn" (region cleared) and with "en" (region
        // and script cleared), but not with "en-US", because a prefix carrying a region needs
        // exact equality.
        long prefixOrder = prefix.m_order;

        if (prefixOrder == 0) {
            // tags are related because `prefix` is "und"
            return true;
        }

        long thisOrder = m_order;

        if ((prefixOrder & REGION_MASK) != 0) {
            // because prefix has region subtag, e.g. "en-US", matching is simple
            return thisOrder == prefixOrder;
        }

        // clear the region subtag
        thisOrder &= ~REGION_MASK;

        if ((prefixOrder & SCRIPT_MASK) != 0) {
            // because prefix has script subtag, e.g. "en-Latn", matching is simple
            return thisOrder == prefixOrder;
        }

        // otherwise, `prefix` has only language subtag, e.g. "en"; strip the script subtag
        return (thisOrder & ~SCRIPT_MASK) == prefixOrder;
    }

    public boolean startsWithProperPrefix(LanguageTag languageSubtag)
    {
        // E.g. "en-US" has the proper prefix "en" (script and region cleared), but not "en-US"
        // itself and not "en-GB".
        long thisOrder = m_order;
        long languageSubtagOrder = languageSubtag.m_order;

        // a tag is not a proper prefix of itself
        if (thisOrder == languageSubtagOrder) {
            return false;
        }

        // everything starts with "und" as a proper prefix
        if (languageSubtagOrder == 0) {
            return true;
        }

        // `languageSubtag` is not a proper prefix if it has a region subtag,
        // because it can't be extended any further
        if ((languageSubtagOrder & REGION_MASK) != 0) {
            return false;
        }

        // `languageSubtag` has script subtag -> must match language and script
        if ((languageSubtagOrder & SCRIPT_MASK) != 0) {
            // the equality can't be because the return above
            return (thisOrder & ~REGION_MASK) == languageSubtagOrder;
        }

        // `languageSubtag` has only language -> match it is the prefix of this language
        return (thisOrder & ~(SCRIPT_MASK | REGION_MASK)) == languageSubtagOrder;
    }

    public boolean isRelated(LanguageTag other)
    {
        long thisOrder = m_order;
        long otherOrder = other.m_order;

        // "und" is related to every tag, in either position.
        if (thisOrder == 0 || otherOrder == 0) {
            return true;
        }

        // Masking out script and region leaves only the language bits, so "en" and "eng" count as
        // different languages.
        if ((thisOrder & ~(SCRIPT_MASK | REGION_MASK)) != (otherOrder & ~(SCRIPT_MASK | REGION_MASK))) {
            // the languages don't match
            return false;
        }

        long scriptOrder = thisOrder & SCRIPT_MASK;
        long otherScriptOrder = otherOrder & SCRIPT_MASK;
        long regionOrder = thisOrder & REGION_MASK;
        long otherRegionOrder = otherOrder & REGION_MASK;

        // Same script (possibly both absent): the regions must match or one side must lack a
        // region, e.g. "en" and "en-US" are related, "en-US" and "en-GB" are not.
        if (scriptOrder == otherScriptOrder) {
            return regionOrder == otherRegionOrder
                   || regionOrder == 0 || otherRegionOrder == 0;
        }

        // Different scripts are related only when one side is the bare language, e.g. "en" and
        // "en-Latn-US" are related, while "en-Latn" and "en-US" are not.
        return (scriptOrder | regionOrder) == 0 || (otherScriptOrder | otherRegionOrder) == 0;
    }

    public LanguageTag getLanguage()
    {
        // The result is cached after the first call.
        LanguageTag result = m_language;

        if (result == null) {
            result = this;

            // Takes at most two steps: a region is dropped first, then a script, following
            // getParent.
            while (result.hasRegionSubtag() || result.hasScriptSubtag()) {
                result = result.getParent();
            }

            m_language = result;
        }

        return result;
    }

    public LanguageTag getParent()
    {
        LanguageTag parent = m_parent;

        // For UNDETERMINED the cache stays empty and null is returned, so "und" has no parent.
        if (parent == null && !equals(UNDETERMINED)) {
            String language = m_languageSubtag;
            String script = m_scriptSubtag;

            // Drops the last present subtag: "en-Latn-US" gives "en-Latn", "en-Latn" gives "en",
            // and "en" gives "und".
            if (!m_regionSubtag.isEmpty()) {
                parent = getInstance(language, script, "");
            } else if (!script.isEmpty()) {
                parent = getInstance(language, "", "");
            } else {
                assert !language.equals("und");
                parent = UNDETERMINED;
            }

            m_parent = parent;
        }

        return parent;
    }

    public LanguageTag getWithoutScript()
    {
        // E.g. "zh-Hant-TW" gives "zh-TW"; a tag without a script returns itself.
        LanguageTag result = m_withoutScript;

        if (result == null) {
            if (m_scriptSubtag.isEmpty()) {
                result = this;
            } else {
                result = getInstance(m_languageSubtag, "", m_regionSubtag);
            }

            m_withoutScript = result;
        }

        return result;
    }

    public Locale toLocale()
    {
        Locale result = m_locale;

        if (result == null) {
            if (m_scriptSubtag.isEmpty()) {
                // Locale.of takes no script argument, so the builder below is used when a script
                // is present.
                result = Locale.of(m_languageSubtag, m_regionSubtag);
            } else {
                Locale.Builder builder = new Locale.Builder();
                builder  .setLanguage(m_languageSubtag)
                         .setScript(m_scriptSubtag)
                         .setRegion(m_regionSubtag);
                result = builder.build();
            }

            m_locale = result;
        }

        return result;
    }

    public void update(MessageDigest digest)
    {
        long order = m_order;

        // Feeds the packed order low byte first, eight bytes in all; changing the byte order
        // changes every digest built from tags.
        for (int i = 0; i < 8; ++i) {
            digest.update((byte)order);
            order >>>= 8;
        }
    }

    public void update(Checksum checksum)
    {
        // Passes the packed order to the checksum as one 64-bit value.
        checksum.updateInt64(m_order);
    }

    /**
     * Returns the canonical instance of LanguageTag for `wholeTag`.
     * Supports two- and three-letter language subtags, four-letter script subtags, and two-letter or
     * three-digit region subtags. Extended language, variant, extension and private-use subtags are skipped.
     *
     * @throws IllegalArgumentException
     *             `wholeTag` cannot be understood as a language tag.
     */
    public static LanguageTag getInstance(String wholeTag) throws IllegalArgumentException
    {
        // look for an existing instance in the map
        CaseInsensitiveKey key = new CaseInsensitiveKey(wholeTag);
        // The first lookup uses the input text as written, so a differently cased spelling of an
        // interned tag, e.g. "EN-us" for "en-US", returns the interned instance without parsing.
        WeakReference<LanguageTag> ref = s_map.get(key);

        if (ref != null) {
            LanguageTag languageTag = ref.get();

            if (languageTag != null) {
                return languageTag;
            }
        }

        // no weak ref, or the referenced value was GC'd; parse the tag
        try {
            CharacterIterator iter = new StringCharacterIterator(wholeTag);
            // On a miss the result is stored under the normalized tag, not the input, so inputs
            // that carried skipped subtags such as "-x-foo" are parsed again on each call.
            LanguageTag result = parse(iter);

            // The parser stops at characters that are neither letters, digits nor '-', so "en_US"
            // parses "en", stops at '_' and is rejected here.
            if (iter.current() != CharacterIterator.DONE) {
                throw new IllegalArgumentException("invalid language tag (unexpected characters following recognized "
                    + "tag)");
            }

            return result;
        } catch (ParseException e) {
            throw new IllegalArgumentException("invalid language tag (" + e.getMessage() + ")");
        }
    }

    public static LanguageTag getInstance(Locale locale)
    {
        // Each subtag of the Locale is resolved through the registry so the result uses canonical
        // subtags.
        LanguageSubtagRegistry registry = LanguageSubtagRegistry.getInstance();
        LanguageSubtagRegistry.LanguageRecord languageRecord = registry.getLanguage(locale.getLanguage());

        if (languageRecord == null) {
            // Tries the three-letter code when the Locale's own language code has no registry
            // record.
            languageRecord = registry.getLanguage(locale.getISO3Language());

            if (languageRecord == null) {
                // A language unknown under both codes falls back to the "und" record.
                languageRecord = registry.getLanguage("und");
            }
        }

        LanguageSubtagRegistry.ScriptRecord scriptRecord = registry.getScript(locale.getScript());

        // A script equal to the language's suppress-script entry is dropped, as validate does for
        // parsed tags.
        if (scriptRecord != null && scriptRecord.getCanonicalSubtag().equals(languageRecord.getSuppressScript())) {
            scriptRecord = null;
        }

        LanguageSubtagRegistry.RegionRecord regionRecord = registry.getRegion(locale.getCountry());

        if (regionRecord == null) {
            // A country without a record under either code leaves the region empty.
            regionRecord = registry.getRegion(locale.getISO3Country());
        }

        return getInstance(languageRecord.getCanonicalSubtag(),
            scriptRecord != null ? scriptRecord.getCanonicalSubtag() : "",
            regionRecord != null ? regionRecord.getCanonicalSubtag() : "");
    }

    public static LanguageTag parse(CharacterIterator iter) throws ParseException
    {
        // Leaves the iterator after the recognized tag and does not check for trailing text;
        // callers such as getInstance(String) do that.
        LanguageTagParser parser = new LanguageTagParser();
        parser.parse(iter);
        parser.validate(iter);

        return getInstance(
            parser.getLanguage(),
            parser.getScript(),
            parser.getRegion());
    }

    /**
     * Without scrub the subtags are returned as written, unknown subtags included; with scrub they
     * are checked and normalized against the registry, and an unknown subtag raises
     * ParseException.
     */
    public static String parse(CharacterIterator iter, boolean scrub) throws ParseException
    {
        LanguageTagParser parser = new LanguageTagParser();
        parser.parse(iter);

        if (scrub) {
            parser.validate(iter);
        }

        return buildWholeTag(
            parser.getLanguage(),
            parser.getScript(),
            parser.getRegion());
    }

    // internal API

    static void serialize(ObjectOutputStream os, String wholeTag) throws IOException
    {
        // Writes the same proxy that writeReplace produces, so a stream built from plain text is
        // read back as an interned LanguageTag.
        os.writeObject(new SD(wholeTag));
    }

    // private API

    private Object writeReplace()
    {
        // Serialization writes this proxy instead of the instance, and the proxy's readResolve
        // returns the interned instance.
        return new SD(m_wholeTag);
    }

    private static LanguageTag getDeserializedInstance(String wholeTag) throws ObjectStreamException
    {
        // look for an existing weak ref
        CaseInsensitiveKey key = new CaseInsensitiveKey(wholeTag);
        // Fast path: the serialized text is already the key of a live instance.
        LanguageTag deserialized = weakFetchInstance(key);

        if (deserialized != null) {
            return deserialized;
        }

        // no weak ref, attempt to parse the deserialized tag

        try {
            CharacterIterator iter = new StringCharacterIterator(wholeTag);
            LanguageTagParser parser = new LanguageTagParser();
            // True when the text carried extended-language, variant, extension or private-use
            // subtags, which are not kept.
            boolean exotic = parser.parse(iter);

            // Unlike getInstance(String), trailing text is rejected before registry validation.
            if (iter.current() != CharacterIterator.DONE) {
                throw newParseException(iter, "trailing extra characters");
            }

            // True when validation changed a subtag, e.g. through case normalization or a
            // suppressed script.
            boolean scrubbed = parser.validate(iter);
            String language = parser.getLanguage();
            String script = parser.getScript();
            String region = parser.getRegion();

            // The stored text no longer matches the kept subtags, so the key is rebuilt from them
            // and looked up again.
            if (exotic || scrubbed) {
                wholeTag = buildWholeTag(language, script, region);
                key = new CaseInsensitiveKey(wholeTag);

                deserialized = weakFetchInstance(key);

                if (deserialized != null) {
                    return deserialized;
                }
            } else {
                // An untouched tag must already read exactly as the rebuilt text, so it can be
                // stored under its serialized text.
                assert wholeTag.equals(buildWholeTag(language, script, region));
            }

            // Re-checks the map atomically, because another thread may have stored the same tag
            // since the lookup.
            return storeInstance(wholeTag, key, language, script, region);
        } catch (ParseException e) {
            // the serialized stream holds a tag that can't be parsed
            throw new InvalidObjectException("invalid language tag (" + e.getMessage() + ")");
        }
    }

    private static LanguageTag getInstance(String language, String script, String region)
    {
        // The key is built from the joined subtags, so differently cased inputs that normalize
        // alike share one entry.
        String wholeTag = buildWholeTag(language, script, region);
        CaseInsensitiveKey key = new CaseInsensitiveKey(wholeTag);
        LanguageTag result = weakFetchInstance(key);

        if (result != null) {
            return result;
        }

        return storeInstance(wholeTag, key, language, script, region);
    }

    private static String buildWholeTag(String language, String script, String region)
    {
        // A language alone is returned unchanged, e.g. "und" or "en".
        if (script.isEmpty() && region.isEmpty()) {
            return language;
        }

        StringBuilder sb = new StringBuilder(11 /* xxx-xxxx-xxx */);
        sb.append(language);

        if (!script.isEmpty()) {
            sb.append('-').append(script);
        }

        if (!region.isEmpty()) {
            sb.append('-').append(region);
        }

        return sb.toString();
    }

    private static LanguageTag weakFetchInstance(CaseInsensitiveKey key)
    {
        // if the weak ref exists, return the referenced LanguageTag
        WeakRef ref = s_map.get(key);
        LanguageTag languageTag;

        // A live instance is returned at once; stale entries are purged only on a miss, which
        // keeps the hit path cheap.
        if (ref != null && (languageTag = ref.get()) != null) {
            return languageTag;
        }

        // otherwise, clean the map of any GC'd weak refs
        while ((ref = (WeakRef)s_refQueue.poll()) != null) {
            // remove(key, value) only drops this exact ref, so a newer ref
            // stored under the same key by another thread stays in the map
            s_map.remove(ref.getMapKey(), ref);
        }

        return null;
    }

    private static LanguageTag storeInstance(
        String wholeTag, CaseInsensitiveKey key, String language, String script, String region)
    {
        // The new instance is only provisional: if a live instance is already mapped under the
        // key, that one is returned and this one is discarded.
        LanguageTag result = new LanguageTag(wholeTag, language, script, region);
        WeakRef provisionalRef = new WeakRef(key, result); // key: the whole tag

        while (true) {
            // putIfAbsent makes the insert atomic, so concurrent callers for the same key end up
            // with the same instance.
            WeakRef existingRef = s_map.putIfAbsent(key, provisionalRef);

            if (existingRef == null) {
                return result; // provisional ref was inserted into map
            }

            // map contains a weak ref; use its value, or drop it if the
            // value was GC'd

            LanguageTag existingValue = existingRef.get();

            // A live instance under the key wins over the new one.
            if (existingValue != null) {
                // use the one already in the map
                return existingValue;
            }

            // existing ref has a null reference; remove it and restart the
            // process of placing a new ref, because some other thread may
            // have inserted one in the meantime.

            assert key.equals(existingRef.getMapKey());

            // Removes only this cleared reference, then loops; the loop ends once an insert
            // succeeds or a live instance is found.
            s_map.remove(key, existingRef);
        }
    }

    private LanguageTag(String wholeTag, String languageSubtag, String scriptSubtag, String regionSubtag)
    {
        m_wholeTag = wholeTag;
        m_languageSubtag = languageSubtag;
        m_scriptSubtag = scriptSubtag;
        m_regionSubtag = regionSubtag;
        // Packs the subtags once; every comparison and relation test reads only this value.
        m_order = computeOrder(languageSubtag, scriptSubtag, regionSubtag);
    }

    private static ParseException newParseException(CharacterIterator iter, String message, Object... args)
    {
        // Formats only when arguments are given, with Locale.ROOT so messages don't depend on the
        // default locale.
        if (args.length != 0) {
            message = String.format(Locale.ROOT, message, args);
        }

        // The error offset is the iterator's current index, so it points at where parsing stopped.
        return new ParseException(message, iter.getIndex());
    }

    private static long computeOrder(String language, String script, String region)
    {
        // "und" packs as an all-zero language field, which makes UNDETERMINED order zero.
        if (language.equals("und")) {
            language = "";
        }

        assert language.isEmpty() || language.length() >= 2 && language.length() <= 3;
        assert script.isEmpty() || script.length() == 4;
        assert region.isEmpty() || region.length() >= 2 && region.length() <= 3;

        // Worked example "en-US": the language "en" packs to 62976 (15 << 12 | 24 << 6) shifted
        // left by 42, the script field is 0, and the region "US" packs to 128832 (31 << 12 | 29 <<
        // 6).
        return (order(language, 3) << LANGUAGE_BIT_OFFS)
               | (order(script, 4) << SCRIPT_BIT_OFFS)
               | (order(region, 3) << REGION_BIT_OFFS);
    }

    /**
     * Characters are packed left-aligned, first character highest, and shorter subtags are padded
     * with zero codes, so "en" sorts before "eng" and before every longer subtag starting with
     * "en".
     */
    private static long order(String subtag, int maxLength)
    {
        long result = 0;
        int len = subtag.length();
        int i;

        for (i = 0; i < len; ++i) {
            result <<= 6;
            result |= charCode(subtag.charAt(i));
        }

        // The padding loop shifts in zero codes up to maxLength characters; without it a
        // two-letter subtag would sit in the wrong bits of its field.
        for (; i < maxLength; ++i) {
            result <<= 6;
        }

        return result;
    }

    private static long charCode(char ch)
    {
        long result;

        // Digits map to 1–10 and letters, in either case, to 11–36, so upper and lower case pack
        // the same and digits sort before letters.
        if (ch >= '0' && ch <= '9') {
            result = ch - '0';
        } else if (ch >= 'a' && ch <= 'z') {
            result = 10 + (ch - 'a');
        } else {
            assert ch >= 'A' && ch <= 'Z';
            result = 10 + (ch - 'A');
        }

        // The +1 keeps zero free to mean "no character", and the largest code, 36, still fits in 6
        // bits.
        return 1 + result;
    }

    // instance variables

    private final String m_wholeTag;
    private final String m_languageSubtag;
    private final String m_scriptSubtag;
    private final String m_regionSubtag;
    /**
     * Packed form of language, script and region (see computeOrder); zero only for a plain "und".
     */
    private final long m_order;
    /**
     * Lazily computed caches; they are written without synchronization and are not part of the
     * packed identity.
     */
    private LanguageTag m_language;
    private LanguageTag m_parent;
    private LanguageTag m_withoutScript;
    private Locale m_locale;

    // private static classes

    private static final class LanguageTagParser
    {
        /**
         * Walks the subtags in fixed order: language, extended languages, script, region,
         * variants, extensions, then private use. Script and region are kept, and the return value
         * tells whether any discarded subtag was seen.
         */
        boolean parse(CharacterIterator iter) throws ParseException
        {
            boolean variationOnTheme = false;

            // A missing language subtag is an error here, because parseLanguage itself only
            // rewinds and returns false.
            if (!parseLanguage(iter)) {
                throw newParseException(iter, "language subtag expected");
            }

            if (parseExtLang(iter)) {
                variationOnTheme = true;
            }

            // Script and region are optional, and each parser rewinds on a mismatch, so "en-US"
            // fails as a script and is then taken as a region.
            parseScript(iter);

            parseRegion(iter);

            while (parseVariant(iter)) {
                variationOnTheme = true;
            }

            while (parseExtension(iter)) {
                variationOnTheme = true;
            }

            if (parsePrivateUse(iter)) {
                variationOnTheme = true;
            }

            // Stops at any other character, leaving it for the caller; a leftover letter, digit or
            // '-' means an unrecognized subtag, e.g. "en-US-abc", where "abc" is too short for a
            // variant and not an extension.
            char c = iter.current();

            if (isAlNum(c) || c == '-') {
                throw newParseException(iter, "trailing subtags not understood)");
            }

            return variationOnTheme;
        }

        /**
         * Replaces each present subtag with its registry canonical form, or with the normalized
         * private-use form, and throws ParseException for an unknown subtag. Returns true when any
         * kept subtag changed.
         */
        boolean validate(CharacterIterator iter) throws ParseException
        {
            boolean overlookingAtTheBigPicture = false;
            LanguageSubtagRegistry registry = LanguageSubtagRegistry.getInstance();
            String privateUseLangTag;
            LanguageSubtagRegistry.LanguageRecord languageRecord = registry.getLanguage(m_language);
            String normalizedLanguage;

            if (languageRecord != null) {
                normalizedLanguage = languageRecord.getCanonicalSubtag();
            } else if ((privateUseLangTag = checkPrivateUseLanguageSubtag(m_language)) != null) {
                normalizedLanguage = privateUseLangTag;
            } else {
                throw newParseException(iter, "'%s' is not a known language subtag", m_language);
            }

            if (!m_language.equals(normalizedLanguage)) {
                m_language = normalizedLanguage;
                overlookingAtTheBigPicture = true;
            }

            String lang;
            String script = m_script;

            // The local named lang holds the normalized script here and the normalized region
            // below.
            if (!script.isEmpty()) {
                LanguageSubtagRegistry.ScriptRecord scriptRecord = registry.getScript(script);

                if (scriptRecord != null) {
                    lang = scriptRecord.getCanonicalSubtag();

                    // A script equal to the language's suppress-script entry is removed; this
                    // check is skipped for private-use languages, which have no record.
                    if (languageRecord != null && lang.equals(languageRecord.getSuppressScript())) {
                        lang = "";
                    }
                } else if ((privateUseLangTag = checkPrivateUseScriptSubtag(script)) != null) {
                    lang = privateUseLangTag;
                } else {
                    throw newParseException(iter, "'%s' is not a known script subtag", m_script);
                }

                if (!m_script.equals(lang)) {
                    m_script = lang;
                    overlookingAtTheBigPicture = true;
                }
            }

            String region = m_region;

            // Numeric regions such as "419" can only come from the registry, because the
            // private-use check accepts only two letters.
            if (!region.isEmpty()) {
                LanguageSubtagRegistry.RegionRecord regionRecord = registry.getRegion(region);

                if (regionRecord != null) {
                    lang = regionRecord.getCanonicalSubtag();
                } else if ((privateUseLangTag = checkPrivateUseRegionSubtag(region)) != null) {
                    lang = privateUseLangTag;
                } else {
                    throw newParseException(iter, "'%s' is not a known region subtag", m_region);
                }

                if (!m_region.equals(lang)) {
                    m_region = lang;
                    overlookingAtTheBigPicture = true;
                }
            }

            return overlookingAtTheBigPicture;
        }

        String getLanguage()
        {
            return m_language;
        }

        String getScript()
        {
            return m_script;
        }

        String getRegion()
        {
            return m_region;
        }

        private boolean parseLanguage(CharacterIterator iter) throws ParseException
        {
            // Reads up to eight letters so that four- to eight-letter language subtags are
            // recognized and reported, rather than misread as a shorter subtag.
            int startPos = iter.getIndex();
            char c = iter.current();
            int maxLen = 8;
            int len = 0;
            char[] subtagText = new char[maxLen];

            while (isAlpha(c)) {
                subtagText[len++] = c;
                c = iter.next();

                if (len >= maxLen) {
                    break;
                }
            }

            // Fewer than two letters, or a letter or digit after the run (a digit, or a ninth
            // letter), means no language subtag; the iterator is rewound.
            if (len < 2 || isAlNum(c)) {
                iter.setIndex(startPos);
                return false;
            }

            if (len > 3) {
                // don't support four- to eight-letter language subtags
                throw newParseException(iter, "only two- and three-letter ISO 639 language codes supported");
            }

            m_language = new String(subtagText, 0, len);
            return true;
        }

        /**
         * Skips up to three '-' groups of exactly three letters; they are consumed and discarded,
         * not stored.
         */
        private boolean parseExtLang(CharacterIterator iter)
        {
            char c = iter.current();
            int count = 0;

            while (count < 3) {
                int startPos = iter.getIndex();

                if (c != '-') {
                    break;
                }

                c = iter.next();
                int len = 0;

                while (len < 3 && isAlpha(c)) {
                    c = iter.next();
                    ++len;
                }

                // A group of three letters followed by another letter or digit, such as "Lat" in
                // "Latn", is not an extended language; the iterator is rewound to its '-'.
                if (len != 3 || isAlNum(c)) {
                    iter.setIndex(startPos);
                    break;
                }

                ++count;
            }

            return count != 0;
        }

        private boolean parseScript(CharacterIterator iter)
        {
            int startPos = iter.getIndex();

            if (iter.current() != '-') {
                return false;
            }

            char c = iter.next();
            final int len = 4;
            char[] subtagText = new char[len];
            int count = 0;

            while (count < len && isAlpha(c)) {
                subtagText[count++] = c;
                c = iter.next();
            }

            // Exactly four letters followed by a non-alphanumeric character; otherwise the
            // iterator is rewound.
            if (count != len || isAlNum(c)) {
                iter.setIndex(startPos);
                return false;
            }

            // Stored as written; case is normalized later by validate.
            m_script = new String(subtagText);

            return true;
        }

        private boolean parseRegion(CharacterIterator iter)
        {
            int startPos = iter.getIndex();

            if (iter.current() != '-') {
                return false;
            }

            char c = iter.next();
            final int maxLen = 3;
            char[] subtagText = new char[maxLen];
            int count = 0;
            boolean isAlpha = true;

            // two letters or three digits
            while (count < (isAlpha ? 2 : 3)) {
                // The first character decides the form: two letters, or three digits. E.g. "-U5"
                // stops after one letter and is rejected.
                if (count == 0) {
                    // determine type of region
                    isAlpha = isAlpha(c);

                    if (!isAlpha && !isDigit(c)) {
                        break;
                    }
                } else if (isAlpha) {
                    if (!isAlpha(c)) {
                        break;
                    }
                } else if (!isDigit(c)) {
                    break;
                }

                subtagText[count++] = c;
                c = iter.next();
            }

            // When the first character is neither a letter nor a digit, isAlpha is false and count
            // is 0, so the count check rejects it.
            if (count != (isAlpha ? 2 : 3) || isAlNum(c)) {
                iter.setIndex(startPos);
                return false;
            }

            m_region = new String(subtagText, 0, count);

            return true;
        }

        /**
         * Accepts five to eight letters or digits, or four to eight when the first is a digit; the
         * variant is consumed and discarded.
         */
        private boolean parseVariant(CharacterIterator iter)
        {
            int startPos = iter.getIndex();

            if (iter.current() != '-') {
                return false;
            }

            char c = iter.next();
            final int numMinLen = 4;
            final int alphaMinLen = 5;

            // a variant starting with a digit may be shorter
            int minLen = isDigit(c) ? numMinLen : alphaMinLen;
            final int maxLen = 8;
            int count = 0;

            while (count < maxLen) {
                if (!isAlNum(c)) {
                    break;
                }

                c = iter.next();
                ++count;
            }

            if (count < minLen || isAlNum(c)) {
                iter.setIndex(startPos);
                return false;
            }

            return true;
        }

        /**
         * A singleton other than x/X followed by one or more '-' groups of two to eight letters or
         * digits, e.g. "-u-ca-gregory".
         */
        private boolean parseExtension(CharacterIterator iter)
        {
            int startPos = iter.getIndex();

            if (iter.current() != '-') {
                return false;
            }

            char c = iter.next();

            if (!isSingleton(c)) {
                iter.setIndex(startPos);
                return false;
            }

            c = iter.next();
            int count = 0;

            while (true) {
                // startPos always marks the end of the last accepted group, so rewinding here
                // leaves the iterator right after the extension.
                if (c != '-') {
                    iter.setIndex(startPos);
                    break;
                }

                c = iter.next();
                int len = 0;

                while (len < 8 && isAlNum(c)) {
                    c = iter.next();
                    ++len;
                }

                // A group that is too short or too long ends the extension; with no accepted group
                // the singleton is un-read too, e.g. "-a-b" yields false.
                if (len < 2 || isAlNum(c)) {
                    iter.setIndex(startPos);
                    break;
                }

                ++count;
                startPos = iter.getIndex();
            }

            return count != 0;
        }

        /**
         * Accepts '-' plus only a lowercase 'x', followed by groups of one to eight letters or
         * digits, which are discarded.
         */
        private static boolean parsePrivateUse(CharacterIterator iter)
        {
            int startPos = iter.getIndex();

            if (iter.current() != '-') {
                return false;
            }

            if (iter.next() != 'x') {
                iter.setIndex(startPos);
                return false;
            }

            char c = iter.next();
            int count = 0;

            while (true) {
                if (c != '-') {
                    iter.setIndex(startPos);
                    break;
                }

                c = iter.next();
                int len = 0;

                while (len < 8 && isAlNum(c)) {
                    c = iter.next();
                    ++len;
                }

                if (len < 1 || isAlNum(c)) {
                    iter.setIndex(startPos);
                    break;
                }

                ++count;
                startPos = iter.getIndex();
            }

            return count != 0;
        }

        /**
         * Returns the normalized language subtag for a private-use language subtag.
         *
         * @param subtag the language subtag to check
         * @return null or the lowercase, normalized subtag.
         */
        private static String checkPrivateUseLanguageSubtag(String subtag)
        {
            // Note, qaa..qtz delimits subtags defined as codes reserved
            // for private use in ISO639 -- it does *not* refer to entries
            // we might create for our own use.

            boolean normalized = false;

            // Returns the lowercase form of "qaa" to "qtz" in any case, e.g. "QAB" becomes "qab";
            // "qua" is null because 'u' is past 't'.
            if (subtag.length() != 3) {
                return null;
            }

            char c = subtag.charAt(0);
            if (c == 'Q') {
                normalized = true;
            } else if (c != 'q') {
                return null;
            }

            c = subtag.charAt(1);
            if (isUpper(c)) {
                c = toLower(c);
                normalized = true;
            }

            // The parser guarantees letters here, so after lowering only 'a' to 't' passes.
            if (c > 't') {
                return null;
            }

            char d = subtag.charAt(2);
            if (isUpper(d)) {
                d = toLower(d);
                normalized = true;
            }
            if (normalized) {
                subtag = new String(new char[] { 'q', c, d });
            }
            return subtag;
        }

        /**
         * Returns the normalized script subtag for a private-use script subtag.
         *
         * @param subtag the four-letter script subtag to check
         * @return null or the normalized subtag.
         */

        private static String checkPrivateUseScriptSubtag(String subtag)
        {
            // check Qaaa..Qabx

            boolean normalized = false;

            // Accepts "Qaaa" to "Qabx" in any case and returns a capital Q followed by lowercase
            // letters, e.g. "QAAX" becomes "Qaax". The four-letter length comes from parseScript.
            char c = subtag.charAt(0);
            if (c == 'q') {
                normalized = true;
            } else if (c != 'Q') {
                return null;
            }

            c = subtag.charAt(1);
            if (c == 'A') {
                normalized = true;
            } else if (c != 'a') {
                return null;
            }

            c = subtag.charAt(2);
            if (isUpper(c)) {
                normalized = true;
                c = toLower(c);
            }
            
            if (c != 'a' && c != 'b') {
                return null;
            }

            char d = subtag.charAt(3);
            if (isUpper(d)) {
                normalized = true;
                d = toLower(d);
            }

            // Only the "Qab" block stops at 'x'; "Qaa" takes any fourth letter, so "qabz" is null.
            if (c == 'b') {
                if (d > 'x') {
                    return null;
                }
            }

            if (normalized) {
                subtag = new String(new char[] { 'Q', 'a', c, d });
            }

            return subtag;
        }

        /**
         * Returns the normalized region subtag for a private-use region subtag.
         *
         * @param subtag the region subtag to check
         * @return normalized region subtag or null
         */

        private static String checkPrivateUseRegionSubtag(String subtag)
        {
            // check XA..XZ, QM..QZ, and AA, ZZ

            if (subtag.length() != 2) {
                return null;
            }

            char c = subtag.charAt(0);
            char d = subtag.charAt(1);

            boolean normalized = false;

            // Returns the uppercase form of "XA" to "XZ", "QM" to "QZ", "AA" or "ZZ", e.g. "qm"
            // becomes "QM"; three-digit regions fail the length check.
            if (isLower(c)) {
                normalized = true;
                c = toUpper(c);
            }

            if (isLower(d)) {
                normalized = true;
                d = toUpper(d);
            }

            boolean isValid;
            switch (c) {
                case 'X':
                    isValid = true;
                    break;

                case 'Q':
                    isValid = d >= 'M' && d <= 'Z';
                    break;

                case 'A':
                    isValid = d == 'A';
                    break;

                case 'Z':
                    isValid = d == 'Z';
                    break;

                default:
                    isValid = false;
                    break;
            }

            if (!isValid) {
                return null;
            }

            if (normalized) {
                subtag = new String(new char[] { c, d });
            }
            
            return subtag;
        }

        private static char toUpper(char c)
        {
            assert isLower(c);
            // ASCII only: a lowercase letter is 32 above its uppercase form.
            return (char)(c - 32);
        }

        private static char toLower(char c)
        {
            assert isUpper(c);
            return (char)(c + 32);
        }

        private static boolean isAlpha(char c)
        {
            return isLower(c) || isUpper(c);
        }

        private static boolean isUpper(char c)
        {
            return c >= 'A' && c <= 'Z';
        }

        private static boolean isLower(char c)
        {
            return c >= 'a' && c <= 'z';
        }

        private static boolean isDigit(char c)
        {
            return c >= '0' && c <= '9';
        }

        private static boolean isAlNum(char c)
        {
            return isAlpha(c) || isDigit(c);
        }

        private static boolean isSingleton(char c)
        {
            // 'x' and 'X' are excluded so a private-use sequence is never taken for an extension.
            return isAlNum(c) && c != 'X' && c != 'x';
        }

        // instance variables
        private String m_language = "";
        /**
         * Absent subtags stay empty strings, which buildWholeTag and computeOrder treat as
         * missing.
         */
        private String m_script = "";
        private String m_region = "";
    }

    /**
     * Map key that compares tag text ignoring case, so one interned instance answers every
     * spelling of a tag.
     */
    private static final class CaseInsensitiveKey
    {
        CaseInsensitiveKey(String str)
        {
            m_str = str;
            m_hash = hash(str);
        }

        @Override
        public String toString()
        {
            return m_str;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof CaseInsensitiveKey)) {
                return false;
            }

            CaseInsensitiveKey other = (CaseInsensitiveKey)obj;

            // Equal keys have equal hashes because hash folds case the same way, so a hash
            // mismatch settles inequality early.
            if (m_hash != other.m_hash) {
                return false;
            }

            String str = m_str;
            String otherStr = other.m_str;

            int len = str.length();

            if (len != otherStr.length()) {
                return false;
            }

            for (int i = 0; i < len; ++i) {
                char c = str.charAt(i);
                char d = otherStr.charAt(i);

                // Characters are compared directly first, and folded only when they differ.
                if (c != d && casefold(c) != casefold(d)) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public int hashCode()
        {
            return m_hash;
        }

        private static int hash(String str)
        {
            int hash = 0;
            int len = str.length();

            for (int i = 0; i < len; ++i) {
                char c = str.charAt(i);
                // Uses the same 31-multiplier scheme as String.hashCode but on folded characters,
                // which keeps hashCode consistent with equals.
                hash = 31 * hash + casefold(c);
            }

            return hash;
        }

        private static char casefold(char c)
        {
            if (c >= 'A' && c <= 'Z') {
                // ASCII uppercase is folded by setting bit 5, e.g. 'A' (0x41) becomes 'a' (0x61).
                return (char)(c | 32);
            }

            if (c >= 0x80) {
                // Non-ASCII characters fold through upper and then lower case so characters with
                // several case forms collapse together.
                return Character.toLowerCase(Character.toUpperCase(c));
            }

            return c;
        }

        private final String m_str;
        private final int m_hash;
    }

    /**
     * Weak reference that remembers its own map key, so a cleared reference drained from the queue
     * can remove exactly its entry.
     */
    private static final class WeakRef extends WeakReference<LanguageTag>
    {
        WeakRef(CaseInsensitiveKey key, LanguageTag value)
        {
            super(value, s_refQueue);
            m_mapKey = key;
        }

        CaseInsensitiveKey getMapKey()
        {
            return m_mapKey;
        }

        private final CaseInsensitiveKey m_mapKey;
    }

    // private static data members

    private static final ConcurrentHashMap<CaseInsensitiveKey, WeakRef> s_map = new ConcurrentHashMap<>();
    /**
     * Cleared WeakRefs are queued here and drained by weakFetchInstance.
     */
    private static final ReferenceQueue<LanguageTag> s_refQueue = new ReferenceQueue<>();

    private static final int BITS_PER_CHAR = 6;
    private static final int LANGUAGE_BIT_CNT = 3 * BITS_PER_CHAR;
    private static final int SCRIPT_BIT_CNT = 4 * BITS_PER_CHAR;
    private static final int REGION_BIT_CNT = 3 * BITS_PER_CHAR;
    private static final int REGION_BIT_OFFS = 0;
    private static final int SCRIPT_BIT_OFFS = REGION_BIT_CNT + REGION_BIT_OFFS;
    private static final int LANGUAGE_BIT_OFFS = SCRIPT_BIT_CNT + SCRIPT_BIT_OFFS;
    /**
     * Field layout: region in bits 0–17, script in bits 18–41, language in bits 42–59, top four
     * bits unused. Because '-' binds tighter than '^', this is ((1 << 60) - 1) ^ ((1 << 42) - 1),
     * i.e. bits 42–59.
     */
    private static final long LANGUAGE_MASK = (1L << (LANGUAGE_BIT_OFFS + LANGUAGE_BIT_CNT)) - 1L
        ^ ((1L << LANGUAGE_BIT_OFFS) - 1L);
    private static final long SCRIPT_MASK = (1L << (SCRIPT_BIT_OFFS + SCRIPT_BIT_CNT)) - 1L
        ^ ((1L << SCRIPT_BIT_OFFS) - 1L);
    /**
     * With a zero offset this is (1 << 18) - 1, i.e. 0x3FFFF.
     */
    private static final long REGION_MASK = (1L << (REGION_BIT_OFFS + REGION_BIT_CNT)) - 1L
        ^ ((1L << REGION_BIT_OFFS) - 1L);

    // private static nested classes

    private static final class SD implements Externalizable
    {
        /**
         * Externalizable needs a public no-argument constructor to rebuild the proxy before
         * readExternal.
         */
        public SD()
        {
        }

        SD(String tag)
        {
            m_tag = tag;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException
        {
            // Only the tag text is written; the packed order and caches are rebuilt on reading.
            out.writeUTF(m_tag);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException
        {
            m_tag = in.readUTF();
        }

        Object readResolve() throws ObjectStreamException
        {
            // Swaps the proxy for the interned instance, parsing and validating the text again,
            // and reports unparsable text as InvalidObjectException.
            return getDeserializedInstance(m_tag);
        }

        private String m_tag;
        private static final long serialVersionUID = 6308100901258280070L;
    }

    // public static data members

    public static final LanguageTag UNDETERMINED = LanguageTag.getInstance("und", "", "");
    static {
        // UNDETERMINED is initialized after the map, queue and constants above, which its
        // getInstance call needs; it is already mapped under "und", and this block also maps the
        // empty key to it, so getInstance("") returns it from the map. The static field keeps it
        // strongly reachable, so its references never clear.
        CaseInsensitiveKey key = new CaseInsensitiveKey("");
        s_map.put(key, new WeakRef(key, LanguageTag.UNDETERMINED));
    }
}
