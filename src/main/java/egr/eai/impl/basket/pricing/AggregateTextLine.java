/*
 * Document-level line without a value of its own: it adds its parent line to its dependencies and
 * passes the incoming value unchanged to its outgoing value.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.LineKey;
import egr.eai.types.Money;
import egr.generic.DependencyStack;

abstract class AggregateTextLine extends AggregateCalculationLine {
    AggregateTextLine(DocumentCalculation calc, PricingProcedureLine ppline, LineKey key) {
        super(calc, ppline, key);
    }

    @Override
    protected void addInvalidDependees(DependencyStack<CalculationNode> line_stack) {
        super.addInvalidDependees(line_stack);

        addParentLineIfInvalid(line_stack);
    }

    @Override
    protected void doValidate() {
        final Money input = getIncomingValue();
        setOutgoingValue(input);
    }
}
