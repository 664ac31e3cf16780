/*
 * Mutable name/value pair for XML binding; the no-argument constructor starts with an empty name
 * and zero, and setValue replaces null with zero while setName passes its input through
 * Strings.gEnsureNonNull.
 */
package egr.eai.impl.ws.basket;

import egr.generic.Strings;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PriceComponent")
public final class WSPriceComponent {
	private String m_name;
	private BigDecimal m_value;
	
	public WSPriceComponent() {
		
		this.m_name = "";
		this.m_value = BigDecimal.ZERO;
	}
	
	/**
	 * Stores both arguments as given, without the substitution the setters apply.
	 */
	WSPriceComponent(String name, BigDecimal value) {

		this.m_name = name;
		this.m_value = value;
	}

	@XmlElement(required = true)
	public String getName() {
		return m_name;
	}

	public void setName(String value) {
		m_name = Strings.gEnsureNonNull(value);
	}

	@XmlElement(required = true)
	public BigDecimal getValue() {
		return m_value;
	}

	public void setValue(BigDecimal value) {
		m_value = value != null ? value : BigDecimal.ZERO;
	}

}
