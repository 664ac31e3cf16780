/*
 * Turns a pricing calculation into the XML-mapped calculation sheet of the basket web service.
 * newInstance reads the total quantity, document currency, net value from the NET_VALUE-tagged
 * line and tax summed over TAX-tagged lines. It then expands every calculation line into
 * WSCalculationLine entries and lists the names of the condition types that can be added. The
 * private constructor converts these values to their web service types.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.ICalculationLine;
import egr.eai.basket.pricing.ICalculationLineData;
import egr.eai.basket.pricing.IConditionType;
import egr.eai.types.Money;
import egr.eai.types.Quantity;
import egr.eai.ws.BasicWebService;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CalculationSheet", propOrder = {
  "quantity",
  "netValue",
  "tax",
  "lines",
  "addableConditions"
})
public final class WSCalculationSheet {
  @XmlElement
  public final WSQuantity quantity;

  @XmlAttribute(required = true)
  public final String currency;

  @XmlElement
  public final WSMoney netValue;

  @XmlElement
  public final WSMoney tax;

  @XmlElement
  public final List<WSCalculationLine> lines;

  @XmlElement
  public final List<String> addableConditions;

  private WSCalculationSheet(
      Quantity qty,
      Currency currencyData,
      Money netValue,
      Money tax,
      ArrayList<WSCalculationLine> lines,
      ImmutableList<String> addableConditions) {
    quantity = WSQuantity.convert(qty);
    // The currency attribute is required, so a missing currency becomes an empty string instead of
    // null.
    currency = (currencyData != null) ? currencyData.getCurrencyCode() : "";
    this.netValue = WSMoney.convert(netValue);
    this.tax = WSMoney.convert(tax);
    this.lines = Immutable.wrap(lines);
    this.addableConditions = addableConditions;
  }

  static WSCalculationSheet newInstance(BasicWebService<BasketServiceFault>.CallContext ctxt, ICalculation calc) throws BasketServiceFault, InconsistentStateException {
    // The total quantity is the sales unit size times the quantity; an invalid product is replaced
    // by null before conversion.
    Quantity totalQty = calc.getSalesUnitSize().multiply(calc.getQuantity());
    if (totalQty.isInvalid()) {
      totalQty = null;
    }
    Currency currency = calc.getDocumentCurrency();
    // Stays Money.INVALID when the calculation has no NET_VALUE line.
    Money netValue = Money.INVALID;
    {
      ICalculationLine line = calc.getLineByTag("NET_VALUE");
      if (line != null) {
        netValue = line.getValue();
      }
    }
    // Starts at zero in the document currency, so a calculation without TAX lines reports a tax of
    // zero.
    Money tax = Money.zero(currency);
    for (ICalculationLine line: calc.getLinesByTag("TAX")) {
      tax = tax.add(line.getValue());
    }
    LanguageList langs = ctxt.getProject().getEffectiveLanguages().withDefault();
    ArrayList<WSCalculationLine> lines = new ArrayList<>();
    Iterator<? extends ICalculationLine> i = calc.getLineIterator();
    while (i.hasNext()) {
      ICalculationLine line = i.next();
      // A line with detailed data expands into one entry per data element, each sharing the line's
      // level, counter and flags; a line without detailed data serves as its own data.
      List<? extends ICalculationLineData> shortList = line.getDetailedData();
      if (shortList.isEmpty()) {
        lines.add(new WSCalculationLine(ctxt, langs, line, line));
      } else {
        for (ICalculationLineData data: shortList) {
          lines.add(new WSCalculationLine(ctxt, langs, line, data));
        }
      }
    }
    ImmutableList<String> addableConditions = Immutable.map(calc.getAddableConditionTypes(), IConditionType::getName);

    return new WSCalculationSheet(totalQty, currency, netValue, tax, lines, addableConditions);
  }
}
