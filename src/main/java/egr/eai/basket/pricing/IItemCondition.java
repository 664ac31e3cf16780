package egr.eai.basket.pricing;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ArgumentOutOfRangeException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.types.Quantity;
import egr.eai.types.Value;

import java.util.Map;

/**
 * Pricing element of a single document item. It narrows the calculation and quantity-relation
 * types that ICondition declares.
 */
public interface IItemCondition extends ICondition {

    @Override IItemCalculation getCalculation();

    IConditionRecord getConditionRecord();

    Value getConditionBase();

    @Override Quantity getQuantityRelation();

    /**
     * Check this before calling setManualQuantityRelation, which throws ReadOnlyPropertyException
     * once manual entry is no longer allowed.
     */
    boolean isQuantityRelationEditable();

    /**
     * Setzt die vom User eingegebene Menge.
     *
     * @throws  ReadOnlyPropertyException       die Menge kann nicht mehr manuell eingegeben werden
     * @throws  OperationNotSupportedException  Bezugsmenge kann nicht festgestellt werden
     */
    void setManualQuantityRelation(Quantity value)
        throws ReadOnlyPropertyException, ArgumentOutOfRangeException, ArgumentException, OperationNotSupportedException;

    /**
     * Setzt eine zuvor eingegebene Menge zur&uuml;ck.
     */
    void resetManualQuantityRelation();

    boolean hasManualQuantityRelation();

    /**
     * @return  Ob das Preiselement aktiv ist
     */
    boolean isActive();

    /**
     * @return  Ob das Preiselement auf der genannten Preisfindungsebene aktiv ist
     */
    boolean isActive(CalculationLevel level) throws ItemDataAccessException;

    /**
     * Check this before either setDisplayName overload, since both throw ReadOnlyPropertyException
     * when names are read-only.
     */
    boolean isDisplayNameEditable();

    void setDisplayName(String language, String display) throws ReadOnlyPropertyException, ArgumentException;

    /**
     * Keys are language codes and values are the names shown in that language.
     */
    void setDisplayName(Map<String,String> displayNames) throws ReadOnlyPropertyException, ArgumentException;

    Map<String,String> getDisplayNames();
}
