/*
 * A tax scheme assembled step by step. Currency, per-variant names, tax types, ordered taxes and
 * tax groups are added through package methods. Each list is held as an immutable list that is
 * replaced whenever it changes. createCopy derives a scheme with a new id; it copies the tax types
 * and shares the ordered tax and group lists. When the country and variant parts of the two ids
 * match, it also shares the variant name set, copying it on the first write. An id starting with
 * '@' marks an abstract scheme, which has no country or region.
 */
package egr.eai.impl.basket.tax;

import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.ITaxType;
import egr.eai.basket.tax.OrderLevel;
import egr.eai.basket.tax.OrderedTax;
import egr.eai.basket.tax.TaxRateUnit;
import egr.eai.basket.tax.UnknownTaxTypeException;
import egr.eai.util.TrStrSet;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.Strings;

import java.util.Currency;
import java.util.List;
import java.util.Optional;

final class TaxScheme
    implements ITaxScheme
{
    private final XMLTaxConfiguration m_taxCfg;
    private final String m_id;
    private Currency m_currency;
    private TrStrSet m_variantName;
    /**
     * True while m_variantName is also held by another scheme, so addVariantName must copy it
     * before writing.
     */
    private boolean m_variantNameShared;
    private ImmutableList<TaxType> m_taxTypes;
    private ImmutableList<OrderedTax> m_orderedTaxes;
    private ImmutableList<TaxGroup> m_taxGroups;

    TaxScheme(XMLTaxConfiguration taxCfg, String id)
    {
        assert taxCfg != null;
        assert !Strings.gIsNullOrEmpty(id);

        m_taxCfg = taxCfg;
        m_id = id;
        m_variantName = new TrStrSet();
        m_taxTypes = Immutable.emptyList();
        m_orderedTaxes = Immutable.emptyList();
        m_taxGroups = Immutable.emptyList();
    }

    /**
     * Copies each tax type, because types can change later through setRoundingPosition. The
     * ordered tax and group lists are shared as they are, since mutators replace these lists
     * instead of modifying them.
     */
    private TaxScheme(TaxScheme rhs, String id)
    {
        assert !Strings.gIsNullOrEmpty(id);

        m_taxCfg = rhs.m_taxCfg;
        m_id = id;
        m_currency = rhs.m_currency;

        if (isSameCountryAndVariant(id, rhs.m_id))
        {
            m_variantName = rhs.m_variantName;
            // Both schemes are flagged, so whichever writes first makes its own copy.
            rhs.m_variantNameShared = m_variantNameShared = true;
        }
        else
        {
            m_variantName = new TrStrSet();
            m_variantNameShared = false;
        }

        {
            TaxType[] taxTypes = new TaxType[rhs.m_taxTypes.size()];
            taxTypes = rhs.m_taxTypes.toArray(taxTypes);

            for (int i = 0, end = taxTypes.length; i < end; ++i)
            {
                taxTypes[i] = taxTypes[i].createCopy();
            }

            m_taxTypes = Immutable.wrap(taxTypes);
        }

        m_orderedTaxes = rhs.m_orderedTaxes;
        m_taxGroups = rhs.m_taxGroups;
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public String getCountry()
    {
        if (this.isAbstract())
        {
            return "";
        }

        return TaxConfiguration.schemeIdToCountry(m_id);
    }

    @Override
    public String getRegion()
    {
        if (this.isAbstract())
        {
            return "";
        }

        return TaxConfiguration.schemeIdToRegion(m_id);
    }

    @Override
    public String getVariantName(LanguageList languages)
    {
        return m_variantName.get(languages);
    }

    @Override
    public Currency getCurrency()
    {
        return m_currency;
    }

    @Override
    public ITaxType getTaxType(String taxTypeId)
        throws UnknownTaxTypeException
    {
        for (TaxType type : m_taxTypes)
        {
            if (type.getId().equals(taxTypeId))
            {
                return type;
            }
        }

        throw new UnknownTaxTypeException("unknown tax type: %s", taxTypeId);
    }

    @Override
    public List<? extends ITaxType> getTaxTypes()
    {
        return m_taxTypes;
    }

    @Override
    public List<OrderedTax> getOrderedTaxes()
    {
        return m_orderedTaxes;
    }

    public Optional<TaxGroup> getTaxGroup(String taxGroupId)
    {
        return Optional.ofNullable(lookupTaxGroup(taxGroupId));
    }

    @Override
    public List<TaxGroup> getTaxGroups()
    {
        return m_taxGroups;
    }

    /**
     * An abstract scheme's id begins with '@'.
     */
    boolean isAbstract()
    {
        return !m_id.isEmpty() && m_id.charAt(0) == '@';
    }

    /**
     * A null currency is ignored and returns true. A second currency that differs from the one
     * already set returns false and keeps the first. Currency has one instance per currency code,
     * so comparing by identity suffices.
     */
    boolean setCurrency(Currency currency)
    {
        if (currency != null)
        {
            if (m_currency != null && m_currency != currency)
            {
                return false;
            }

            m_currency = currency;
        }

        return true;
    }

    TaxType lookupTaxType(String taxTypeId)
    {
        for (TaxType type : m_taxTypes)
        {
            if (type.getId().equals(taxTypeId))
            {
                return type;
            }
        }

        return null;
    }

    TaxScheme createCopy(String taxSchemeId)
    {
        return new TaxScheme(this, taxSchemeId);
    }

    void addVariantName(String variant, String name)
    {
        if (m_variantNameShared)
        {
            TrStrSet old = m_variantName;

            m_variantName = new TrStrSet();
            m_variantName.copy(old);
            m_variantNameShared = false;
        }

        if (variant.isEmpty())
        {
            variant = "";
        }

        m_variantName.set(variant, name);
    }

    /**
     * For an existing type, a null unit is accepted, a different unit returns null, and Undef
     * leaves the rounding position unchanged. A new type needs a unit, otherwise null is returned,
     * and is appended after the existing types.
     */
    TaxType addTaxType(String taxTypeId, TaxRateUnit rateUnit,
                       OrderLevel roundingPosition)
    {
        assert !Strings.gIsNullOrEmpty(taxTypeId);
        assert roundingPosition != null;

        TaxType type;

        type = lookupTaxType(taxTypeId);

        if (type != null)
        {
            if (rateUnit != null && !rateUnit.equals(type.getRateUnit()))
            {
                return null;
            }

            if (roundingPosition != OrderLevel.Undef)
            {
                type.setRoundingPosition(roundingPosition);
            }
        }
        else
        {
            if (rateUnit == null)
            {
                return null;
            }

            type = new TaxType(m_taxCfg, taxTypeId, rateUnit, roundingPosition);

            int last;
            TaxType[] taxs = new TaxType[(last = m_taxTypes.size()) + 1];

            taxs = m_taxTypes.toArray(taxs);
            taxs[last] = type;
            m_taxTypes = Immutable.wrap(taxs);
        }

        return type;
    }

    void resetTaxes()
    {
        m_orderedTaxes = Immutable.emptyList();
    }

    /**
     * The tax's type must already be declared in this scheme, and only one tax per type is
     * allowed; otherwise it returns false. Taxes are kept in ascending order, with a new tax
     * placed after any of equal order. Example: orders [1, 3] plus a tax of order 2 give [1, 2,
     * 3].
     */
    boolean addTax(OrderedTax tax)
    {
        String typeId = tax.getTypeId();

        if (this.lookupTaxType(typeId) == null)
        {
            return false;
        }

        int i, last;
        OrderedTax[] taxs = new OrderedTax[(last = m_orderedTaxes.size()) + 1];

        taxs = m_orderedTaxes.toArray(taxs);

        for (i = 0; i < last; ++i)
        {
            if (taxs[i].getTypeId().equals(typeId))
            {
                return false;
            }
        }

        for (i = 0; i < last; ++i)
        {
            if (taxs[i].getOrder() > tax.getOrder())
            {
                break;
            }
        }

        // When the tax goes last, last - i is 0 and nothing moves.
        System.arraycopy(taxs, i, taxs, i + 1, last - i);
        taxs[i] = tax;

        m_orderedTaxes = Immutable.wrap(taxs);

        return true;
    }

    /**
     * Returns null if this scheme itself already defines a group with this id. A same-id group
     * defined by another scheme, as one inherited through createCopy, is removed and replaced by a
     * new group defined here.
     */
    TaxGroup addTaxGroup(String taxGroupId, String typeId, String categoryId)
    {
        TaxGroup group;

        group = this.lookupTaxGroup(taxGroupId);

        if (group != null)
        {
            if (group.getDefiningSchemeId().equals(m_id))
            {
                return null;
            }

            m_taxGroups = Immutable.removeFrom(m_taxGroups, group);
        }

        group = new TaxGroup(m_id, taxGroupId, typeId, categoryId);
        m_taxGroups = Immutable.addTo(m_taxGroups, group);

        return group;
    }

    void removeTaxGroup(TaxGroup group)
    {
        m_taxGroups = Immutable.removeFrom(m_taxGroups, group);
    }

    private TaxGroup lookupTaxGroup(String taxGroupId)
    {
        for (TaxGroup group : m_taxGroups)
        {
            if (group.getId().equals(taxGroupId))
            {
                return group;
            }
        }

        return null;
    }

    /**
     * Compares the part before the first '-' and, when present, the whole suffix from '@'. Both
     * ids must have an '@', or neither. For example, "DE-BY" and "DE-NW" match, as do "DE-BY@x"
     * and "DE@x", while "DE@x" and "DE" do not.
     */
    private static boolean isSameCountryAndVariant(String lhs, String rhs)
    {
        int lhsAt = lhs.indexOf('@');
        int rhsAt = rhs.indexOf('@');
        int lhsLast = lhs.length();
        int rhsLast = rhs.length();
        int end;

        if (lhsAt != -1 || rhsAt != -1)
        {
            if (lhsAt == -1 || rhsAt == -1)
            {
                return false;
            }

            {
                // This equals rhsLast only when both suffixes from '@' have the same length, so
                // regionMatches compares whole suffixes.
                int hypothetical_rhsAt = lhsLast - (lhsAt - rhsAt);

                if (hypothetical_rhsAt != rhsLast ||
                    !lhs.regionMatches(lhsAt, rhs, rhsAt,
                                       lhsLast - lhsAt))
                {
                    return false;
                }
            }

            lhsLast = lhsAt;
            rhsLast = rhsAt;
        }

        lhsAt = lhs.indexOf('-');
        rhsAt = rhs.indexOf('-');
        // Masking turns -1, meaning no '-', into Integer.MAX_VALUE, so min falls back to the end
        // of the compared part. A found index is unchanged.
        end = Math.min(lhsAt & Integer.MAX_VALUE, lhsLast);

        if (end != Math.min(rhsAt & Integer.MAX_VALUE, rhsLast))
        {
            return false;
        }

        return lhs.regionMatches(0, rhs, 0, end);
    }
}
