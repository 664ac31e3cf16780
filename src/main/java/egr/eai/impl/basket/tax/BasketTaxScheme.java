package egr.eai.impl.basket.tax;

import egr.eai.basket.tax.IBasketTaxCategory;
import egr.eai.basket.tax.IBasketTaxScheme;
import egr.eai.basket.tax.IBasketTaxType;
import egr.eai.basket.tax.ITaxConfiguration;
import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.OrderedTax;
import egr.eai.basket.tax.UnknownTaxCategoryException;
import egr.eai.basket.tax.UnknownTaxSchemeException;
import egr.eai.basket.tax.UnknownTaxTypeException;
import egr.eai.exceptions.ArgumentException;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.Pair;
import egr.generic.Strings;

import java.time.LocalDate;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Tax scheme of a basket, holding its tax types, ordered taxes and tax groups. Each add method
 * builds a new immutable list rather than changing the current one, so a list returned earlier
 * keeps its old contents.
 */
final class BasketTaxScheme implements IBasketTaxScheme {

    //==============================================================
    // m e m b e r   v a r i a b l e s
    //==============================================================

    private final BasketTaxConfiguration m_taxCfg;
    private final String m_id;
    /**
     * Kept in the order of addType calls. The fallback search in getStandardVATTaxCategory returns
     * the first match in this order.
     */
    private ImmutableList<BasketTaxType> m_types;
    private final Currency m_currency;
    private final Optional<LocalDate> m_taxDate;
    private ImmutableList<OrderedTax> m_orderedTaxes;
    private ImmutableList<BasketTaxGroup> m_taxGroups;
    /**
     * Stays null until getBaseScheme resolves it, and is then cached.
     */
    private ITaxScheme m_baseScheme;

    //==============================================================
    // c o n s t r u c t i o n / i n i t
    //==============================================================

    BasketTaxScheme(BasketTaxConfiguration taxCfg, String id,
            Currency currency, Optional<LocalDate> taxDate) {
        assert taxCfg != null;
        assert !Strings.gIsNullOrEmpty(id);
        m_taxCfg = taxCfg;
        m_id = id;
        m_types = Immutable.emptyList();
        m_currency = currency;
        m_taxDate = taxDate;
        m_orderedTaxes = Immutable.emptyList();
        m_taxGroups = Immutable.emptyList();
        // Resolved on demand by getBaseScheme through the base configuration, using this scheme's
        // ID.
        m_baseScheme = null;
    }

    BasketTaxScheme(BasketTaxConfiguration taxCfg, ITaxScheme baseScheme) {
        assert taxCfg != null;
        m_taxCfg = taxCfg;
        m_id = baseScheme.getId();
        m_types = Immutable.emptyList();
        m_currency = baseScheme.getCurrency();
        // The tax date is fixed to the session's current day at construction. Categories loaded
        // from the base scheme are looked up for this date.
        m_taxDate = Optional.of(LocalDate.now(taxCfg.getSession().getTimeZone()));
        // Ordered taxes and groups are taken over from the base scheme, but the type list starts
        // empty. A type is only found by lookupTaxType once addType has added it.
        m_orderedTaxes = Immutable.copy(baseScheme.getOrderedTaxes());
        m_taxGroups = Immutable.map(baseScheme.getTaxGroups(), BasketTaxGroup::new);
        m_baseScheme = baseScheme;
    }

    //==============================================================
    // i n t e r f a c e	 I B a s k e t T a x S c h e m e
    //==============================================================

    /**
     * Returns the tax scheme's ID.
     */
    @Override
    public String getId() { return m_id; }

    /**
     * Returns the country ID that identifies the tax country the
     * tax scheme belongs to.
     * <p>
     * The ID is an 2-letter ISO country code to identify the tax
     * country.
     */
    @Override
    public String getCountry() {
        return TaxConfiguration.schemeIdToCountry(getId());
    }

    /**
     * Returns the sub country region ID that identifies the
     * sub country region the tax scheme with the ID belongs to.
     * <p>
     * The ID conforms to the ISO 3166-2 format with the country
     * code part removed, or is an empty string if the tax scheme
     * is not bound to a certain sub country region.
     */
    @Override
    public String getRegion() {
        return TaxConfiguration.schemeIdToRegion(getId());
    }

    /**
     * Returns the tax scheme variant name taken from the base tax
     * scheme, or an empty string if there is no base tax scheme.
     */
    @Override
    public String getVariantName(LanguageList map) {
        ITaxScheme baseScheme = getBaseScheme();
        // getBaseScheme throws IllegalStateException when there is no base configuration. A scheme
        // ID unknown to the base configuration yields "".
        return baseScheme != null ? baseScheme.getVariantName(map) : "";
    }

    /**
     * Returns the monetary currency used for rounding amounts.
     */
    @Override
    public Currency getCurrency() { return m_currency; }

    /**
     * Returns the tax type with the specified tax type ID that
     * is known by the tax scheme.
     */
    @Override
    public BasketTaxType getTaxType(String id) throws UnknownTaxTypeException {
        BasketTaxType taxType = lookupTaxType(id);
        if (taxType == null) {
            throw new UnknownTaxTypeException("unknown tax type: %s", id);
        }
        return taxType;
    }

    /**
     * Returns the list of all tax types that are known by the tax
     * scheme.
     */
    @Override
    public List<BasketTaxType> getTaxTypes() { return m_types; }

    /**
     * Returns the list of all taxes in the order of their application
     * (based on their order level).
     */
    @Override
    public List<OrderedTax> getOrderedTaxes() { return m_orderedTaxes; }

    /**
     * Returns the tax group with the specified ID that is known by the
     * tax scheme.
     */
    @Override
    public Optional<BasketTaxGroup> getTaxGroup(String id) {
        return Optional.ofNullable(lookupTaxGroup(id));
    }

    /**
     * Returns the list of tax groups that are known by the tax scheme.
     */
    @Override
    public List<BasketTaxGroup> getTaxGroups() { return m_taxGroups; }

    //==============================================================
    // m e t h o d s   ( p u b l i c )
    //==============================================================

    public Optional<LocalDate> getTaxDate() { return m_taxDate; }

    /**
     * Convenience method that checks validity of a pair of tax type
     * and category ID.
     *
     * @throws ArgumentException
     *          If the {@code typeId} parameter is an empty string,
     *          or the {@code categoryId} optional is present but
     *          contains an empty string.
     *
     */
    @Override
    public void validateTaxTypeAndCategory(
            String typeId, Optional<String> categoryId)
            throws ArgumentException, UnknownTaxTypeException,
            UnknownTaxCategoryException {
        // Checked before the lookup, so an empty ID gives ArgumentException rather than
        // UnknownTaxTypeException.
        if (typeId.isEmpty()) {
            throw new ArgumentException("typeId", "must not be empty");  // $NON-NLS-1$
        }
        BasketTaxType taxType = getTaxType(typeId);
        if (categoryId.isPresent()) {
            String id = categoryId.get();
            if (id.isEmpty()) {
                throw new ArgumentException("categoryId", "must not be empty");  // $NON-NLS-1$
            }
            // An unknown category ID throws UnknownTaxCategoryException here. For a type without
            // enumerable categories, this call may load the category from the base type and cache
            // it.
            BasketTaxCategory taxCategory = taxType.getTaxCategory(id);
            if (taxCategory == null) {
                throw new NullPointerException();
            }
        }
    }

    /**
     * Returns the exclusive set of tax types (incl. the specified tax
     * type), which means the specified tax type and all other tax types
     * that are in the same tax group and have the same order level.
     * <p>
     * The specified tax type must exist.
     *
     * @throws UnknownTaxTypeException
     *          If the tax scheme does not have a tax type with the
     *          specified ID.
     */
    @Override
    public Set<String> getExclusiveTaxTypes(String id)
            throws UnknownTaxTypeException {
        // Called for its exception only. With no groups, the type is exclusive only with itself.
        getTaxType(id);  // throws if tax type with ID doesn't exist
        if (m_taxGroups.isEmpty()) { return Immutable.singletonSet(id); }
        HashSet<String> ids = new HashSet<>();
        ids.add(id);
        // A type may belong to several groups, and peers from all of them are merged. Example: a
        // group with VAT at order 1, X at 1 and Y at 2 gives {VAT, X} for "VAT".
        for (BasketTaxGroup taxGroup : m_taxGroups) {
            final List<OrderedTax> orderedTaxes = taxGroup.getTaxes();
            final OrderedTax orderedTax = orderedTaxes.stream()
                    .filter(t -> t.getTypeId().equals(id)).findAny().orElse(null);
            if (orderedTax != null) {
                int order = orderedTax.getOrder();
                orderedTaxes.stream()
                        .filter(t -> { return t != orderedTax && t.getOrder() == order; })
                        .forEach(t -> ids.add(t.getTypeId()));
            }
        }
        return ids;
    }

    /**
     * Returns the VAT tax type and its 'standard rate' category.
     * <p>
     * If the tax scheme has a tax type with ID 'VAT', and if that
     * tax type contains a category with ID 'standard_rate', the
     * tax type with 'VAT' ID and category with 'standard_rate' ID
     * are returned. In that case, the VAT tax type is required to
     * use the percent unit, else an exception is thrown.
     * <p>
     * Otherwise, the method returns any tax type that is using the
     * percent rate unit and that contains a tax category with
     * 'standard_rate' ID.
     *
     * @throws UnknownTaxTypeException
     *          If the tax scheme does not contain any tax type with
     *          'VAT' ID, nor does it have any tax type with percent
     *          rate unit and a tax category ID 'standard_rate'.
     * @throws UnknownTaxCategoryException
     *          If the tax scheme contains a tax type with 'VAT'
     *          type ID, but that tax type has no percent rate unit
     *          or no 'standard rate' category.
     */
    @Override
    public Pair<IBasketTaxCategory, IBasketTaxType>
    getStandardVATTaxCategory() throws UnknownTaxTypeException,
            UnknownTaxCategoryException {
        BasketTaxType taxType = lookupTaxType("VAT");  // $NON-NLS-1$
        // When a 'VAT' type exists, it is the only candidate. Other percent types with a
        // 'standard_rate' category are then never used, even if 'VAT' fails the checks.
        for (BasketTaxType tt : taxType != null
                ? Immutable.singletonList(taxType) : m_types) {
            if (tt.getRateUnit().isPercent()) {
                BasketTaxCategory taxCategory =
                        tt.lookupCategory("standard_rate");  // $NON-NLS-1$
                if (taxCategory != null) {
                    return new Pair<>(taxCategory, tt);
                }
            }
        }
        // Which exception is thrown depends only on whether a 'VAT' type exists.
        if (taxType == null) {
            throw new UnknownTaxTypeException("no 'VAT' tax type, and no "  // $NON-NLS-1$
                    + "tax type with relative rate and 'standard_rate' category");  // $NON-NLS-1$
        } else {
            throw new UnknownTaxCategoryException("'VAT' tax type has no "  // $NON-NLS-1$
                    + "'standard rate' category with relative rate");  // $NON-NLS-1$
        }
    }

    //==============================================================
    // m e t h o d s   ( p a c k a g e )
    //==============================================================

    BasketTaxConfiguration getTaxConfiguration() {
        // Checked on every access, so a disposed configuration is not handed out.
        m_taxCfg.checkDisposed();
        return m_taxCfg;
    }

    /**
     * Linear search in addition order. Returns null when no type has the ID.
     */
    BasketTaxType lookupTaxType(String id) {
        for (BasketTaxType taxType : m_types) {
            if (taxType.getId().equals(id)) {
                return taxType;
            }
        }
        return null;
    }

    /**
     * Returns false and keeps the existing type when the ID is already present.
     */
    boolean addType(BasketTaxType taxType) {
        if (lookupTaxType(taxType.getId()) != null) {
            return false;
        }
        // The array is one slot longer than the list, and the new type fills that last slot.
        BasketTaxType[] types = m_types.toArray(
                new BasketTaxType[m_types.size() + 1]);
        types[types.length - 1] = taxType;
        m_types = Immutable.wrap(types);
        return true;
    }

    void notifyTaxRateChanged(String typeId, String categoryId, Decimal64 rate) {
        m_taxCfg.notifyTaxRateChanged(m_id, typeId, categoryId, rate);
    }

    /**
     * Returns false if the type is not known to this scheme or already has an ordered tax. The
     * list stays sorted ascending by order level.
     */
    boolean addTax(OrderedTax orderedTax) {
        String typeId = orderedTax.getTypeId();
        if (lookupTaxType(typeId) == null) {
            return false;
        }
        OrderedTax[] orderedTaxes = m_orderedTaxes.toArray(
                new OrderedTax[m_orderedTaxes.size() + 1]);
        // n excludes the spare last slot, which holds no tax yet.
        for (int i = 0, n = orderedTaxes.length - 1; i < n; ++i) {
            if (orderedTaxes[i].getTypeId().equals(typeId)) {
                return false;
            }
        }
        // insert after all taxes with the same or a lower order
        int i = 0, n = orderedTaxes.length - 1;
        // Stops at the first tax with a higher order, so taxes of equal order keep their arrival
        // order. Example: orders [1,2,2,3] plus a new 2 give i = 3, and the result is
        // [1,2,2,2new,3].
        for (; i < n && orderedTaxes[i].getOrder() <= orderedTax.getOrder(); i += 1);
        // Shifts the tail right by one into the spare slot.
        System.arraycopy(orderedTaxes, i, orderedTaxes, i + 1, n - i);
        orderedTaxes[i] = orderedTax;
        m_orderedTaxes = Immutable.wrap(orderedTaxes);
        return true;
    }

    /**
     * Returns null, and adds nothing, when a group with the ID already exists.
     */
    BasketTaxGroup addTaxGroup(String id, String name, String description) {
        if (lookupTaxGroup(id) != null) {
            return null;
        }
        BasketTaxGroup taxGroup = new BasketTaxGroup(id, name, description);
        m_taxGroups = Immutable.addTo(m_taxGroups, taxGroup);
        return taxGroup;
    }

    /**
     * A found base scheme is cached. An unknown scheme is not cached, so the lookup is repeated on
     * the next call.
     */
    ITaxScheme getBaseScheme() {
        if (m_baseScheme == null) {
            BasketTaxConfiguration taxConfig = getTaxConfiguration();
            ITaxConfiguration baseTaxConfig = taxConfig.getBaseConfiguration();
            if (baseTaxConfig == null) { throw new IllegalStateException("no base configuration"); }  // $NON-NLS-1$
            try {
                m_baseScheme = baseTaxConfig.getTaxScheme(getId());
            } catch (ArgumentException e) {
                // The ID is treated as always valid here, so an ArgumentException is reported as
                // an AssertionError.
                throw new AssertionError(e);
            } catch (UnknownTaxSchemeException e) {
                return null;
            }
        }
        return m_baseScheme;
    }

    //==============================================================
    // m e t h o d s   ( p r i v a t e )
    //==============================================================

    private BasketTaxGroup lookupTaxGroup(String id) {
        for (BasketTaxGroup taxGroup : m_taxGroups) {
            if (taxGroup.getId().equals(id)) {
                return taxGroup;
            }
        }
        return null;
    }

}
