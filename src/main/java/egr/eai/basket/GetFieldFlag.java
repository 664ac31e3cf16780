package egr.eai.basket;

import egr.generic.Flag;
import egr.generic.Flags;

public enum GetFieldFlag implements Flag<GetFieldFlag> // @checkstyle MultipleVariableDeclarations (5 lines)
{
    /** Use the default rendering options. */
    UseDefault,
    /**
     * Expand variables (i.e. %n) in returned strings (e.g. description, extra description).
     *
     * <p>If this flag is <i>not</i> set, then contained variables are <i>not</i> expanded, i.e. a string like
     * <i>"Edelstahl %6"</i> is returned literally.</p>
     */
    ExpandVariables,
    /** Don't return images. */
    NoImages,
    /** If applicable, use the image cache. */
    UseImageCache,
    /** If applicable, generate images. */
    GenerateImages,
    /** If applicable, include images from sub-articles. */
    WithSubArticles,
    /** If applicable, exclude images from sub-articles. */
    WithoutSubArticles,
    ;

    /**
     * Bit by ordinal, with UseDefault=1. UseDefault is a real bit, not the absence of flags.
     */
    private final int m_value = 1 << ordinal();
    private final Flags<GetFieldFlag> m_flags = new Flags<>(this);

    @Override
    public int value()
    {
        return m_value;
    }



    @Override
    public Flags<GetFieldFlag> flags()
    {
        return m_flags;
    }



    /**
     * Converts {@link GetFieldFlag}s to {@link GetImageFlag}s.
     *
     * @param   flags
     *          {@link GetFieldFlag} flags to convert.
     *
     * @param   artItem
     *          Article item whose default image flags are used if neither {@link #WithSubArticles}
     *          nor {@link #WithoutSubArticles} is set.
     *
     * @return  The corresponding {@link GetImageFlag} instance.
     */
    public static Flags<GetImageFlag> toGetImageFlags(final Flags<GetFieldFlag> flags, final IArticleItem artItem)
    {
        Flags<GetImageFlag> flags1;

        // If both sub-article flags are set, WithSubArticles wins.
        if (flags.test(GetFieldFlag.WithSubArticles))
        {
            flags1 = GetImageFlag.WithSubArticles.flags();
        }
        else if (flags.test(GetFieldFlag.WithoutSubArticles))
        {
            // Explicit exclusion ignores the item's defaults.
            flags1 = Flags.empty();
        }
        else
        {
            // artItem is consulted only when neither sub-article flag is set.
            flags1 = GetImageFlag.defaultFlagsForItem(artItem);
        }

        // NoImages suppresses only the cache and generate flags. The sub-article choice above is
        // still returned.
        if (!flags.test(GetFieldFlag.NoImages))
        {
            if (flags.test(GetFieldFlag.UseImageCache))
            {
                flags1 = flags1.set(GetImageFlag.UseCache);
            }
            if (flags.test(GetFieldFlag.GenerateImages))
            {
                flags1 = flags1.set(GetImageFlag.Generate);
            }
        }

        return flags1;
    }
}
