package egr.eai.dsr;

import javax.xml.bind.annotation.XmlType;

/**
 * Identifies package category.
 */
@XmlType(name="PackageCategory")
public enum PackageCategory
{

	/** Unknown category. */
	Unknown,

	/** Furniture (and associated furnishings). */
	Furniture,

	/** Building-specific. */
	Building

}
