package egr.eai.ofml.oap;

import javax.xml.bind.annotation.XmlType;

/**
 * The constant names are JAXB XML values, so renaming one changes the serialized data.
 */
@XmlType(name="OAPPlacementMode")
public enum PlacementMode
{
    /** placement determined by placement properties in the data */
    DataDefined, 
    /** (only static) placement given by an attach area definition */
    AttachAreas,
    /** placement and/or replacements explicitly defined */
    Explicit,
}
