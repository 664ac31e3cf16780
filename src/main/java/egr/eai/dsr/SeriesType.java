/*
 * Two-valued enumeration, bound to the XML type name SeriesType.
 */
package egr.eai.dsr;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="SeriesType")
public enum SeriesType
{

	Undefined,
	GOMeta

}
