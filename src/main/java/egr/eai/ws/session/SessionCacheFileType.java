/*
 * Lists the session cache file kinds and maps each to the SCFileType constant of the same name;
 * XmlTransient keeps convert out of the XML mapping.
 */
package egr.eai.ws.session;

import egr.eai.server.SCFileType;
import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SessionCacheFileType")
@GDCType
public enum SessionCacheFileType
{
	Project,
	CutBuffer,
	Import;

	/**
	 * Maps this type to the corresponding {@link SCFileType}.
	 *
	 * @return
	 */
	@XmlTransient
	public SCFileType convert()
	{
		switch (this)
		{
		case Project:
			return SCFileType.Project;

		case CutBuffer:
			return SCFileType.CutBuffer;

		case Import:
			return SCFileType.Import;

		default:
			// Reached only if a constant lacks a case above.
			throw new AssertionError();
		}
	}
}
