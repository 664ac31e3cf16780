/*
 * Resolves a client's optional WSLookupOptions into a fully populated, immutable set of lookup
 * settings that catalog conversions read directly. Each field gets a value: a missing options
 * object, a null or empty list, a null Boolean or an undefined display mode falls back to a fixed
 * default or to the session's catalog languages. String lists are parsed into typed values, and
 * the first unparsable entry aborts construction with an ArgumentException. Subclasses supply only
 * the mapping from a data file path to a URI.
 */
package egr.eai.impl.ws.catalog;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.ISession;
import egr.eai.product.catalog.CatalogItemType;
import egr.eai.product.catalog.DisplayMode;
import egr.eai.product.catalog.ImagePurpose;
import egr.eai.product.catalog.ResourceType;
import egr.eai.product.catalog.TextPurpose;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.Util;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

abstract class LookupOptions
{
    final DisplayMode displayMode;

    final Flags<CatalogItemType> itemTypes;

    final List<LanguageTag> languages;

    final List<TextPurpose> textPurposes;

    final List<ImagePurpose> imagePurposes;

    final List<ResourceType> resourceTypes;

    /**
     * Each of the five flags is false unless the client sets it explicitly.
     */
    final boolean descriptors;

    final boolean subCategories;

    final boolean synonyms;

    final boolean resourceValues;

    final boolean resourceURLs;

    private static final DisplayMode DEFAULT_DISPLAY_MODE = DisplayMode.Configuration;

    /**
     * Shared default set, also merged into requests that ask only for catalog views.
     */
    private static final Flags<CatalogItemType> DEFAULT_ITEM_TYPES =
        new Flags<> (CatalogItemType.Folder, CatalogItemType.Article, CatalogItemType.Information);

    LookupOptions (ISession session, WSLookupOptions options)
        throws ArgumentException
    {
        // A request without any options behaves exactly like one with every option left empty.
        if (options == null)
        {
            displayMode = DEFAULT_DISPLAY_MODE;
            itemTypes = DEFAULT_ITEM_TYPES;
            languages = getDefaultLanguages (session);
            textPurposes = Immutable.emptyList ();
            imagePurposes = Immutable.emptyList ();
            resourceTypes = Immutable.emptyList ();
            descriptors = false;
            subCategories = false;
            synonyms = false;
            resourceValues = false;
            resourceURLs = false;
        }
        else
        {
            displayMode = getDisplayMode (options);
            itemTypes = getItemTypes (options);
            languages = getLanguages (session, options);
            textPurposes = getTextPurposes (options);
            imagePurposes = getImagePurposes (options);
            resourceTypes = getResourceTypes (options);
            descriptors = getBooleanOption (options.descriptors, false);
            subCategories = getBooleanOption (options.subCategories, false);
            synonyms = getBooleanOption (options.synonyms, false);
            resourceValues = getBooleanOption (options.resourceValues, false);
            resourceURLs = getBooleanOption (options.resourceURLs, false);
        }
    }

    /**
     * Implemented by subclasses; this class has no way to build the URI itself.
     */
    abstract URI getOFMLDataFileURL (Path file);

    private static DisplayMode getDisplayMode (WSLookupOptions options)
    {
        DisplayMode mode = options.displayMode;

        // Undefined is treated the same as an absent attribute, so the result is never Undefined
        // or null.
        if (mode == null || mode == DisplayMode.Undefined)
        {
            mode = DEFAULT_DISPLAY_MODE;
        }

        return (mode);
    }

    private static Flags<CatalogItemType> getItemTypes (WSLookupOptions options)
    {
        List<CatalogItemType> types = options.itemTypes;

        // A null or empty list selects the default types rather than an empty selection.
        if (types == null || types.isEmpty () == true)
        {
            return (DEFAULT_ITEM_TYPES);
        }

        Flags<CatalogItemType> flags = new Flags<> (types);

        // if nothing but catalog views is requested, add the default item types
        if (flags.reset (CatalogItemType.CatalogView).isEmpty () == true)
        {
            flags = flags.or (DEFAULT_ITEM_TYPES);
        }

        return (flags);
    }

    private static List<LanguageTag> getLanguages (ISession session, WSLookupOptions options)
        throws ArgumentException
    {
        List<String> languages = options.languages;

        // An empty language list counts as absent and falls back to the session languages.
        if (languages != null && languages.isEmpty () == false)
        {
            LanguageTag[] array = new LanguageTag[languages.size ()];

            int i = 0;
            for (String language : languages)
            {
                try
                {
                    array[i++] = LanguageTag.getInstance (language);
                }
                catch (IllegalArgumentException e)
                {
                    // The first bad tag stops parsing; the message names the offending string, and
                    // the cause is not attached.
                    throw new ArgumentException
                        ("options", "invalid language tag: '%s'", language);
                }
            }

            return (Immutable.wrap (array, i));
        }

        return (getDefaultLanguages (session));
    }

    private static List<LanguageTag> getDefaultLanguages (ISession session)
    {
        // Default languages come from the session locale's effective catalog languages, converted
        // to tags.
        return (Util.gToLanguageTagList
            (session.getLocale ().getEffectiveCatalogLanguages ()));
    }

    private static List<TextPurpose> getTextPurposes (WSLookupOptions options)
        throws ArgumentException
    {
        List<String> purposes = options.textPurposes;

        // Unlike languages, a missing list here means no purposes at all rather than a session
        // default.
        if (purposes == null || purposes.isEmpty () == true)
        {
            return (Immutable.emptyList ());
        }

        TextPurpose[] array = new TextPurpose[purposes.size ()];

        int i = 0;
        for (String purpose : purposes)
        {
            try
            {
                array[i++] = TextPurpose.getInstance (purpose);
            }
            catch (IllegalArgumentException e)
            {
                // Any unparsable purpose rejects the whole options object, not just this entry.
                throw new ArgumentException ("options", "invalid text purpose: '%s'", purpose);
            }
        }

        return (Immutable.wrap (array, i));
    }

    private static List<ImagePurpose> getImagePurposes (WSLookupOptions options)
        throws ArgumentException
    {
        List<String> purposes = options.imagePurposes;

        if (purposes == null || purposes.isEmpty () == true)
        {
            return (Immutable.emptyList ());
        }

        ImagePurpose[] array = new ImagePurpose[purposes.size ()];

        int i = 0;
        for (String purpose : purposes)
        {
            try
            {
                array[i++] = ImagePurpose.getInstance (purpose);
            }
            catch (IllegalArgumentException e)
            {
                throw new ArgumentException ("options", "invalid image purpose: '%s'", purpose);
            }
        }

        return (Immutable.wrap (array, i));
    }

    private static List<ResourceType> getResourceTypes
        (WSLookupOptions options)
        throws ArgumentException
    {
        List<String> types = options.resourceTypes;

        if (types == null || types.isEmpty () == true)
        {
            // No resource types are selected when the list is null or empty.
            return (Immutable.emptyList ());
        }

        ResourceType[] array = new ResourceType[types.size ()];

        int i = 0;
        for (String type : types)
        {
            try
            {
                array[i++] = ResourceType.getInstance (type);
            }
            catch (IllegalArgumentException e)
            {
                throw new ArgumentException
                    ("options", "invalid resource type: '%s'", type);
            }
        }

        return (Immutable.wrap (array, i));
    }

    /**
     * Returns the wrapped value when present, otherwise the supplied default.
     */
    private static boolean getBooleanOption (Boolean option, boolean defaultValue)
    {
        if (option != null)
        {
            defaultValue = option.booleanValue ();
        }

        return (defaultValue);
    }
}
