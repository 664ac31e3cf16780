package egr.eai.util;

import egr.epr.LanguageTag;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Maps language tags to default text encodings and provides related helpers for
 *  character sets.
 */
public final class DefaultEncodings {

    /**
     *  Cache mapping language tags to their default encodings.
     */
    private static final Map<LanguageTag,Charset> s_map = new ConcurrentHashMap<>(16); 

    /**
     * Preferred text encodings; this is a mapping between a character set 
     * and a more common equivalent text encoding.  
     */
    private static final Map<Charset,Charset> s_preferredCharsetMap = buildPreferredCharsetMap();

    /**
     *  Cache mapping character sets to a Boolean value indicating whether or not the text encoding
     *  may use more than one byte per character.
     */
    private static final Map<Charset,Boolean> s_multiByteMap = new ConcurrentHashMap<>(); 

    /**
     *  Prevents instantiation.
     */
    private DefaultEncodings() {
    }

    /**
     * Returns a character set recommended for encoding text in the
     * language specified by the given BCP-47 language specifier. 
     * 
     * <p>If the language specifier cannot be parsed, the undetermined language is used.
     * 
     * @param lang the BCP-47 language specifier.
     *
     * @return the character set.
     *
     * @see <a href="https://tools.ietf.org/html/bcp47">Tags for Identifying Languages (BCP-47)</a>
     * 
     */
    public static Charset get(String lang) {
        LanguageTag lctag;
        // Only IllegalArgumentException is caught. A specifier that cannot be parsed is resolved
        // from LanguageTag.UNDETERMINED instead of failing the call.
        try {
            lctag = LanguageTag.getInstance(lang);
        } catch(IllegalArgumentException ex) {
            lctag = LanguageTag.UNDETERMINED;
        }
        return get(lctag);
    }

    /**
     * Returns a character set recommended for encoding text in the
     * language specified by the given BCP-47 language specifier. If the tag itself
     * has no default, its parent tags are searched.
     * 
     * @param lang the BCP-47 language specifier.
     *
     * @return the character set.
     *
     * @see LanguageTag
     * @see <a href="https://tools.ietf.org/html/bcp47">Tags for Identifying Languages (BCP-47)</a>
     * 
     */
    public static Charset get(LanguageTag lang) {
        // Walks from the given tag up its parent chain, and the first tag with a cached or listed
        // entry decides the result. The loop ends only when such a tag is found, so every chain
        // must reach a tag listed in getEncodingForLanguage.
        LanguageTag tag = lang;
        while(true) {
            // The cache may already hold an ancestor that was looked up directly earlier, which
            // ends the walk at once.
            Charset charset = s_map.get(tag);
            if(charset != null) {
                return charset;
            }
            if((charset = getEncodingForLanguage(tag)) != null) {
                // The result is stored under the original tag, not under the ancestor that
                // matched, so a repeat lookup returns at the first probe. putIfAbsent lets racing
                // threads compute without a lock, and the first stored entry wins.
                final Charset old = s_map.putIfAbsent(lang, charset);
                if(old != null) {
                    // Both threads derive the value from the same tag chain and the same charset
                    // name, so the values are expected to be equal.
                    assert(old.equals(charset));
                    return old;
                }
                return charset;
            }
            tag = tag.getParent();
        }
    }

    /**
     *  Returns the more common text encoding for the given one, e.g. Windows-874 for
     *  ISO-8859-11. If there is no such encoding, the given one is returned.
     * 
     *  @param  cs  the text encoding.
     * 
     *  @return the preferred text encoding.
     */
    public static Charset getPreferred(Charset cs) {
        // A charset without an entry comes back unchanged, including one whose pair was skipped as
        // unsupported. For example, ISO-8859-1 gives windows-1252 and UTF-8 gives UTF-8.
        return s_preferredCharsetMap.getOrDefault(cs, cs);
    }

    /**
     *  Returns a character set common to both given character sets. If the two character sets
     *  are equal, that character set is returned. Otherwise both are converted to their
     *  preferred character sets, which are returned if they are equal.
     * 
     *  @param cs1  the first character set.
     *  @param cs2  the second character set.
     * 
     *  @return the common character set or <code>null</code> if there is none.
     * 
     *  @see #getPreferred(Charset)
     */
    public static Charset commonEncoding(Charset cs1, Charset cs2) {

        // optimize trivial case
        if(cs1.equals(cs2)) {
            return cs1;
        }
        
        // convert to preferred character sets
        cs1 = getPreferred(cs1);
        // For example, ISO-8859-1 and windows-1252 both become windows-1252, which is returned.
        // ISO-8859-1 and ISO-8859-9 become windows-1252 and windows-1254, so the result is null.
        cs2 = getPreferred(cs2);
        
        // test for equality
        return cs1.equals(cs2) ? cs1 : null;
    }

    /**
     *  Answers the question as to whether the given character set theoretically supports the encoding of
     *  multi-byte characters. This method does not test for the actual use of multi-byte characters.
     * 
     *  <p>Note that this method is thread-safe and multiple calls using the same character set are optimized.
     * 
     *  @param cs   the character set to test.
     * 
     *  @return <code>true</code> if the give character set theoretically supports encoding of multi-byte
     *  characters.
     */
    public static boolean isMultiByteEncoding(Charset cs) {
        // computeIfAbsent stores one Boolean per charset, so an encoder is built only on the first
        // query. maxBytesPerChar is the worst case per character: 3.0 for UTF-8 gives true, and
        // 1.0 for windows-1252 gives false.
        return s_multiByteMap.computeIfAbsent(cs, k -> k.newEncoder().maxBytesPerChar() > 1.0f).booleanValue();
    }

    /**
     * Returns the default text encoding for the the given language.
     * 
     *  @param  language    the BCP-47 language tag to test.
     * 
     *  @return the recommended text encoding; or <code>null</code>.
     */
    private static Charset getEncodingForLanguage(LanguageTag language) {

        final String charsetName;
        // Matching uses the exact string form, so case and subtag order must equal the labels,
        // e.g. "zh-Hant" or "sr-Latn". A tag without its own label returns null, and
        // get(LanguageTag) then retries with the parent.
        switch(language.toString()) {

            case "af": charsetName = "windows-1252"; break;
            case "ar": charsetName = "windows-1256"; break;
            case "arn": charsetName = "windows-1252"; break;
            case "az": charsetName = "windows-1254"; break;
            case "az-Cyrl": charsetName = "windows-1251"; break;
            case "ba": charsetName = "windows-1251"; break;
            case "be": charsetName = "windows-1251"; break;
            case "bg": charsetName = "windows-1251"; break;
            case "br": charsetName = "windows-1252"; break;
            case "bs": charsetName = "windows-1250"; break;
            case "bs-Cyrl": charsetName = "windows-1251"; break;
            case "ca": charsetName = "windows-1252"; break;
            case "co": charsetName = "windows-1252"; break;
            case "cs": charsetName = "windows-1250"; break;
            case "cy": charsetName = "windows-1252"; break;
            case "da": charsetName = "windows-1252"; break;
            case "de": charsetName = "windows-1252"; break;
            case "el": charsetName = "windows-1253"; break;
            case "en": charsetName = "windows-1252"; break;
            case "es": charsetName = "windows-1252"; break;
            case "et": charsetName = "windows-1257"; break;
            case "eu": charsetName = "windows-1252"; break;
            case "fa": charsetName = "windows-1256"; break;
            case "fi": charsetName = "windows-1252"; break;
            case "fil": charsetName = "windows-1252"; break;
            case "fo": charsetName = "windows-1252"; break;
            case "fr": charsetName = "windows-1252"; break;
            case "fy": charsetName = "windows-1252"; break;
            case "ga": charsetName = "windows-1252"; break;
            case "gl": charsetName = "windows-1252"; break;
            case "gsw": charsetName = "windows-1252"; break;
            case "ha": charsetName = "windows-1252"; break;
            case "he": charsetName = "windows-1255"; break;
            case "hr": charsetName = "windows-1250"; break;
            case "hu": charsetName = "windows-1250"; break;
            case "id": charsetName = "windows-1252"; break;
            case "is": charsetName = "windows-1252"; break;
            case "it": charsetName = "windows-1252"; break;
            case "iu": charsetName = "windows-1252"; break;
            case "ja": charsetName = "ms932"; break;
            case "kk": charsetName = "windows-1251"; break;
            case "kl": charsetName = "windows-1252"; break;
            case "ko": charsetName = "ms949"; break;
            case "ky": charsetName = "windows-1251"; break;
            case "lb": charsetName = "windows-1252"; break;
            case "lt": charsetName = "windows-1257"; break;
            case "lv": charsetName = "windows-1257"; break;
            case "mk": charsetName = "windows-1251"; break;
            case "mn": charsetName = "windows-1251"; break;
            case "moh": charsetName = "windows-1252"; break;
            case "ms": charsetName = "windows-1252"; break;
            case "nb": charsetName = "windows-1252"; break;
            case "nl": charsetName = "windows-1252"; break;
            case "nn": charsetName = "windows-1252"; break;
            case "no": charsetName = "windows-1252"; break;
            case "nso": charsetName = "windows-1252"; break;
            case "oc": charsetName = "windows-1252"; break;
            case "pl": charsetName = "windows-1250"; break;
            case "prs": charsetName = "windows-1256"; break;
            case "ps": charsetName = "windows-1252"; break;
            case "pt": charsetName = "windows-1252"; break;
            case "qu": charsetName = "windows-1252"; break;
            case "qut": charsetName = "windows-1252"; break;
            case "quz": charsetName = "windows-1252"; break;
            case "rm": charsetName = "windows-1252"; break;
            case "ro": charsetName = "windows-1250"; break;
            case "ru": charsetName = "windows-1251"; break;
            case "rw": charsetName = "windows-1252"; break;
            case "sah": charsetName = "windows-1251"; break;
            case "se": charsetName = "windows-1252"; break;
            case "sk": charsetName = "windows-1250"; break;
            case "sl": charsetName = "windows-1250"; break;
            case "sma": charsetName = "windows-1252"; break;
            case "smj": charsetName = "windows-1252"; break;
            case "smn": charsetName = "windows-1252"; break;
            case "sms": charsetName = "windows-1252"; break;
            case "sq": charsetName = "windows-1250"; break;
            case "sr": charsetName = "windows-1251"; break;
            case "sr-Latn": charsetName = "windows-1250"; break;
            case "sv": charsetName = "windows-1252"; break;
            case "sw": charsetName = "windows-1252"; break;
            case "tg": charsetName = "windows-1251"; break;
            case "th": charsetName = "ms874"; break;
            case "tk": charsetName = "windows-1250"; break;
            case "tn": charsetName = "windows-1252"; break;
            case "tr": charsetName = "windows-1254"; break;
            case "tt": charsetName = "windows-1251"; break;
            case "tzm": charsetName = "windows-1252"; break;
            case "ug": charsetName = "windows-1256"; break;
            case "uk": charsetName = "windows-1251"; break;
            case "ur": charsetName = "windows-1256"; break;
            case "uz": charsetName = "windows-1254"; break;
            case "uz-Cyrl": charsetName = "windows-1251"; break;
            case "vi": charsetName = "windows-1258"; break;
            case "wee": charsetName = "windows-1252"; break;
            case "wen": charsetName = "windows-1252"; break;
            case "wo": charsetName = "windows-1252"; break;
            case "xh": charsetName = "windows-1252"; break;
            case "yo": charsetName = "windows-1252"; break;
            case "zh": charsetName = "ms936"; break;
            case "zh-HK": charsetName = "ms950"; break;
            case "zh-MO": charsetName = "ms950"; break;
            case "zh-TW": charsetName = "ms950"; break;
            case "zh-Hant": charsetName = "ms950"; break;
            case "zu": charsetName = "windows-1252"; break;
            case "und": charsetName = "windows-1252"; break;

            // Null tells the caller to continue with the parent tag, and null is never cached.
            default: return null;
        }

        // fall back to US-ASCII if the platform does not support the character set
        try {
            // Charset.forName also throws IllegalCharsetNameException for malformed names, so the
            // literals above must stay well formed.
            return Charset.forName(charsetName);
        } catch(UnsupportedCharsetException ex) {
            // This US-ASCII result is cached by get(LanguageTag) like a real match, so the
            // fallback stays in effect for that tag.
            return StandardCharsets.US_ASCII;
        }
    }

    /**
     * Returns a map of preferred encodings, e.g. mapping ISO-8859-11 to Windows-874.
     * 
     * @return a map of preferred encodings.
     */
    private static Map<Charset,Charset> buildPreferredCharsetMap() {
        
        // create new mutable map
        Map<Charset,Charset> map = new HashMap<>();
        
        // load map with data
        putPreferredCharset(map, "iso-8859-11", "windows-874");
        putPreferredCharset(map, "iso-8859-1",  "windows-1252");
        putPreferredCharset(map, "iso-8859-9",  "windows-1254");

        // The map is written only during class initialization and only read afterwards. That is
        // why a plain HashMap is used here, while the caches use ConcurrentHashMap.
        return map;
    }

    /**
     * Adds the pair only if both names are supported. Otherwise nothing is added, and getPreferred
     * returns the legacy charset unchanged.
     */
    private static void putPreferredCharset(Map<Charset,Charset> map, 
            String legacyCharset, String preferredCharset) {
        try {
            final Charset legacy = Charset.forName(legacyCharset);
            final Charset preferred = Charset.forName(preferredCharset);
            map.put(legacy, preferred);
        } catch(UnsupportedCharsetException ex) {
            // character sets unsupported by this platform are skipped
        }
    }
}
