package egr.eai.ofml.oap;

import javax.xml.bind.annotation.XmlType;

/**
 * The constant names become XML values via JAXB, so renaming one changes the serialized data.
 */
@XmlType(name="OAPMethodCallType")
public enum MethodCallType
{
    /** Method called on object instances. */
    Instance,
    
    /** Method called on a class; action objects are ignored. */
    Class,
}
