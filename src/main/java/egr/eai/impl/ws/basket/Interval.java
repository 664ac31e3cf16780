/*
 * Carries a numeric range with an optional step size as a JAXB bean; the annotated getters make
 * minValue and maxValue required elements and stepSize optional.
 */
package egr.eai.impl.ws.basket;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder puts maxValue before minValue in the XML, unlike the field and constructor order.
 */
@XmlType(name = "Interval", propOrder = { "maxValue", "minValue", "stepSize" })
public final class Interval
{

	private BigDecimal m_minValue;
	private BigDecimal m_maxValue;
	private BigDecimal m_stepSize;

	// The public no-argument constructor lets JAXB create instances, leaving all three values null
	// until set.
	public Interval()
	{
	}

	Interval(BigDecimal minValue, BigDecimal maxValue, BigDecimal stepSize)
	{
		m_minValue = minValue;
		m_maxValue = maxValue;
		m_stepSize = stepSize;
	}

	@XmlElement(required = true)
	public BigDecimal getMinValue()
	{
		return m_minValue;
	}

	public void setMinValue(BigDecimal minValue)
	{
		m_minValue = minValue;
	}

	@XmlElement(required = true)
	public BigDecimal getMaxValue()
	{
		return m_maxValue;
	}

	public void setMaxValue(BigDecimal maxValue)
	{
		m_maxValue = maxValue;
	}

	@XmlElement(required = false)
	public BigDecimal getStepSize()
	{
		return m_stepSize;
	}

	public void setStepSize(BigDecimal stepSize)
	{
		m_stepSize = stepSize;
	}

}
