package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DefinitionReference;

import java.io.IOException;

/**
 * Reference to the GLDF general definition <c>Equipment</c> element.
 */
public final class EquipmentReference extends DefinitionReference<EquipmentReference,Equipment>
{
/// XML tag name
public static final String TAG_NAME = "EquipmentReference";

/** Referenced 'equipmentId' attribute. */
private String m_equipmentId;


/**
 * Creates a shallow copy of this instance. The returned object is also guaranteed to be of the same
 * exact type; i.e. it is not sufficient to override only to return an instance of the same type.
 * @return shallow clone of this instance
 */
@Override
public EquipmentReference clone()
{
    // Only narrows the return type. The id is an immutable String, so sharing it between the copy
    // and this instance is enough.
    return super.clone();
}

/**
 * Obtains the name of the attribute referencing the target.
 * @return referenced attribute name
 */
@Override
public String getIdRefAttributeName()
{
    // Must match the attribute name used in writeAttributes, or a reference that is read would not
    // be written back under the same name.
    return "equipmentId";
}

/**
 * Obtains the actual type of the target definition.
 * @return target definition type
 */
@Override
public Class<Equipment> getTargetType()
{
    return Equipment.class;
}

/**
 * Reads the attributes of this element.
 * @param reader GLDF reader
 * @throws XMLSchemaException on non-conformant XML
 */
@Override
protected void readAttributes( GLDFReader reader ) throws XMLSchemaException
{
    super.readAttributes( reader );

    // Base attributes are read first, then the id, so that base-class attributes are handled
    // before the reference id.
    m_equipmentId = getIdRefAttribute( reader ); 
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

    writer.writeAttribute( "equipmentId", m_equipmentId );
}

/**
 * Writes the value XML elements; a reference has none.
 * @param writer GLDF writer
 */
@Override
protected void writeElements( GLDFWriter writer )
{
    /* nothing */
}

/**
 * Sets the identifier of the target definition.
 * @param target resolved target definition
 */
@Override
protected void setTargetId( Equipment target )
{
    // Replaces the stored id with the resolved target's id, so a later write emits the target's
    // current id.
    m_equipmentId = target.getId();
}
}
