/*
 * Archive formats exposed to XML and to the GDC module egr.eai.ws.session; only UnixAR exists.
 */
package egr.eai.server;

import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ArchiveFileType")
@GDCType(module = "egr.eai.ws.session")
public enum ArchiveFileType
{
   /**
    * The UNIX ar format.
    */
   UnixAR;
}
