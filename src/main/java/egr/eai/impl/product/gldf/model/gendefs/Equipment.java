package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.GenericParameter;
import egr.eai.impl.product.gldf.model.types.OptionalGenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

/**
 * GLDF general definition <c>Equipment</c> element.
 */
public final class Equipment extends ComplexDefinition<Equipment> implements ParameterizedElement
{
/// XML tag name
public static final String TAG_NAME = "Equipment";

/** Light source reference. */
private ChangeableLightSourceReference m_lightSourceReference;
/** Optional control gear reference. */
private Optional<ControlGearReference> m_controlGearReference = Optional.empty();
/** Rated input power. */
private RatedInputPower m_ratedInputPower;
/** Optional emergency ballast lumen factor (mutually exclusive with 'emergencyRatedLuminousFlux'). */
private Optional<EmergencyBallastLumenFactor> m_emergencyBallastLumenFactor = Optional.empty();
/** Optional emergency rated luminous flux (mutually exclusive with 'emergencyBallastLumenFactor'). */
private Optional<EmergencyRatedLuminousFlux> m_emergencyRatedLuminousFlux = Optional.empty();

/// Map of parameter names -> parameter accessor
private static final Map<String,Parameter<Equipment>> PARAMS = ParameterizedElement.makeParameterMap(
    /* 00 */ new GenericParameter<>( "LightSourceReference", ChangeableLightSourceReference::new, ( eq, ref ) -> eq.m_lightSourceReference = ref ),
    /* 01 */ new OptionalGenericParameter<>( "ControlGearReference", ControlGearReference::new, ( eq, ref ) -> eq.m_controlGearReference = ref ),
    /* 02 */ new GenericParameter<>( "RatedInputPower", RatedInputPower::new, ( eq, power ) -> eq.m_ratedInputPower = power ),
    /* 03 */ new OptionalGenericParameter<>( "EmergencyBallastLumenFactor", EmergencyBallastLumenFactor::new, Equipment::setEmergencyBallastLumenFactor ),
    /* 04 */ new OptionalGenericParameter<>( "EmergencyRatedLuminousFlux", EmergencyRatedLuminousFlux::new, Equipment::setEmergencyRatedLuminousFlux )
);

/// Scope names
private static final ImmutableList<String> SCOPES = Immutable.asList( "LightSource", "ControlGear" );


/**
 * Creates a copy of this instance, cloning the light source and control gear references.
 * @return clone of this instance
 */
@Override
public Equipment clone()
{
    // Only the two references are cloned here, so the copy does not share them with this instance.
    // All other members are left as the base clone produced them.
    Equipment c = super.clone();

    c.m_lightSourceReference = m_lightSourceReference.clone();
    c.m_controlGearReference = m_controlGearReference.map( ControlGearReference::clone );

    return c;
}

/**
 * Obtains the definition kind associated with this definition.
 * @return definition kind
 */
@Override
public DefinitionKind getKind()
{
    return DefinitionKind.Equipment;
}

/**
 * Adds all references found in the element to the specified collector.
 * @param tc collector receiving the references
 */
@Override
public void collectTraceableElements( TraceableElement.Collector tc )
{
    // The control gear reference is passed as its Optional, so handling an absent reference is
    // left to the collector.
    tc.addRef( m_lightSourceReference );
    tc.addRef( m_controlGearReference );
}

/**
 * Checks if a parameter with the specified name exists.
 * @param name parameter name
 * @return <c>true</c> if the parameter exists
 */
@Override
public boolean hasParameter( String name )
{
    return PARAMS.containsKey( name );
}

/**
 * Implementation of the <c>ITER</c> operator for setting the value of the specified parameter.
 * @param name parameter name
 * @param dec OFML object iterator providing the parameter data
 * @return <c>true</c> if parameter exists
 * @throws OFMLObjectIteratorException on decoding failure
 */
@Override
public boolean setParameter( String name, Decoder dec ) throws OFMLObjectIteratorException
{
    Parameter<Equipment> p = PARAMS.get( name );

    // An unknown name returns false without reading from the decoder. Otherwise the parameter's
    // own result is returned.
    return (p != null) && p.apply( this, dec );
}

/**
 * Obtains a list of scope names; i.e. names that result of fetching elements for use as the scope
 * of an {@linkplain egr.eai.impl.product.gldf.model.types.OptionalGenericParameter OptionalGenericParameter}.
 * Basically, the scope names are what is available for the OFML <c>SELS</c> operator.
 * @return list of scope names
 */
@Override
public List<String> getScopes()
{
    return SCOPES;
}

/**
 * Obtains the {@linkplain egr.eai.impl.product.gldf.model.types.ParameterizedElement ParameterizedElement}
 * that is the target of the specified scope reference.
 * @param name scope name
 * @param require_target require that the target be non-<c>null</c>
 * @return referenced <c>ParameterizedElement</c>; may return <c>null</c> if not <c>require_target</c>
 */
@Override
public ParameterizedElement resolveScopeReference( String name, boolean require_target )
{
    // This equipment is passed to getTarget only when a target is required. Otherwise null is
    // passed, and the result may be null.
    Equipment eq      = (require_target) ? this : null;
    ParameterizedElement pe = null;

    // A name not listed in SCOPES matches no case and yields null, as does an absent control gear
    // reference.
    switch( name ) {
    case "LightSource":
        pe = m_lightSourceReference.getTarget( eq );
        break;

    case "ControlGear":
        pe = m_controlGearReference.map( r -> r.getTarget( eq ) ).orElse( null );
        break;
    }

    return pe;
}

/**
 * Parses an XML element. If the element happens to be a reference, the reference will be logged onto this
 * definition and resolved into a definition after both the current and all primary definitions have been
 * successfully parsed. If the element is not a reference, the definition of the expected type is expected
 * to match to the next XML element in the stream. Otherwise, an exception is thrown.
 * @param reader GLDF reader
 * @param name XML tag name
 * @throws XMLStreamException on XML parsing failure
 * @throws XMLSchemaException if the XML stream does not conform to the required GLDF XML schema
 * restrictions
 */
@Override
protected void readElement( GLDFReader reader, String name ) throws XMLStreamException, XMLSchemaException
{
    // Child elements are accepted in any order, and a repeated element overwrites the earlier one.
    // Exclusion of the two emergency elements is only checked afterwards in validate.
    switch( name ) {
    case "LightSourceReference":
        m_lightSourceReference = reader.readElement( ChangeableLightSourceReference::new );
        break;

    case "ControlGearReference":
        m_controlGearReference = reader.readOptElement( ControlGearReference::new );
        break;

    case "RatedInputPower":
        m_ratedInputPower = reader.readElement( RatedInputPower::new );
        break;

    case "EmergencyBallastLumenFactor":
        m_emergencyBallastLumenFactor = reader.readOptElement( EmergencyBallastLumenFactor::new );
        break;

    case "EmergencyRatedLuminousFlux":
        m_emergencyRatedLuminousFlux = reader.readOptElement( EmergencyRatedLuminousFlux::new );
        break;

    default:
        super.readElement( reader, name );
        break;
    }
}

/**
 * Writes the value XML elements.
 * @param writer GLDF writer
 * @throws IOException on failure to write to the output stream
 */
@Override
protected void writeElements( GLDFWriter writer ) throws IOException
{
    // Elements are always written in this fixed order, whatever order they were read in.
    writer.writeElement( m_lightSourceReference );
    writer.writeElement( m_controlGearReference );
    writer.writeElement( m_ratedInputPower );
    writer.writeElement( m_emergencyBallastLumenFactor );
    writer.writeElement( m_emergencyRatedLuminousFlux );
}

/**
 * Validates the state of the element.
 * @param reader GLDF reader
 * @throws XMLSchemaException if both emergency elements are present
 */
@Override
protected void validate( GLDFReader reader ) throws XMLSchemaException
{
    super.validate( reader );

    // Only XML input can set both values, because the parameter setters below always clear the
    // other one.
    if( m_emergencyBallastLumenFactor.isPresent() && m_emergencyRatedLuminousFlux.isPresent() ) {
        throw reader.newSchemaException( "%s and %s are mutually exclusive",
                                         "EmergencyBallastLumenFactor", "EmergencyRatedLuminousFlux"
        );
    }
}

/**
 * Checks for missing mandatory element.
 * @return mandatory missing element name or <c>null</c>
 */
@Override
protected String findMissingElement()
{
    // The base class's missing element is reported first, so only the first missing name is
    // returned. The control gear reference and both emergency values are optional and never
    // reported.
    String name = super.findMissingElement();

    if( name != null ) {
        return name;
    }
    else if( m_lightSourceReference == null ) {
        return "LightSourceReference";
    }
    else if( m_ratedInputPower == null ) {
        return "RatedInputPower";
    }
    else {
        return null;
    }
}

/**
 * Accessor method. Changes the EmergencyBallastLumenFactor value, making sure EmergencyRatedLuminousFlux is cleared.
 * @param prop optional EmergencyBallastLumenFactor value
 */
private void setEmergencyBallastLumenFactor( Optional<EmergencyBallastLumenFactor> prop )
{
    // Assigning a factor, even an empty one, always clears the flux. This keeps the two exclusive
    // when set through ITER parameters.
    m_emergencyBallastLumenFactor = prop;
    m_emergencyRatedLuminousFlux  = Optional.empty(); // Mutually exclusive
}

/**
 * Accessor method. Changes the EmergencyRatedLuminousFlux value, making sure EmergencyBallastLumenFactor is cleared.
 * @param prop optional EmergencyRatedLuminousFlux value
 */
private void setEmergencyRatedLuminousFlux( Optional<EmergencyRatedLuminousFlux> prop )
{
    // Mirror of setEmergencyBallastLumenFactor: assigning a flux, even an empty one, always clears
    // the factor.
    m_emergencyBallastLumenFactor = Optional.empty(); // Mutually exclusive
    m_emergencyRatedLuminousFlux  = prop;
}
}
