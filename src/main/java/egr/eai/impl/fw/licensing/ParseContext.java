/*
 * Carries the state of one license-file parse: the owning manager, the file path, and a line
 * counter that starts at 0 and is advanced by the parser. For template files it also holds a
 * template flag and an enable date.
 */
package egr.eai.impl.fw.licensing;

import egr.generic.DateTime;

import java.nio.file.Path;

/**
 * Context information for license-file parsing.<br>
 * This object is not thread safe.
 */
final class ParseContext
{
	/**
	 * For plain files: the template flag stays false and the enable date null.
	 */
	ParseContext ( final LicenseManager licMng, final Path p ) { m_licMng = licMng; m_path = p; }
	ParseContext ( final LicenseManager licMng, final Path p, final boolean isTemplate,
	               final DateTime enableDate )
	{ m_licMng = licMng; m_path = p; m_templ = isTemplate; m_enableDate = enableDate; }

	LicenseManager getLicenseManager () { return m_licMng; }
	Path getPath () { return m_path; }
	int getLineNumber () { return m_lineNo; }
	void incrementLineNumber () { m_lineNo += 1; }
	boolean isTemplate () { return m_templ; }
	DateTime getEnableDate () { return m_enableDate; }

	private final LicenseManager m_licMng;
	private final Path           m_path;
	private int                  m_lineNo;
	private boolean              m_templ;
	private DateTime             m_enableDate;
}
