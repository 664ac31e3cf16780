package egr.eai.ofml.oap;

import javax.xml.bind.annotation.XmlType;

/**
 * JAXB writes these constant names as XML values, so renaming one changes the serialized form.
 */
@XmlType(name="OAPMediaSource")
public enum MediaSource
{
    /** Show media from PIM source. */
    PIM,
    
    /** Show media from YouTube source. */
    YouTube,
}
