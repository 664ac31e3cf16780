/*
 * Converts a DimChange into a JAXB object that holds one dimension change: axis and dimension, the
 * property being changed, its current value, its allowed range and choices, decimal digits,
 * multiplier, precision and several flags. Each Decimal64 value is turned into a BigDecimal
 * through BasketWebService.xsDecimal, and the choice list is mapped element by element the same
 * way. The no-argument constructor used by JAXB sets zero or empty defaults, so the required
 * attributes are never null. WSOapDimChangeAction and WSOapDimChange2Action build their lists by
 * calling the converting constructor.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.DimChange;
import egr.eai.types.Axis;
import egr.eai.types.Dimension;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * XML data type for a dimension change.
 * 
 * @see DimChange
 */
@XmlType(name = "OAPDimChange", propOrder = { "propChoiceList", "symbolicPropValues" })
public
final
class WSOapDimChange {

  // ----------------------------------------------------------------------
  // INSTANCE VARIABLES
  // ----------------------------------------------------------------------

  /** @see DimChange#getAxis() */
  @XmlAttribute(required = false)
  public Axis axis;

  /** @see DimChange#getDimension() */
  @XmlAttribute(required = true)
  public Dimension dimension;

  @XmlAttribute(required = false)
  public String propClass;

  /** @see DimChange#getPropertyKey() */
  @XmlAttribute(required = true)
  public String propName;

  /** @see DimChange#getPropValue() */
  @XmlAttribute(required = true)
  public BigDecimal propValue;

  /** First value of {@link DimChange#getPropValueRange()}. */
  @XmlAttribute(required = true)
  public BigDecimal minPropValue;

  /** Second value of {@link DimChange#getPropValueRange()}. */
  @XmlAttribute(required = true)
  public BigDecimal maxPropValue;

  /** @see DimChange#getPropChoiceList() */
  @XmlElement
  public List<BigDecimal> propChoiceList;

  /** @see DimChange#isFixedValue() */
  @XmlAttribute(required = true)
  public boolean fixedValue;

  /** @see DimChange#getPropValueDecDigits() */
  @XmlAttribute(required = true)
  public int propDecDigits;

  /** @see DimChange#getMultiplier() */
  @XmlAttribute(required = true)
  public BigDecimal multiplier;

  /** @see DimChange#getPrecision() */
  @XmlAttribute(required = true)
  public BigDecimal precision;

  /** @see DimChange#isChangedSeparately() */
  @XmlAttribute(required = true)
  public boolean changeSeparately;

  /** @see DimChange#isThirdDimension() */
  @XmlAttribute(required = true)
  public boolean thirdDimension;

  /** @see DimChange#getSymbolicPropertyValues() */
  @XmlElement
  public List<String> symbolicPropValues;

  /** Default constructor for JAXB. */
  public WSOapDimChange() {
    // Each required reference-typed attribute gets a non-null value here. The boolean flags and
    // propDecDigits keep their Java defaults of false and 0.
    this.axis = Axis.X;
    this.dimension = Dimension.X;
    this.propName = "";
    this.propValue = BigDecimal.ZERO;
    this.minPropValue = BigDecimal.ZERO;
    this.maxPropValue = BigDecimal.ZERO;
    this.propChoiceList = new ArrayList<>();
    this.multiplier = BigDecimal.ZERO;
    this.precision = BigDecimal.ZERO;
    this.symbolicPropValues = new ArrayList<>();
  }

  /** Converts the given {@link DimChange}. */
  WSOapDimChange(final DimChange dimChange) {
    // The range is read once, and its first and second values give the minimum and maximum. For
    // example, a range of (100, 200) gives minPropValue 100 and maxPropValue 200.
    final Pair<Decimal64, Decimal64> minMaxProps =
      dimChange.getPropValueRange();
    axis = dimChange.getAxis();
    dimension = dimChange.getDimension();
    propName = dimChange.getPropertyKey();
    // xsDecimal turns each Decimal64 into the BigDecimal that JAXB writes as an xs:decimal
    // attribute.
    propValue = BasketWebService.xsDecimal(
      dimChange.getPropValue());
    minPropValue = BasketWebService.xsDecimal(
      minMaxProps.getFirst());
    maxPropValue = BasketWebService.xsDecimal(
      minMaxProps.getSecond());
    // The choice values get the same xsDecimal conversion one at a time; the order of the list is
    // kept.
    propChoiceList = Immutable.map(
      dimChange.getPropChoiceList(), (d) -> BasketWebService.xsDecimal(d));
    fixedValue = dimChange.isFixedValue();
    propDecDigits = dimChange.getPropValueDecDigits();
    multiplier = BasketWebService.xsDecimal(
      dimChange.getMultiplier());
    precision = BasketWebService.xsDecimal(
      dimChange.getPrecision());
    changeSeparately = dimChange.isChangedSeparately();
    thirdDimension = dimChange.isThirdDimension();
    // The list of symbolic values is stored as returned, without a copy being made here.
    symbolicPropValues = dimChange.getSymbolicPropertyValues();
  }

}
