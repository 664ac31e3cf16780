/*
 * Log settings: a record limit, a discard policy, stack-trace capture, a time zone and an optional
 * filter. Every field is nullable, so each may be left unspecified.
 */
package egr.eai.ws.session;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "LogConfig")
@GDCType(extensible = false)
public final class LogConfig
{
    @XmlAttribute
    @GDCElement(id = 1)
    public @GDCNullable Integer maxRecordCount;

    @XmlAttribute
    @GDCElement(id = 2)
    public @GDCNullable Boolean discardOldest;

    @XmlAttribute
    @GDCElement(id = 3)
    public @GDCNullable Boolean storeStackTrace;

    @XmlAttribute
    @GDCElement(id = 4)
    public @GDCNullable String timeZoneId;

    /**
     * A nested filter object, serialized as an XML element rather than an attribute.
     */
    @XmlElement
    @GDCElement(id = 5)
    public @GDCNullable LogFilter filter;
}
