/*
 * Each subclass binds one Java type to its OFML text notation through doParse and doFormat. The
 * static side picks a format by runtime or expected type from a lazily built registry, falling
 * back to generic enum, array and tuple formats or to a supertype's format. It also drives the
 * parsing of single values, argument lists, sequences and language maps on a shared
 * IOFMLParseContext, whose index advances as text is consumed. A thread-local property definition
 * lets value formats read against the property being handled; callers set it and later restore the
 * old one it returns.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.gf.IGFContext;
import egr.eai.impl.gf.cobra.gldf.GLDFInfoFormat;
import egr.eai.impl.gf.cobra.gldf.GeneralDefParamsFormat;
import egr.eai.impl.gf.cobra.gldf.GeneralDefSpecFormat;
import egr.eai.impl.gf.cobra.gldf.HeaderParamsFormat;
import egr.eai.impl.gf.cobra.gldf.ProductParamsFormat;
import egr.eai.impl.gf.cobra.gldf.VariantParamsFormat;
import egr.eai.impl.gf.cobra.oap.*;
import egr.eai.impl.gf.cobra.oi.*;
import egr.eai.impl.gf.cobra.xoi.*;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.OFMLFormat;
import egr.eai.ofml.oi.PropDef;
import egr.eai.util.ORI;
import egr.eai.util.TranslationMap;
import egr.epr.LanguageTag;
import egr.generic.LanguageMap;
import egr.generic.Strings;
import egr.generic.Tuple;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the COBRA data formats: each subclass reads and writes the values of one Java type in
 * the OFML value notation. The static methods pick the format of a type, and hold the parse and
 * write helpers the subclasses share.
 */
public abstract class CobraFormat<T> extends OFMLFormat
{
    /**
     * Per thread, so parses running on different threads against different properties don't see
     * each other's definition; each set and its reset must happen on the same thread.
     */
    private static final ThreadLocal<PropDef> s_currentPropDef = new ThreadLocal<>();

    private final Class<T> m_type;

    protected CobraFormat(Class<T> type)
    {
        m_type = type;
    }

    /**
     * The type whose values this format reads and writes.
     */
    public final Class<T> getType()
    {
        return m_type;
    }

    /**
     * Starts at the context's index and leaves it just past the value read, which is what the end
     * checks and sequence parsing after it rely on.
     */
    protected abstract T doParse(IOFMLParseContext context) throws ParseException;

    /**
     * Only ever called with a non-null value from here, because format and
     * formatSimpleCallbackResult handle null themselves.
     */
    protected abstract void doFormat(Charset charset, T value, StringBuilder dest);

    /**
     * The text handed back to OFML for a system callback result in simple form: by default the
     * full format of the value.
     */
    protected String doFormatSimpleCallbackResult(Charset charset, T result)
    {
        // The default builds a fresh builder so the result holds only this value; subclasses may
        // override it for a shorter form.
        StringBuilder dest = new StringBuilder();
        doFormat(charset, result, dest);
        return dest.toString();
    }

    // ---- format lookup ------------------------------------------------------------------------

    /**
     * The formats of the fixed types, made on first use so that no format's class initialization
     * waits on another.
     */
    private static final class Registry
    {
        /**
         * Written only in the static initializer and only read afterwards, so lookups need no
         * locking once the holder class is initialized.
         */
        static final Map<Class<?>, CobraFormat<?>> s_formats = new HashMap<>();

        static {
            for (CobraFormat<?> format : new CobraFormat<?>[] {
                    BooleanFormat.INSTANCE, CatalogInfoFormat.INSTANCE, CharSequenceFormat.INSTANCE,
                    CollectionFormat.INSTANCE, CurrencyFormat.INSTANCE, Decimal64Format.INSTANCE,
                    DoubleFormat.INSTANCE, IntegerFormat.INSTANCE, ListFormat.INSTANCE,
                    LocalDateFormat.INSTANCE, Matrix4Format.INSTANCE, NameFormat.INSTANCE,
                    ORIFormat.INSTANCE, ObjectPathFormat.INSTANCE, ObjectPathsFormat.INSTANCE,
                    PackageIdFormat.INSTANCE, PathFormat.INSTANCE, SetFormat.INSTANCE,
                    StringFormat.INSTANCE, SymbolFormat.INSTANCE, UnitOfMeasureFormat.INSTANCE,
                    Vector2Format.INSTANCE, Vector3Format.INSTANCE, VoidFormat.INSTANCE,
                    GLDFInfoFormat.INSTANCE, GeneralDefParamsFormat.INSTANCE,
                    GeneralDefSpecFormat.INSTANCE, HeaderParamsFormat.INSTANCE,
                    ProductParamsFormat.INSTANCE, VariantParamsFormat.INSTANCE,
                    OAPActionFormat.INSTANCE, OAPActionListItemFormat.INSTANCE,
                    OAPArticleDataFormat.INSTANCE, OAPAttachAreaFormat.INSTANCE,
                    OAPAttachAreasPosRotFormat.INSTANCE, OAPContextFormat.INSTANCE,
                    OAPGeneralInfoFormat.INSTANCE, OAPGeometryFormat.INSTANCE,
                    OAPInteractorFormat.INSTANCE, OAPObjectDefinitionFormat.INSTANCE,
                    OAPPlacementFormat.INSTANCE, OAPPropEditClassFormat.INSTANCE,
                    OAPPropEditPropFormat.INSTANCE, OAPSymbolDisplayFormat.INSTANCE,
                    OAPSymbolSizeFormat.INSTANCE, OAPTileSizeFormat.INSTANCE,
                    AddStateCodeFormat.INSTANCE, ArticleClassificationFormat.INSTANCE,
                    ArticleFeatureDescrFormat.INSTANCE, ArticleFeatureFormat.INSTANCE,
                    ArticleFeatureLineFormat.INSTANCE, ArticleInsertModeFormat.INSTANCE,
                    ArticlePackagingInfoFormat.INSTANCE, ArticlePriceFormat.INSTANCE,
                    ArticleTaxInfoFormat.INSTANCE, ArticleTextTypeFormat.INSTANCE,
                    ChoiceValueSpecFormat.INSTANCE, NamedPropSpecFormat.INSTANCE,
                    PlanningDirectionFormat.INSTANCE, PropDefFormat.INSTANCE,
                    PropGroupDescrFormat.INSTANCE, PropGroupSpecFormat.INSTANCE,
                    PropSpecFormat.INSTANCE, PropValueRangeFormat.INSTANCE,
                    SearchArticleResultFormat.INSTANCE, SpatialPlanningDirectionFormat.INSTANCE,
                    ArticleConfigurationFormat.INSTANCE, ArticleDescriptionFormat.INSTANCE,
                    ArticleDisplayDataFormat.INSTANCE, ArticlePriceInfoFormat.INSTANCE,
                    CompositeDataFormat.INSTANCE, CompositeTypeFormat.INSTANCE,
                    ExtraArticleCodesFormat.INSTANCE, ExtraArticleDataFormat.INSTANCE,
                    ExtraArticleInfoFormat.INSTANCE, OrderDataFormat.INSTANCE,
                    SubArticleDataFormat.INSTANCE }) {
                // Keyed by each format's getType; a second format for the same type would replace
                // the first.
                s_formats.put(format.getType(), format);
            }
        }
    }

    /**
     * The format of the given type: the one registered for it, else the generic one for enums,
     * object arrays and tuples, else the one registered for its nearest supertype.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> CobraFormat<T> getFormat(Class<T> type)
    {
        // E.g. int.class wraps to Integer.class, which is then looked up like any other type.
        if (type.isPrimitive()) {
            // the parameter of a callback method: its value is boxed
            return getFormat((Class<T>) MethodType.methodType(type).wrap().returnType());
        }
        // An exact match comes first, so a registered class wins over every generic or supertype
        // fallback.
        CobraFormat<?> format = Registry.s_formats.get(type);
        if (format == null) {
            if (type.isEnum()) {
                format = DefaultEnumFormat.getInstance((Class) type);
            }
            else if (type.isArray() && !type.getComponentType().isPrimitive()) {
                // Primitive arrays skip this branch and fall through to the supertype search.
                format = ObjectArrayFormat.getInstance(type.getComponentType());
            }
            else if (Tuple.class.isAssignableFrom(type)) {
                format = TupleFormat.getInstance((Class) type);
            }
            else if (type.getSuperclass() != null && type.getSuperclass().isEnum()) {
                // constant with a body
                format = getFormat(type.getSuperclass());
            }
            else {
                // A type that matches nothing leaves format null and fails just below.
                format = getSuperTypeFormat(type);
            }
        }
        if (format == null) {
            throw new IllegalArgumentException("no COBRA format for type " + type.getName());
        }
        return (CobraFormat<T>) format;
    }

    private static CobraFormat<?> getSuperTypeFormat(Class<?> type)
    {
        // Each class is checked before its interfaces, and its interfaces, searched depth-first,
        // before its superclass, so the first hit in that order wins; e.g. for ArrayList,
        // ArrayList itself, then List and its superinterfaces, come before AbstractList. For an
        // interface the loop runs once, because getSuperclass is null, and the recursion covers
        // its superinterfaces.
        for (Class<?> cls = type; cls != null; cls = cls.getSuperclass()) {
            CobraFormat<?> format = Registry.s_formats.get(cls);
            if (format != null) {
                return format;
            }
            for (Class<?> itf : cls.getInterfaces()) {
                format = getSuperTypeFormat(itf);
                if (format != null) {
                    return format;
                }
            }
        }
        return null;
    }

    // ---- parsing ------------------------------------------------------------------------------

    /**
     * Parses one value of the expected type. A null or Object type gives the untyped syntax tree
     * of {@link OFMLFormat#parse(IOFMLParseContext, boolean)}. A root value must be followed by
     * nothing but space.
     */
    public static <T> T parse(Class<T> expectedType, IOFMLParseContext context, boolean isRoot)
        throws ParseException
    {
        // Hands isRoot to the untyped parse instead of checking the end here.
        if (expectedType == null || expectedType == Object.class) {
            @SuppressWarnings("unchecked")
            T value = (T) parse(context, isRoot);
            return value;
        }
        // Throws IllegalArgumentException, not ParseException, when no format exists for the type.
        T value = getFormat(expectedType).doParse(context);
        if (isRoot) {
            // Only the outermost value checks for trailing text; nested values leave the index
            // just past themselves for the caller.
            checkEndOfString(context);
        }
        return value;
    }

    /**
     * Parses the comma separated values of an argument list, each as the expected type at its
     * position. The list holds the values given: fewer than the types, or more, which are parsed
     * untyped.
     */
    public static ArrayList<Object> parse(List<Class<?>> expectedTypes, IOFMLParseContext context)
        throws ParseException
    {
        ArrayList<Object> values = new ArrayList<>(expectedTypes.size());
        // Empty or all-space input gives an empty list but still reaches the end check.
        if (skipSpace(context) != CharacterIterator.DONE) {
            do {
                int i = values.size();
                // E.g. with two expected types and four values, the third and fourth get a null
                // type and are parsed untyped.
                values.add(parse(i < expectedTypes.size() ? expectedTypes.get(i) : null, context, false));
            } while (trySkipToNextSequenceElement(context));
        }
        // Every value was parsed with isRoot false, so trailing text is caught once, here.
        checkEndOfString(context);
        return values;
    }

    /**
     * Parses a sequence whose elements are all of the expected type. NULL gives null.
     */
    public static <T> List<T> parseSequence(Class<T> expectedType, IOFMLParseContext context,
                                            boolean isRoot)
        throws ParseException
    {
        List<T> values = null;
        // NULL yields null, which differs from an empty sequence, which yields an empty list.
        if (!consumeNULL(context)) {
            // The opening character decides which closing character ends the sequence.
            final char endOfSequence = parseBeginOfSequence(context);
            values = new ArrayList<>();
            // An immediate end gives an empty list; otherwise elements are parsed until no
            // separator follows, and then the end character is required.
            if (!tryParseEndOfSequence(context, endOfSequence)) {
                do {
                    values.add(parse(expectedType, context, false));
                } while (trySkipToNextSequenceElement(context));
                parseEndOfSequence(context, endOfSequence);
            }
        }
        if (isRoot) {
            checkEndOfString(context);
        }
        return values;
    }

    /**
     * Reads a plain string, which stands for the undetermined language, or a language map.
     */
    public static TranslationMap parseStringOrLanguageMap(IOFMLParseContext context)
        throws ParseException
    {
        if (skipSpace(context) == '"') {
            TranslationMap map = new TranslationMap();
            map.put(LanguageTag.UNDETERMINED, parseString(context));
            return map;
        }
        // Anything else, NULL included, goes to the language map reader with isRoot false.
        return parseLanguageMap(context, false);
    }

    /**
     * Reads a language map written as a sequence of pairs {@code [language, text]}, the language
     * as a string or a symbol. NULL gives null.
     */
    public static TranslationMap parseLanguageMap(IOFMLParseContext context, boolean isRoot)
        throws ParseException
    {
        // Null stands for NULL in the text, and an empty map for an empty sequence.
        TranslationMap map = consumeNULL(context) ? null : new TranslationMap();
        if (map != null) {
            parseLanguageMapEntries(String.class, context, map);
        }
        if (isRoot) {
            checkEndOfString(context);
        }
        return map;
    }

    /**
     * Same as {@link #parseLanguageMap(IOFMLParseContext, boolean)}, with each value parsed as
     * the expected type.
     */
    public static <T> LanguageMap<T> parseLanguageMap(Class<T> expectedType,
                                                      IOFMLParseContext context, boolean isRoot)
        throws ParseException
    {
        LanguageMap<T> map = consumeNULL(context) ? null : new LanguageMap<>();
        if (map != null) {
            parseLanguageMapEntries(expectedType, context, map);
        }
        if (isRoot) {
            checkEndOfString(context);
        }
        return map;
    }

    /**
     * Shared by both parseLanguageMap forms; the map's value type need only accept T.
     */
    private static <T> void parseLanguageMapEntries(Class<T> expectedType,
                                                    IOFMLParseContext context,
                                                    LanguageMap<? super T> map)
        throws ParseException
    {
        final char endOfSequence = parseBeginOfSequence(context);
        if (tryParseEndOfSequence(context, endOfSequence)) {
            return;
        }
        do {
            final char endOfEntry = parseBeginOfSequence(context);
            // Read as a char sequence so that a string or a symbol both work; NULL gives null,
            // which is refused.
            CharSequence language = CharSequenceFormat.parse(context);
            if (language == null) {
                throw newParseException(context, "language of language map entry is NULL");
            }
            LanguageTag tag;
            try {
                // A language that LanguageTag rejects with IllegalArgumentException becomes a
                // ParseException at the current index.
                tag = LanguageTag.getInstance(language.toString());
            }
            catch (IllegalArgumentException e) {
                throw newParseException(context, "invalid language in language map: %s", language);
            }
            skipToNextSequenceElement(context);
            // The value is parsed as the expected type; the TranslationMap form passes
            // String.class.
            map.put(tag, parse(expectedType, context, false));
            // Extra elements after the value inside an entry are parsed untyped and dropped, and
            // then the entry's closing character is required.
            skipToEndOfSequence(context, endOfEntry);
        } while (trySkipToNextSequenceElement(context));
        parseEndOfSequence(context, endOfSequence);
    }

    /**
     * Consumes {@code NULL} when it is the next term.
     */
    protected static boolean consumeNULL(IOFMLParseContext context)
    {
        // On a match the index moves past the 4 characters of NULL; with no match it is left where
        // skipSpace put it.
        if (!checkPending(context, skipSpace(context), "NULL")) {
            return false;
        }
        context.setIndex(context.getIndex() + 4);
        return true;
    }

    /**
     * Reads a boolean written as a number: 0 is false, any other value true.
     */
    protected static boolean parseBoolean(IOFMLParseContext context) throws ParseException
    {
        skipSpace(context);
        // E.g. 0 gives false, while 1 or -1 gives true.
        return Strings.gParseInt(context) != 0;
    }

    /**
     * Skips elements that this reader does not know up to the end of the sequence, and the end
     * character itself.
     */
    protected static void skipToEndOfSequence(IOFMLParseContext context, char endOfSequence)
        throws ParseException
    {
        while (trySkipToNextSequenceElement(context)) {
            // Each unknown element is parsed untyped only to move past it; its value is discarded.
            parse(context, false);
        }
        parseEndOfSequence(context, endOfSequence);
    }

    /**
     * Reads the ORI of a value icon, a string or NULL. A string that is no valid ORI gives null.
     */
    protected static ORI tryParseValueIcon(IOFMLParseContext context) throws ParseException
    {
        // The start is saved so that a failed ORI parse can be rewound and the same text read as a
        // plain string instead; if that also fails, its ParseException propagates.
        final int start = context.getIndex();
        try {
            return ORIFormat.parse(context);
        }
        catch (ParseException e) {
            context.setIndex(start);
            StringFormat.parse(context);
            return null;
        }
    }

    /**
     * A parse exception at the context's index, or at 0 without a context.
     */
    protected static ParseException newParseException(CharacterIterator context, String format,
                                                      Object... args)
    {
        // Locale.ROOT keeps the message independent of the default locale's formatting.
        return new ParseException(String.format(Locale.ROOT, format, args),
                                  context == null ? 0 : context.getIndex());
    }

    // ---- the current property definition ------------------------------------------------------

    /**
     * Sets the property definition that the property value formats of this thread read against,
     * and returns the one set before.
     */
    public static PropDef setCurrentPropertyDefinition(PropDef propDef)
    {
        // Returning the old value lets a caller restore it through resetCurrentPropertyDefinition
        // in a finally block after its parse, which keeps nested uses intact.
        PropDef old = s_currentPropDef.get();
        s_currentPropDef.set(propDef);
        return old;
    }

    public static void resetCurrentPropertyDefinition(PropDef oldPropDef)
    {
        // A null old value removes the entry instead of storing null, so the thread keeps no
        // value.
        if (oldPropDef == null) {
            s_currentPropDef.remove();
        }
        else {
            s_currentPropDef.set(oldPropDef);
        }
    }

    protected static PropDef getCurrentPropertyDefinition()
    {
        // Null when nothing is set on this thread.
        return s_currentPropDef.get();
    }

    // ---- formatting ---------------------------------------------------------------------------

    /**
     * The value an omitted argument of the given type takes: false or zero for a primitive type,
     * which can't be null, else null.
     */
    public static Object getDefaultValue(Class<?> type)
    {
        // A one-element array of a primitive type starts zeroed, so its element is that type's
        // default, boxed by Array.get; e.g. int gives Integer 0 and boolean gives Boolean.FALSE.
        return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    /**
     * Writes {@code NULL} for a null value, and tells whether it did.
     */
    protected static boolean formatNULL(Object value, StringBuilder dest)
    {
        if (value != null) {
            return false;
        }
        dest.append("NULL");
        return true;
    }

    @SuppressWarnings("unchecked")
    public static void format(Charset charset, Object value, StringBuilder dest)
    {
        // The runtime class picks the format, so a subclass or an enum constant with a body
        // resolves through getFormat's fallbacks.
        if (formatNULL(value, dest)) {
            return;
        }
        ((CobraFormat<Object>) getFormat(value.getClass())).doFormat(charset, value, dest);
    }

    public static String format(Charset charset, Object value)
    {
        StringBuilder dest = new StringBuilder();
        format(charset, value, dest);
        return dest.toString();
    }

    /**
     * Writes the value in the encoding of the context's FApi.
     */
    public static void format(IGFContext context, Object value, StringBuilder dest)
    {
        format(context.getFApi().getEncoding(), value, dest);
    }

    @SuppressWarnings("unchecked")
    public static String formatSimpleCallbackResult(Charset charset, Object result)
    {
        // Null gives the text NULL without a format lookup, matching what format writes.
        if (result == null) {
            return "NULL";
        }
        // Uses the format of the result's runtime class, which may override the simple form.
        return ((CobraFormat<Object>) getFormat(result.getClass()))
            .doFormatSimpleCallbackResult(charset, result);
    }
}
