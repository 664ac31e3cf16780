package egr.eai.impl.basket.tax;

import egr.eai.basket.tax.IBasketTaxType;
import egr.eai.basket.tax.ITaxCategory;
import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.ITaxType;
import egr.eai.basket.tax.OrderLevel;
import egr.eai.basket.tax.TaxRateUnit;
import egr.eai.basket.tax.UnknownTaxCategoryException;
import egr.eai.basket.tax.UnknownTaxTypeException;
import egr.eai.util.TranslationMap;
import egr.epr.ieee754.Decimal64;
import egr.generic.LanguageList;
import egr.generic.Strings;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Optional;

/**
 * Tax type within a BasketTaxScheme. Names and abbreviations come from the base tax type.
 * Categories are either configured up front or, when not enumerable, loaded from the base type on
 * first request.
 */
final class BasketTaxType implements IBasketTaxType {

    //==============================================================
    // m e m b e r   v a r i a b l e s
    //==============================================================

    private final BasketTaxScheme m_scheme;
    private final String m_id;
    /**
     * Insertion order is kept, which sets the order of getTaxCategories.
     */
    private final LinkedHashMap<String, BasketTaxCategory> m_categories;
    private final TaxRateUnit m_rateUnit;
    private final OrderLevel m_rndPos;
    private final boolean m_enumCats;
    /**
     * Null until getBaseType resolves it from the scheme's base scheme.
     */
    private ITaxType m_baseType;

    //==============================================================
    // c o n s t r u c t i o n / i n i t
    //==============================================================

    BasketTaxType(BasketTaxScheme taxScheme, String id, TaxRateUnit rateUnit,
            OrderLevel rndPos, boolean enumCategories) {
        // No base type is given, so one is looked up by ID on first use.
        this(taxScheme, id, rateUnit, rndPos, enumCategories, null);
    }

    BasketTaxType(BasketTaxScheme taxScheme, ITaxType baseTaxType) {
        this(taxScheme, baseTaxType.getId(), baseTaxType.getRateUnit()
                , baseTaxType.getRoundingPosition()
                , baseTaxType.hasEnumerableCategories(), baseTaxType);
    }

    private BasketTaxType(BasketTaxScheme taxScheme, String id,
            TaxRateUnit rateUnit, OrderLevel rndPos,
            boolean enumCategories, ITaxType baseTaxType) {
        assert taxScheme != null;
        assert !Strings.gIsNullOrEmpty(id);
        m_scheme = taxScheme;
        m_id = id;
        m_categories = new LinkedHashMap<>();
        assert rateUnit != null;
        assert rndPos != null;
        m_rateUnit = rateUnit;
        m_rndPos = rndPos;
        m_enumCats = enumCategories;
        m_baseType = baseTaxType;
    }

    //==============================================================
    // i n t e r f a c e	 I B a s k e t T a x T y p e
    //==============================================================

    /**
     * Returns the id of this {@code IBasketTaxType} instance.
     * <p>
     * The tax type ID must uniquely identify the tax type within
     * the tax country scheme.
     */
    @Override
    public String getId() { return m_id; }

    /**
     * Returns the rate unit of the tax type.
     *
     * @see egr.eai.basket.tax.IBasketTaxCategory#getRate()
     */
    @Override
    public TaxRateUnit getRateUnit() { return m_rateUnit; }

    /**
     * Returns the rounding position the tax amounts are rounded at.
     * <p>
     * The rounding position is used to identify a level in tax rate
     * calculation where the calculated amount has to be rounded off.
     */
    @Override
    public OrderLevel getRoundingPosition() { return m_rndPos; }

    /**
     * Returns the short tax name depending on the specified language
     * list.
     *
     * @param languages
     *          A language list that determines the localized form.
     * @return
     *          The tax type's abbreviation from the base tax type,
     *          or an empty string if there is no base tax type.
     */
    @Override
    public String getAbbreviation(LanguageList languages) {
        ITaxType baseTaxType = getBaseType();
        return baseTaxType != null ? baseTaxType.getAbbreviation(languages) : "";  // $NON-NLS-1$
    }

    /**
     * Returns the short tax name for all locales.
     *
     * @return
     *          The tax type's abbreviation translation map. (not {@code null})
     */
    @Override
    public TranslationMap getAbbreviation() {
        ITaxType baseTaxType = getBaseType();
        return baseTaxType != null ? baseTaxType.getAbbreviation()
                : TranslationMap.EMPTY;
    }

    /**
     * Returns the full tax name depending on the specified language
     * list.
     *
     * @param languages
     *          A language list that determines the localized form
     *          and shall not be {@code null}.
     * @return
     *          The tax type's name translation from the base tax
     *          type, or an empty string if there is no base tax type.
     */
    @Override
    public String getName(LanguageList languages) {
        ITaxType baseTaxType = getBaseType();
        return baseTaxType != null ? baseTaxType.getName(languages) : "";  // $NON-NLS-1$
    }

    /**
     * Returns the full tax type name for all locales.
     *
     * @return
     *          The tax type's name translation map. (not {@code null})
     */
    @Override
    public TranslationMap getName() {
        ITaxType baseTaxType = getBaseType();
        return baseTaxType != null ? baseTaxType.getName() : TranslationMap.EMPTY;
    }

    /**
     * Returns a category of the tax type with the specified ID.
     */
    @Override
    public BasketTaxCategory getTaxCategory(String id) throws UnknownTaxCategoryException {
        BasketTaxCategory category = m_categories.get(id);
        if (category == null) {
            ITaxType baseType;
            // With enumerable categories, only configured categories exist. Without a base type,
            // nothing can be loaded.
            if (m_enumCats || (baseType = this.getBaseType()) == null) {
                throw new UnknownTaxCategoryException("unknown tax category: %s", id);
            }
            // The category is loaded for the scheme's tax date and cached, so later calls return
            // the same instance.
            ITaxCategory baseCategory = baseType.getTaxCategory(id, this.m_scheme.getTaxDate());
            category = new BasketTaxCategory(this, baseCategory);
            m_categories.put(id, category);
        }
        return category;
    }

    /**
     * Returns a category of the tax type with the specified ID.
     */
    @Override
    public BasketTaxCategory getTaxCategory(String categoryId,
            Optional<LocalDate> taxDate) throws UnknownTaxCategoryException {
        // Only the scheme's own tax date is accepted. An empty date means that date.
        if (taxDate.isPresent() && !taxDate.equals(m_scheme.getTaxDate())) {
            throw new UnknownTaxCategoryException("tax date mismatch");
        }
        return getTaxCategory(categoryId);
    }

    /**
     * Returns {@code true} if it is able to enumerate all categories
     * of the tax type, or {@code false} if it is unable to enumerate
     * the categories.
     */
    @Override
    public boolean hasEnumerableCategories() { return this.m_enumCats; }

    /**
     * Returns a tax type's enumeration of all tax categories;
     * iff the tax type is able to enumerate all tax categories
     * ({@code hasEnumerableCategories()} returns {@code true}).
     */
    @Override
    public Collection<BasketTaxCategory> getTaxCategories() {
        // An unmodifiable view of the map, which reflects categories added or loaded later. For
        // non-enumerable types, it holds only the categories loaded so far.
        return Collections.unmodifiableCollection(m_categories.values());
    }

    //==============================================================
    // m e t h o d s   ( p a c k a g e )
    //==============================================================

    BasketTaxScheme getTaxScheme() {
        return m_scheme;
    }

    BasketTaxCategory lookupCategory(String id) {
        return m_categories.get(id);
    }

    boolean addCategory(BasketTaxCategory category) {
        // The first category with a given ID is kept, and a duplicate returns false.
        return m_categories.putIfAbsent(category.getId(), category) == null;
    }

    void notifyTaxRateChanged(String categoryId, Decimal64 rate) {
        m_scheme.notifyTaxRateChanged(m_id, categoryId, rate);
    }

    /**
     * A failed lookup returns null without caching, so it is repeated on the next call.
     */
    ITaxType getBaseType() {
        if (m_baseType == null) {
            ITaxScheme baseScheme = getTaxScheme().getBaseScheme();
            if (baseScheme == null) { return null; }
            try {
                m_baseType = baseScheme.getTaxType(getId());
            } catch (UnknownTaxTypeException e) {
                return null;
            }
        }
        return m_baseType;
    }

}
