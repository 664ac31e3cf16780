package egr.eai.impl.basket.tax;

import egr.eai.basket.tax.ITaxCategory;
import egr.eai.util.TranslationMap;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.LanguageList;
import egr.generic.Strings;

/**
 * A tax category whose name map is copy-on-write. A copy shares a mutable name map until one side
 * adds a name.
 */
final class TaxCategory implements ITaxCategory {

    //==============================================================
    // m e m b e r   v a r i a b l e s
    //==============================================================

    private final String m_id;
    private TranslationMap m_name;
    private boolean m_nameShared;
    private Decimal64 m_rate;
    private boolean m_readOnly;

    //==============================================================
    // c o n s t r u c t i o n / i n i t
    //==============================================================

    TaxCategory(String id, Decimal64 rate, Boolean readOnly) {
        assert !Strings.gIsNullOrEmpty(id);
        assert rate != null;
        m_id = id;
        m_name = TranslationMap.EMPTY;
        m_nameShared = false;
        m_rate = rate;
        // A null readOnly means the rate may be configured.
        m_readOnly = readOnly != null && readOnly;
    }

    private TaxCategory(TaxCategory baseCategory) {
        m_id = baseCategory.m_id;
        m_name = baseCategory.m_name;
        // Both instances are marked as sharing, so whichever adds a name first clones the map and
        // leaves the other one unchanged.
        if (m_name.isMutable()) {
            baseCategory.m_nameShared = m_nameShared = true;
        }
        m_rate = baseCategory.m_rate;
        m_readOnly = baseCategory.m_readOnly;
    }

    //==============================================================
    // i n t e r f a c e	 I T a x C a t e g o r y
    //==============================================================

    /**
     * Returns the id of the tax category.
     * <p>
     * The category ID is supposed to be a short alphanumeric ID
     * that must not be empty, which uniquely identifies the tax
     * category within its tax type.
     */
    @Override
    public String getId() { return m_id; }

    /**
     * Returns the name of the tax category depending on the
     * specified language list.
     * <p>
     * Tax category names are optional, so this method may
     * return an empty string.
     *
     * @param languages
     *          A language list that determines the localized form
     *          and shall not be {@code null}.
     * @return
     *          The tax category's name translation, or if there is
     *          no name translation is available for the specified
     *          languages, an empty string.
     */
    @Override
    public String getName(LanguageList languages) {
        return m_name.lookup(languages, "");  // $NON-NLS-1$
    }

    /**
     * Returns the tax category's name for all languages having
     * tax category name translations.
     *
     * @return
     *          The tax category's name translation map. (not {@code null})
     */
    @Override
    public TranslationMap getName() {
        TranslationMap name = m_name;
        if (name.isMutable()) {
            // The map is frozen on first read. This instance then no longer holds the shared
            // mutable map, so its flag is cleared; the other copy keeps its own flag.
            m_name = name = name.asImmutableMap();
            m_nameShared = false;
        }
        return name;
    }

    /**
     * Returns the tax rate in the rate unit used for the parent
     * tax type.
     */
    @Override
    public Decimal64 getRate() { return m_rate; }

    /**
     * Returns {@code true} if the tax category's rate cannot be
     * changed, or {@code false} if the tax category's rate may be
     * configured.
     */
    @Override
    public boolean isRateReadOnly() { return m_readOnly; }

    //==============================================================
    // m e t h o d s   ( p a c k a g e )
    //==============================================================

    TaxCategory createCopy() { return new TaxCategory(this); }

    void configureRate(Decimal64 rate) {
        assert rate != null;
        m_rate = rate;
    }

    void configureReadOnly(Boolean value) {
        // A null value leaves the current setting unchanged.
        if (value != null) m_readOnly = value;
    }

    void addName(LanguageTag tag, String name) {
        // check for name translation map mutability
        if (m_name.isImmutable()) {
            // The immutable map is replaced by a mutable one before the put.
            m_name = m_name.asMutableMap();
            m_nameShared = false;
        } else if (m_nameShared) {
            // The map is cloned so the other copy keeps its names.
            m_name = m_name.clone();
            m_nameShared = false;
        }
        m_name.put(tag, name);
    }

}
