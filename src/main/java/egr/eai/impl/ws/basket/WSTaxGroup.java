/*
 * Wraps an ITaxGroup for XML output, reading the id, the ordered taxes and the default type and
 * category ids from it on each getter call.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.tax.ITaxGroup;
import egr.eai.basket.tax.OrderedTax;
import egr.generic.Strings;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TaxGroup", propOrder = {"taxes"})
public final class WSTaxGroup {
	WSTaxGroup(ITaxGroup group) {
		m_group = group;
	}

	private final ITaxGroup m_group;

	@XmlAttribute(required = true)
	public String getIdentifier() {
		return m_group.getId();
	}

	@XmlElement(required = false)
	public List<OrderedTax> getTaxes() {
		return m_group.getTaxes();
	}
	
	@XmlAttribute(required = false)
	public String getDefaultTypeId() {
		// Both default ids go through Strings.gEnsureNonEmpty before they are emitted as optional
		// attributes.
		return Strings.gEnsureNonEmpty(m_group.getDefaultTypeId());
	}
	
	@XmlAttribute(required = false)
	public String getDefaultCategoryId() {
		return Strings.gEnsureNonEmpty(m_group.getDefaultCategoryId());
	}
}
