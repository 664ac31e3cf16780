/*
 * Base for lines of an aggregate calculation, holding an amount, a value and a quantity relation.
 * Each value getter calls validate first. The setters assert that the line is still invalid, so
 * these values are assigned only while the line is being recomputed, and doInvalidate resets them
 * to their empty markers. Reading from XML resolves the line key, builds the concrete line for the
 * line type, then reads attributes and child elements through subclass hooks. Sums over earlier
 * lines start from the document's monetary zero and add only the conditions or subtotals within a
 * level range.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.CalculationLevel;
import egr.eai.basket.pricing.LevelRange;
import egr.eai.basket.pricing.LineKey;
import egr.eai.basket.pricing.LineType;
import egr.eai.basket.pricing.ValidationException;
import egr.eai.basket.pricing.ValueKind;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.types.Money;
import egr.eai.types.Quantity;
import egr.eai.types.Value;
import egr.eai.util.xml.XML;
import egr.epr.ieee754.Decimal64;
import egr.generic.DependencyStack;
import egr.generic.ObjectDisposedException;
import egr.generic.Pair;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Abstract representation of an aggregate line of a calculation,
 * which is a condition, subtotal, text, or break line.
 */
abstract class AggregateCalculationLine extends CalculationLine {
   /**
    * Initializes a newly created AggregateCalculationLine object with
    * the specified parent calculation, pricing procedure line and
    * line key.
    * @param calc
    *        Calculation object.
    * @param pline
    *        Pricing procedure line of this line.
    * @param lineKey
    *        Line key.
    */
   AggregateCalculationLine(DocumentCalculation calc, PricingProcedureLine pline, LineKey lineKey) {
      super(calc, pline, lineKey);
   }

   @Override
   public abstract AggregateCalculation getCalculation();

   @Override
   public final AggregateCalculationLine getPreviousLine() throws IllegalStateException {
      // Navigation delegates to the owning calculation using this line's key, so it follows that
      // calculation's current ordering.
      return getCalculation().getPreviousLine(getLineKey());
   }

   @Override
   public final AggregateCalculationLine getNextLine() throws IllegalStateException {
      return getCalculation().getNextLine(getLineKey());
   }

   @Override
   public final Value getAmount() {
      validate();
      return m_amount;
   }

   @Override
   public final Money getValue() {
      validate();
      return m_value;
   }

   @Override
   public final Quantity getQuantityRelation() {
      validate();
      return m_qtyRel;
   }

   @Override
   void dispose() {
      m_disposed = true;
   }

   /**
    * Revalidates the calculation line if it is not valid.
    */
   @Override
   final void validate() {
      // A disposed line must not be revalidated; this is checked only with assertions on, unlike
      // checkDisposed, which always throws.
      assert !m_disposed;
      super.validate();
   }

   @Override
   void aboutToBeRemoved() {
      // No default implementation.
   }

   static AggregateCalculationLine read(CalculationReader reader, LineType lineType) throws XMLStreamException, XMLSchemaException {
      XMLStreamReader xr = reader.getStreamReader();

      assert xr.isStartElement();

      // The pair holds the pricing procedure line and the line key; only condition lines receive
      // that key directly.
      Pair<PricingProcedureLine, LineKey> lineKeyData = readLineKey(reader, lineType);

      DocumentCalculation calc = reader.getDocumentCalculation();
      PricingProcedureLine pline = lineKeyData.getFirst();
      final AggregateCalculationLine line;

      switch (lineType) {
      case Condition:
         line = new DocumentCondition(calc, pline, lineKeyData.getSecond());
         break;

      case Subtotal:
         line = new DocumentSubtotal(calc, pline);
         break;

      case Text:
         line = new DocumentTextLine(calc, pline);
         break;

      case CalculationBreak:
         line = new DocumentBreakLine(calc, pline);
         break;

      default:
         // Line types other than these four cannot be read here.
         throw new AssertionError();
      }

      // The element tag must match the concrete line built from the line type.
      assert xr.getLocalName().equals(line.getElementTag());

      // Attributes are read before the child elements, while the reader still sits on the start
      // element.
      line.readAttributes(reader);
      line.readElements(reader);
      return line;
   }

   protected final void checkDisposed() {
      if (m_disposed)
         throw new ObjectDisposedException(this);
   }

   @Override
   protected void doInvalidate() {
      m_amount = null;
      // The amount goes back to null and the quantity and value to their INVALID markers, the same
      // states the fields start in.
      m_qtyRel = Quantity.INVALID;
      m_value = Money.INVALID;

      super.doInvalidate();
   }

   @Override
   protected void addValidDependents(DependencyStack<CalculationNode> dependents) {
      // Besides the base dependents, valid child lines and valid subtotals that reference this
      // line's level are offered, so they are reached when this line is invalidated.
      super.addValidDependents(dependents);

      for (CalculationLine dependentLine : getChildLines()) {
         if (dependentLine.isValid())
            dependents.offer(dependentLine);
      }

      Calculation calc = getCalculation();

      for (LineKey lineKeyOfReferenceValue : getPricingProcedureLine().getLevel().getReferencingLines()) {
         // Multi-result references are skipped; only keys that resolve to a single line are
         // checked.
         if (lineKeyOfReferenceValue.isMultiResult())
            continue;

         CalculationLine line = calc._getLine(lineKeyOfReferenceValue);
         if (line instanceof AggregateSubtotal) {
            AggregateSubtotal st = (AggregateSubtotal)line;
            // Subtotals whose value depends on item subtotals are not offered here.
            if (st.isValid() && !st.valueDependsOnItemSubtotals())
               dependents.offer(line);
         }
      }
   }

   @Override
   protected Money getFirstLineIncomingValue(boolean isForCondQ) {
      // The first aggregate line starts from the document's monetary zero, whatever isForCondQ is.
      return getDocumentCalculation().getMonetaryZero();
   }

   @Override
   protected Money getConditionValueSum(LevelRange previous, boolean isForCondQ) throws ValidationException {
      Money sum = getDocumentCalculation().getMonetaryZero();

      for (AggregateCalculationLine line : getCalculation().getLineRangeIterable(previous)) {
         if (line instanceof AggregateCondition) {
            AggregateCondition c = (AggregateCondition)line;
            // For condition-quantity use, the plain value is added; otherwise the AggrReference
            // value is added.
            sum = Util.add(ValueKind.AggrReference, sum, isForCondQ ? c.getValue() : c.getValue(ValueKind.AggrReference));
         }
      }

      return sum;
   }

   @Override
   protected Money getSubtotalSum(LevelRange previous, boolean isForItems) throws ValidationException {
      Money sum = getDocumentCalculation().getMonetaryZero();

      for (AggregateCalculationLine line : getCalculation().getLineRangeIterable(previous)) {
         if (line instanceof AggregateSubtotal) {
            AggregateSubtotal st = (AggregateSubtotal)line;
            // Subtotals follow the same rule, with isForItems choosing between the plain value and
            // the AggrReference value.
            sum = Util.add(ValueKind.AggrReference, sum, isForItems ? st.getValue() : st.getValue(ValueKind.AggrReference));
         }
      }

      return sum;
   }

   @Override
   protected Decimal64 getSetArticleQuantity(ItemCalculation icalc, ValueKind condQ) throws ValidationException {
      Decimal64 qty = super.getSetArticleQuantity(icalc, condQ);
      // A NaN quantity passes through unchanged; otherwise the calculation may replace it, so a
      // set-article quantity of 3 becomes 1 when ignoreSetArticleQuantity returns true.
      if (!qty.isNaN()) {
         AggregateCalculation calc = getCalculation();
         if (calc.ignoreSetArticleQuantity(icalc))
            qty = Decimal64.ONE;
      }
      return qty;
   }

   protected final void setAmount(Value amount) {
      assert amount != null;
      // Values may be set only while the line is invalid, that is, during recomputation.
      assert !isValid();
      m_amount = amount;
   }

   protected final void setValue(Money value) {
      assert value != null;
      assert !isValid();
      m_value = value;
   }

   protected final void setQuantityRelation(Quantity qtyRel) {
      assert qtyRel != null;
      assert !isValid();
      m_qtyRel = qtyRel;
   }

   protected final void applyValueFormula() {
      Formula valueFormula = getPricingProcedureLine().getValueFormula(getCalculationLevel());
      // Without a value formula for this level, the computed amount and value are kept as they
      // are.
      if (valueFormula != null) {
         ValueFormulaEvaluator evaluator = new ValueFormulaEvaluator(this, valueFormula) {
            @Override
            protected Object getInitialValue(String key) {
               // The keys amount, value and netval start from the current amount, value and net
               // value; any other key starts with no value.
               switch (key) {
               case "amount":
                  return AggregateCalculationLine.this.m_amount;

               case "value":
                  return AggregateCalculationLine.this.m_value;

               case "netval":
                  return AggregateCalculationLine.this.getNetValue();

               default:
                  return null;
               }
            }
         };

         evaluator.evaluate();

         m_amount = evaluator.getAmountResult();
         // The formula results replace the amount and value, and the quantity relation is reset to
         // INVALID.
         m_qtyRel = Quantity.INVALID;
         m_value = evaluator.getValueResult();
      }
   }

   protected final CalculationLevel getCalculationLevel() {
      return getCalculation().getCalculationLevel();
   }

   protected void readAttributes(CalculationReader reader) throws XMLStreamException, XMLSchemaException {
   }

   /**
    * Hook for subclasses: return true when the element was consumed; returning false makes
    * readElements skip it.
    */
   protected boolean readElement(CalculationReader reader, String localName) throws XMLStreamException, XMLSchemaException {
      return false;
   }

   private void readElements(CalculationReader reader) throws XMLStreamException, XMLSchemaException {
      XMLStreamReader xr = reader.getStreamReader();
      String localName;
      // The loop ends when no further start tag is returned; child elements no subclass handles
      // are skipped instead of raising an error.
      while ((localName = XML.readNextStartElementTag(xr)) != null)
         if (!readElement(reader, localName))
            XML.skipElement(xr);
   }

   /**
    * Cached results, starting in the same states that doInvalidate restores.
    */
   private Value m_amount = null;
   private Quantity m_qtyRel = Quantity.INVALID;
   private Money m_value = Money.INVALID;
   private boolean m_disposed;
}
