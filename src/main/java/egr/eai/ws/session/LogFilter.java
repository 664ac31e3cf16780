/*
 * Carries two lists of log filter specs, one to include and one to exclude. Public arrays hold
 * them for XML binding; the GDC converter uses the list accessors, marked XmlTransient so XML
 * binds each list once, and a null array reads as an empty list.
 */
package egr.eai.ws.session;

import egr.generic.Immutable;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="LogFilter")
@GDCType(extensible=false)
public final class LogFilter
{	
	@XmlElement
	public LogFilterSpec[] include;
	
	@GDCElement(id=1, defaultValue="[]")
	@XmlTransient
	public List<LogFilterSpec> getInclude()
	{
		return (include != null)
				? Immutable.wrap(include)
				: Immutable.emptyList();
	}
	
	public void setInclude(List<LogFilterSpec> value)
	{
		// A null list throws NullPointerException here.
		include = value.toArray(LogFilterSpec[]::new);
	}
	
	@XmlElement
	public LogFilterSpec[] exclude;
	
	@GDCElement(id=2, defaultValue="[]")
	@XmlTransient
	public List<LogFilterSpec> getExclude()
	{
		return (exclude != null)
				? Immutable.wrap(exclude)
				: Immutable.emptyList();
	}
	
	public void setExclude(List<LogFilterSpec> value)
	{
		exclude = value.toArray(LogFilterSpec[]::new);
	}
}
