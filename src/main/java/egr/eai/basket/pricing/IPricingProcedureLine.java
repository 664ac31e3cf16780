/*
 * Describes one line of a pricing procedure: its level, counter and key, its line type and insert
 * mode, the condition type or subtotal type it refers to, per-language display names, reference
 * level and range, print and discount settings, and tags. The TAG_ constants are tag names checked
 * through getTags and hasTag.
 */
package egr.eai.basket.pricing;

import egr.eai.exceptions.ArgumentException;
import egr.generic.LanguageList;

import java.util.List;

public interface IPricingProcedureLine {

    /**
     * Tag names a line may carry; IPricingProcedure.getLineByTag and getLinesByTag search lines by
     * such names.
     */
    public final static String TAG_PD_PURCHASE_PRICE    = "PD_PURCHASE_PRICE";
    public final static String TAG_GROSS_PURCHASE_PRICE = "GROSS_PURCHASE_PRICE";
    public final static String TAG_PURCHASE_VALUE       = "PURCHASE_VALUE";
    public final static String TAG_PD_SALES_PRICE       = "PD_SALES_PRICE";
    public final static String TAG_GROSS_SALES_PRICE    = "GROSS_SALES_PRICE";
    public final static String TAG_DISCOUNT             = "DISCOUNT";
    public final static String TAG_EXTRA_CHARGE         = "EXTRA_CHARGE";
    public final static String TAG_ITEM_NET_VALUE       = "ITEM_NET_VALUE";
    public final static String TAG_HEADER_DISCOUNT      = "HEADER_DISCOUNT";
    public final static String TAG_HEADER_EXTRA_CHARGE  = "HEADER_EXTRA_CHARGE";
    public final static String TAG_NET_VALUE            = "NET_VALUE";
    public final static String TAG_VAT                  = "VAT";
    public final static String TAG_TAX                  = "TAX";
    public final static String TAG_FINAL_VALUE          = "FINAL_VALUE";
    public final static String TAG_MARGIN_QTY           = "MARGIN_QTY";
    public final static String TAG_MARGIN_REL           = "MARGIN_REL";

    /**
     * @return  Die Ebene dieser Preisfindungszeile.
     */
    IPricingProcedureLevel getLevel();

    /**
     * Per IPricingProcedureLevel, level numbers lie between 1 and 999.
     */
    int getLevelNumber();

    /**
     * IPricingProcedure bounds counters to MIN_COUNTER..MAX_COUNTER, i.e. 0 to 999.
     */
    int getCounter();

    LineType getLineType();

    LineInsertMode getInsertMode();

    int getMaxOccurs();

    /**
     * Key unique within the procedure, as passed to IPricingProcedure.getLine(LineKey); it prints
     * as "<level, counter>".
     */
    LineKey getKey();

    IConditionType getConditionType();

    ISubtotalType getSubtotalType();

    String getDisplayName(LanguageList plo);

    void setDisplayName(String language, String name) throws ArgumentException;

    int getReferenceLevel();

    ReferenceRange getReferenceRange();

    boolean isManualCondition();

    PrintControl getPrintControl();

    NonDiscountableMode getNonDiscountableMode();

    List<String> getTags();

    boolean hasTag(String tag);

    /**
     * The formula depends on the given calculation level, so callers must pass the level being
     * calculated.
     */
    IValueFormula getValueFormula(CalculationLevel calculationLevel);
}
