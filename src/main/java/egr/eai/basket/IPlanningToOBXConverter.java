package egr.eai.basket;

import egr.eai.basket.currency.ICurrencyConverter;
import egr.eai.fw.IApplication;
import egr.eai.gf.IGFManager;
import egr.eai.types.Money;

import java.io.Writer;
import java.util.List;

/**
 * Converts a set of positions from PM basket to OBX.
 */
public interface IPlanningToOBXConverter {
    /**
     * Supplies the application, GF manager and currency converter this converter works with.
     */
    public void initialize(IApplication application, IGFManager gfManager,
                           ICurrencyConverter currencyConverter);

    /** Sets the default currency. If the basket/plan document does not specify
     * a currency, use this default value. */
    public void setCurrency(final String currency);
    public String getCurrency();

    public void setVAT(final Money vat);
    public Money getVAT();

    public void setPrimaryLanguageOnly(final boolean primaryLanguageOnly);
    public boolean getPrimaryLanguageOnly();

    /**
     * primaryLanguageOnly is passed per call, next to the value held by setPrimaryLanguageOnly.
     * The result is written to out.
     */
    public void convert(final List<String> langCodes,
                        final boolean primaryLanguageOnly,
                        final String ofmlConfigId,
                        final Writer out);
}
