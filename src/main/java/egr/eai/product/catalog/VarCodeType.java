package egr.eai.product.catalog;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "VarCodeType")
public enum VarCodeType
{
	/**
	 * The catalog does not provide variant codes.
	 */
	None,
	
	/**
	 * The manufacturer's codes are used as variant codes.
	 */
	Manufacturer,
	
	/**
	 * The catalog provides OFML variant codes.
	 */
	OFML;
	
	/**
	 * Returns null for an out-of-range index instead of throwing, e.g. fromOrdinal(3) or
	 * fromOrdinal(-1).
	 */
	public static VarCodeType fromOrdinal(int i)
	{
		try
		{
			return s_values[i];
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			return null;
		}
	}
	
	private static final VarCodeType[] s_values = values();
}
