/*
 * Basket configuration: default view, column and currency editability, currency, default price
 * date, view and column IDs, version info and pricing procedures. The constructor snapshots an
 * IBasketConfig for output. checkChangeBasketConfigParams validates a change request against the
 * current configuration and leaves the parsed results in _defaultView, _currency and
 * _defaultCalculation for the caller to apply.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.ColumnId;
import egr.eai.basket.IBasketConfig;
import egr.eai.basket.VersionInfo;
import egr.eai.basket.ViewId;
import egr.generic.Immutable;
import egr.generic.Strings;
import egr.generic.Util;

import java.time.LocalDate;
import java.util.Currency;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "BasketConfig",
         propOrder = { "defaultView", "columnsEditable", "currency",
                       "currencyEditable", "viewIds", "columnIds",
                       "obkVersionInfo", "calculations", "defaultCalculation" })
public final class WSBasketConfig
{
    @XmlAttribute
    public String defaultView;

    @XmlAttribute
    public Boolean columnsEditable;

    @XmlAttribute
    public String currency;

    @XmlAttribute
    public Boolean currencyEditable;

    @XmlAttribute @XmlSchemaType(name = "date")
    public LocalDate defaultPriceDate;

    @XmlElement
    public List<String> viewIds;

    @XmlElement
    public List<String> columnIds;

    @XmlElement
    public WSOBKVersionInfo obkVersionInfo;

    @XmlElement
    public List<String> calculations;

    @XmlElement
    public String defaultCalculation;

    // non-public, intermediate parsing results
    ViewId _defaultView;
    // Stays null when the request gives no currency.
    Currency _currency;
    // Holds the validated name, or the raw null or empty value when none was given.
    String _defaultCalculation;

//----------------------------------------------------------------------------

    public WSBasketConfig()
    {
    }

    WSBasketConfig(IBasketConfig basketConfig, VersionInfo obkVersionInfo)
    {
        this.defaultView = basketConfig.getDefaultView().toString();
        this.columnsEditable = basketConfig.areColumnsEditable();
        this.currency = basketConfig.getCurrency().toString();
        this.currencyEditable = basketConfig.isCurrencyEditable();
        this.defaultPriceDate = basketConfig.getDefaultPriceDate();
        this.viewIds = Immutable.map(basketConfig.getViewIds(), ViewId::toString);
        this.columnIds = Immutable.map(basketConfig.getColumnIds(), ColumnId::toString);
        this.obkVersionInfo = WSOBKVersionInfo.convert(obkVersionInfo);
        // A copy, so the response list is separate from the configuration's own collection.
        this.calculations = Immutable.copy(basketConfig.getPriceCalculationNames());
        this.defaultCalculation = basketConfig.getDefaultPriceCalculation();
    }
//----------------------------------------------------------------------------

    void checkChangeBasketConfigParams(IBasketConfig basketConfig)
    throws IllegalArgumentException
    {
        try
        {
            // The raw defaultView is parsed as given; a parse failure is rethrown with a message
            // naming the field, keeping the original as its cause.
            _defaultView = ViewId.fromString(this.defaultView);
        }
        catch (IllegalArgumentException e)
        {
            throw new IllegalArgumentException("invalid default view ID", e);
        }

        // A NULL view ID skips the lookup; any other ID must be one of the configuration's view
        // IDs.
        if (!_defaultView.isNull())
            if (!basketConfig.getViewIds().contains(_defaultView))
                throw new IllegalArgumentException("unknown default view ID");

        // A null or empty currency skips all currency checks. Otherwise they run in order: parse,
        // editable, known. A valid code on a basket whose currency is not editable therefore fails
        // with "currency not editable".
        if (!Strings.gIsNullOrEmpty(this.currency))
        {
            try
            {
                _currency = Util.gGetCurrencyInstance(this.currency);
            }
            catch (IllegalArgumentException e)
            {
                throw new IllegalArgumentException("invalid currency", e);
            }

            if (!basketConfig.isCurrencyEditable())
                throw new IllegalArgumentException("currency not editable");
            
            if (!basketConfig.getCurrencyProvider().isKnownCurrency(_currency))
                throw new IllegalArgumentException("unknown currency");
        }

        if (this.defaultPriceDate != null)
        {
            // year must be within [1, 9999]
            int yr = this.defaultPriceDate.getYear();

            // LocalDate allows years far outside this range. For example, year 0 or 10000 is
            // rejected, while 1 and 9999 pass.
            if (yr <= 0 || yr > 9999)
                throw new IllegalArgumentException("default price date: year out of range");
        }

        String defaultCalculation = this.defaultCalculation;

        if (!Strings.gIsNullOrEmpty(defaultCalculation))
        {
            // A null result means the name is invalid. Otherwise the returned string, not the raw
            // input, is looked up and stored.
            defaultCalculation = Strings.gValidateUnicodeIdentifier(defaultCalculation);

            if (defaultCalculation == null)
                throw new IllegalArgumentException("invalid pricing procedure name");

            if (!basketConfig.getPriceCalculationNames().contains(defaultCalculation))
                throw new IllegalArgumentException("unknown pricing procedure name");
        }

        // Assigned even when no name was given, so a value from an earlier call is overwritten.
        _defaultCalculation = defaultCalculation;
    }
}
