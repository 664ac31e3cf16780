/*
 * Holds the optional explosion-protection children of an ATEX element. They can be filled from XML
 * tags through readElement or from prefixed parameter names through setParameter, and both routes
 * store one Optional per child. hasParameter and setParameter read the same PARAMS table, so they
 * always agree on which names exist. writeElements emits the children in a fixed sequence, and
 * hasContent tells whether any child was set. The element has no scopes of its own, so scope
 * lookups stop here.
 */
package egr.eai.impl.product.gldf.model.proddefs.atex;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.OptionalGenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

/**
 * The ATEX element: the explosion protection data of a luminaire. Every child is optional. Its
 * parameters are named after the child tags with the prefix "ATEX-", e.g. "ATEX-Zones".
 */
public final class ATEX
    extends XMLComplexElement
    implements ParameterizedElement
{
    public static final String TAG_NAME = "ATEX";

    /**
     * Only parameter names carry this prefix. XML tags are matched without it, so the tag "Zones"
     * and the parameter "ATEX-Zones" reach the same field.
     */
    private static final String PARAM_PREFIX = "ATEX-";

    /**
     * Every child starts as Optional.empty(), so a fresh element has no content and hasContent
     * returns false.
     */
    private Optional<Directives> m_directives = Optional.empty();
    private Optional<Classes> m_classes = Optional.empty();
    private Optional<Divisions> m_divisions = Optional.empty();
    private Optional<DivisionGroups> m_divisionGroups = Optional.empty();
    private Optional<Zones> m_zones = Optional.empty();
    private Optional<ZoneGroups> m_zoneGroups = Optional.empty();
    private Optional<TemperatureClasses> m_temperatureClasses = Optional.empty();
    private Optional<ExCodes> m_exCodes = Optional.empty();
    private Optional<EquipmentProtectionLevels> m_equipmentProtectionLevels = Optional.empty();
    private Optional<EquipmentGroups> m_equipmentGroups = Optional.empty();
    private Optional<EquipmentCategories> m_equipmentCategories = Optional.empty();
    private Optional<Atmospheres> m_atmospheres = Optional.empty();
    private Optional<Groups> m_groups = Optional.empty();

    /**
     * Built once for the class. Each entry pairs a prefixed name with the child's constructor and
     * a lambda that stores the resulting Optional into the matching field. Adding a child means
     * adding a field, an entry here, a readElement case and a writeElements line.
     */
    private static final Map<String, Parameter<ATEX>> PARAMS =
        ParameterizedElement.makeParameterMap(
            new OptionalGenericParameter<>(PARAM_PREFIX + Directives.TAG_NAME, Directives::new,
                (atex, value) -> atex.m_directives = value),
            new OptionalGenericParameter<>(PARAM_PREFIX + Classes.TAG_NAME, Classes::new,
                (atex, value) -> atex.m_classes = value),
            new OptionalGenericParameter<>(PARAM_PREFIX + Divisions.TAG_NAME, Divisions::new,
                (atex, value) -> atex.m_divisions = value),
            new OptionalGenericParameter<>(PARAM_PREFIX + DivisionGroups.TAG_NAME, DivisionGroups::new,
                (atex, value) -> atex.m_divisionGroups = value),
            new OptionalGenericParameter<>(PARAM_PREFIX + Zones.TAG_NAME, Zones::new,
                (atex, value) -> atex.m_zones = value),
            new OptionalGenericParameter<>(PARAM_PREFIX + ZoneGroups.TAG_NAME, ZoneGroups::new,
                (atex, value) -> atex.m_zoneGroups = value),
            new OptionalGenericParameter<>(PARAM_PREFIX + TemperatureClasses.TAG_NAME, TemperatureClasses::new,
                (atex, value) -> atex.m_temperatureClasses = value),
            new OptionalGenericParameter<>(PARAM_PREFIX + ExCodes.TAG_NAME, ExCodes::new,
                (atex, value) -> atex.m_exCodes = value),
            new OptionalGenericParameter<>(PARAM_PREFIX + EquipmentProtectionLevels.TAG_NAME, EquipmentProtectionLevels::new,
                (atex, value) -> atex.m_equipmentProtectionLevels = value),
            new OptionalGenericParameter<>(PARAM_PREFIX + EquipmentGroups.TAG_NAME, EquipmentGroups::new,
                (atex, value) -> atex.m_equipmentGroups = value),
            new OptionalGenericParameter<>(PARAM_PREFIX + EquipmentCategories.TAG_NAME, EquipmentCategories::new,
                (atex, value) -> atex.m_equipmentCategories = value),
            new OptionalGenericParameter<>(PARAM_PREFIX + Atmospheres.TAG_NAME, Atmospheres::new,
                (atex, value) -> atex.m_atmospheres = value),
            new OptionalGenericParameter<>(PARAM_PREFIX + Groups.TAG_NAME, Groups::new,
                (atex, value) -> atex.m_groups = value));


    /** {@inheritDoc} */
    @Override
    public ATEX clone() {
        // super.clone() is not expected to fail here, so a CloneNotSupportedException is turned
        // into an AssertionError instead of being declared.
        try {
            return (ATEX) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasParameter(final String name) {
        return PARAMS.containsKey(name);
    }

    /** {@inheritDoc} */
    @Override
    public boolean setParameter(final String name, final Decoder decoder)
        throws OFMLObjectIteratorException
    {
        // An unknown name returns false without reading from the decoder. A known one returns
        // whatever the parameter's apply reports.
        final Parameter<ATEX> setter = PARAMS.get(name);
        return (setter != null) && setter.apply(this, decoder);
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getScopes() {
        // The element defines no scopes, so callers always get an empty list.
        return Immutable.emptyList();
    }

    /** {@inheritDoc} */
    @Override
    public ParameterizedElement resolveScopeReference(final String scope, final boolean walkBackwards) {
        // With no scopes, no reference can resolve, whatever the scope name or direction.
        return null;
    }

    /**
     * True if at least one child is set.
     */
    public boolean hasContent() {
        // Short-circuits at the first child present; only when all thirteen are empty is the
        // result false.
        return m_directives.isPresent()
            || m_classes.isPresent()
            || m_divisions.isPresent()
            || m_divisionGroups.isPresent()
            || m_zones.isPresent()
            || m_zoneGroups.isPresent()
            || m_temperatureClasses.isPresent()
            || m_exCodes.isPresent()
            || m_equipmentProtectionLevels.isPresent()
            || m_equipmentGroups.isPresent()
            || m_equipmentCategories.isPresent()
            || m_atmospheres.isPresent()
            || m_groups.isPresent();
    }

    /** {@inheritDoc} */
    @Override
    protected void readElement(final GLDFReader reader, final String tagName)
        throws XMLStreamException, XMLSchemaException
    {
        // Tag names here are the bare child names without PARAM_PREFIX. A tag that occurs twice
        // overwrites the earlier value.
        switch (tagName) {
            case Directives.TAG_NAME -> m_directives = reader.readOptElement(Directives::new);
            case Classes.TAG_NAME -> m_classes = reader.readOptElement(Classes::new);
            case Divisions.TAG_NAME -> m_divisions = reader.readOptElement(Divisions::new);
            case DivisionGroups.TAG_NAME -> m_divisionGroups = reader.readOptElement(DivisionGroups::new);
            case Zones.TAG_NAME -> m_zones = reader.readOptElement(Zones::new);
            case ZoneGroups.TAG_NAME -> m_zoneGroups = reader.readOptElement(ZoneGroups::new);
            case TemperatureClasses.TAG_NAME -> m_temperatureClasses = reader.readOptElement(TemperatureClasses::new);
            case ExCodes.TAG_NAME -> m_exCodes = reader.readOptElement(ExCodes::new);
            case EquipmentProtectionLevels.TAG_NAME -> m_equipmentProtectionLevels = reader.readOptElement(EquipmentProtectionLevels::new);
            case EquipmentGroups.TAG_NAME -> m_equipmentGroups = reader.readOptElement(EquipmentGroups::new);
            case EquipmentCategories.TAG_NAME -> m_equipmentCategories = reader.readOptElement(EquipmentCategories::new);
            case Atmospheres.TAG_NAME -> m_atmospheres = reader.readOptElement(Atmospheres::new);
            case Groups.TAG_NAME -> m_groups = reader.readOptElement(Groups::new);
            // Unrecognised tags are handed to the base class to accept or reject.
            default -> super.readElement(reader, tagName);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void writeElements(final GLDFWriter writer)
        throws IOException
    {
        // The children are written in the order of the schema.
        writer.writeElement(m_directives);
        writer.writeElement(m_classes);
        writer.writeElement(m_divisions);
        writer.writeElement(m_divisionGroups);
        writer.writeElement(m_zones);
        writer.writeElement(m_zoneGroups);
        writer.writeElement(m_temperatureClasses);
        writer.writeElement(m_exCodes);
        writer.writeElement(m_equipmentProtectionLevels);
        writer.writeElement(m_equipmentGroups);
        writer.writeElement(m_equipmentCategories);
        writer.writeElement(m_atmospheres);
        writer.writeElement(m_groups);
    }
}
