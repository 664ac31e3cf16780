package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLStringElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.Optional;

/**
 * GLDF general definition <c>EnergyLabel</c> element.
 */
public final class EnergyLabel extends XMLStringElement
{
/// XML tag name
public static final String TAG_NAME = "EnergyLabel";

/// Region attribute
public Optional<String> m_region = Optional.empty();


/**
 * Called when parsing an attribute using the OFML <c>ITER</c> command to decode
 * the parameters associated with the attribute.
 * @param dec Decoder used to decode the attribute parameters
 * @throws OFMLObjectIteratorException on failure decoding the stream
 */
@Override
public void decodeData( Decoder dec ) throws OFMLObjectIteratorException
{
    // The region is decoded before the base class decodes its data, so the stream must supply the
    // optional region first and the label text after it.
    m_region = dec.nextOptionalString();

    super.decodeData( dec );
}

/**
 * Checks if the element has a simple type.
 * @return <c>false</c>
 */
@Override
protected boolean hasSimpleType()
{
    return false; 
}

/**
 * Reads the attributes of this element.
 * @param reader GLDF reader
 * @throws XMLSchemaException on non-conformant XML
 */
@Override
protected void readAttributes( GLDFReader reader ) throws XMLSchemaException
{
    // Base attributes are read first. The region attribute is optional and stays empty when
    // absent, replacing any value set earlier by decodeData.
    super.readAttributes( reader );

    m_region = reader.getOptAttribute( "region" );
}

/**
 * Writes the attributes of this element.
 * @param writer GLDF writer
 * @throws IOException on failure writing the output stream
 */
@Override
protected void writeAttributes( GLDFWriter writer ) throws IOException
{
    super.writeAttributes( writer );

    writer.writeAttribute( "region", m_region );
}
}
