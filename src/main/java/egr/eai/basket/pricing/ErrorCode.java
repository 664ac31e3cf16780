/*
 * Enumerates error codes. Under JAXB, @XmlType gives the enum the XML schema type name
 * CSErrorCode, and JAXB writes each constant by its name, so renaming a constant changes its
 * serialized value.
 */
package egr.eai.basket.pricing;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CSErrorCode")
public enum ErrorCode {
  InconsistentItemState,
  UnknownItemDataAccessError,
  UndefinedValue,
  InvalidValue,
  InfiniteValue,
  NullValue,
  PercentageExpected,
  MonetaryValueExpected,
  MonetaryBaseExpected,
  QuantityBaseExpected,
  UnknownValue,
  UnknownCurrency,
  CurrencyConversionFailed,
  CurrencyMismatch,
  ConformabilityError,
  DivisionByZero,
  Overflow,
  InvalidOperation,
  NoPreviousLine,
  ReferencedLineNotFound,
  NoInversePriceCalculation,
  UndefinedInverseGroupConditionCalculation
}
