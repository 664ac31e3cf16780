/*
 * Reads the "profile" table of a price profile database. open declares the expected columns and an
 * index over the five key columns, and the constructor resolves every column id, so a missing
 * column fails when the table is opened. lookup fetches every record that matches a PriceConfig
 * key and turns each price/currency column pair into a SinglePriceData. When several records
 * match, it picks the purchase side and the sales side separately by currency score: a
 * primary-currency entry wins over a currency-less fallback, which wins over a foreign currency.
 */
package egr.eai.impl.product.ppr;

import egr.eai.product.ppr.OfmlPPrDataAccessException;
import egr.eai.product.ppr.OfmlPPrDatabaseException;
import egr.eai.product.ppr.OfmlPPrInvalidDataException;
import egr.epr.ieee754.Decimal64;
import egr.generic.db.GDbException;
import egr.generic.db.GDbField;
import egr.generic.db.GDbFieldType;
import egr.generic.db.GDbIndex;
import egr.generic.db.GDbKey;
import egr.generic.db.GDbRecord;
import egr.generic.db.GDbStructure;
import egr.generic.db.GDbTable;

import java.util.Currency;
import java.util.List;

final class ProfileTable extends Table {

    /**
     * Field initializers run after the Table constructor has loaded the structure, so getFieldId
     * can use it here; any missing column throws OfmlPPrInvalidDataException during construction.
     */
    private final int m_manuFieldId = getFieldId("manu");
    private final int m_seriesFieldId = getFieldId("series");
    private final int m_articleFieldId = getFieldId("article");
    private final int m_varCodeFieldId = getFieldId("varcode");
    private final int m_countryFieldId = getFieldId("country");
    private final int m_purchPrFieldId = getFieldId("pprice");
    private final int m_purchCyFieldId = getFieldId("pcurr");
    private final int m_salesPrFieldId = getFieldId("sprice");
    private final int m_salesCyFieldId = getFieldId("scurr");


    private ProfileTable(OFMLPriceProfile profile, GDbTable table) throws OfmlPPrDatabaseException {
        super(profile, table);
    }


    /**
     * 
     * @throws OfmlPPrDatabaseException if the profile database is corrupt or doesn't support the price profile tables.
     */
    static ProfileTable open(OFMLPriceProfile profile) throws OfmlPPrDatabaseException {
        GDbStructure structure = new GDbStructure();
        structure.appendField(new GDbField("manu", GDbFieldType.String, 2));
        structure.appendField(new GDbField("series", GDbFieldType.String, 2));
        structure.appendField(new GDbField("article", GDbFieldType.String));
        structure.appendField(new GDbField("varcode", GDbFieldType.String));
        structure.appendField(new GDbField("country", GDbFieldType.String));
        structure.appendField(new GDbField("pprice", GDbFieldType.String));
        structure.appendField(new GDbField("pcurr", GDbFieldType.String));
        structure.appendField(new GDbField("sprice", GDbFieldType.String));
        structure.appendField(new GDbField("scurr", GDbFieldType.String));
        // The index covers the same five columns, in the same order, that lookupRecords keys on.
        String[] profileFields = { "manu", "series", "article", "varcode", "country" };
        structure.addIndex(new GDbIndex("profile_msavc", profileFields, false));

        GDbTable table = profile.openTable("profile", structure);
        return new ProfileTable(profile, table);
    }


    /**
     * 
     * @param priceConfig price adjustment configuration.
     * @param fixedVarCode {@code true} to support fixed price adjustments for variant codes.
     * 
     * @return the price adjustment data or {@code null} if no price adjustment data was found.
     * 
     * @throws OfmlPPrDatabaseException if the price adjustment configuration data in the price profile database is not valid
     *                                  or a database access error occured.
     */
    PriceData lookup(PriceConfig priceConfig, boolean fixedVarCode) throws OfmlPPrDatabaseException {
        // lookup all records matching the price adjustment configuration
        List<GDbRecord> records = lookupRecords(priceConfig, priceConfig.getCountry());

        // at least one record?
        PriceData priceData;
        // Returning null makes PriceConfig.selectAdjustment go on to its next, more wildcarded,
        // lookup.
        int count = records.size();
        if(count == 0) {
            priceData = null;
        } else {
            // A single record is used as it is, with no currency check, so a record whose currency
            // is not the primary one (score 0) is still accepted here.
            if(count == 1) {
                // we've got exactly the desired data
                priceData = extractRecord(priceConfig, records.get(0));
            } else {
                // Both sides start at NOT_SPECIFIED (score -1), so any record that gives a price
                // for a side replaces it.
                SinglePriceData purchPriceData = SinglePriceData.NOT_SPECIFIED,
                                saleesPriceData = SinglePriceData.NOT_SPECIFIED;
                // find the best matches for purchase and sales prices
                for(GDbRecord record : records) {
                    priceData = extractRecord(priceConfig, record);

                    // Each side is chosen on its own, so the purchase data and the sales data can
                    // come from different records.
                    purchPriceData = selectBestMatch(priceConfig, purchPriceData, priceData.purchase);
                    saleesPriceData = selectBestMatch(priceConfig, saleesPriceData, priceData.sale);
                }

                // Score 0 means the best candidate for that side has a foreign currency, with no
                // primary-currency entry and no currency-less one. For example, with primary EUR
                // and only USD and CHF records, an exception is thrown. A side that no record
                // specifies stays at -1 and passes.
                if(purchPriceData.score == 0 || saleesPriceData.score == 0) {
                    throw new OfmlPPrInvalidDataException(composeMessage("no matching purchase and/or sales currency for key '%s' (fallback entry without currency missing)",
                                                                         priceConfig.formatKey()));
                }

                priceData = new PriceData(purchPriceData, saleesPriceData);
            }

            // Once the variant code is a wildcard, only index references are allowed; a numeric
            // value on either side is rejected.
            if(!fixedVarCode && (priceData.purchase.isFixedPrice() || priceData.sale.isFixedPrice())) {
                throw new OfmlPPrInvalidDataException(composeMessage("fixed price for key '%s' (without variant code) not allowed",
                                                      priceConfig.formatKey()));
            }
        }
        return priceData;
    }


    /**
     * Lookup all records matching the passed parameters.
     * 
     * @param priceConfig price adjustment configuration.
     * @return the found records.
     */
    private List<GDbRecord> lookupRecords(PriceConfig priceConfig, String country) throws OfmlPPrDataAccessException {
        // The key values, including any "*" set by PriceConfig, go straight into a five-part key
        // lookup; the country is taken from the parameter rather than from priceConfig.
        GDbKey[] keys = { new GDbKey(m_manuFieldId,    priceConfig.getManufacturer()),
                          new GDbKey(m_seriesFieldId,  priceConfig.getSeries()),
                          new GDbKey(m_articleFieldId, priceConfig.getArticle()),
                          new GDbKey(m_varCodeFieldId, priceConfig.getVariantCode()),
                          new GDbKey(m_countryFieldId, country) };

        try {
            return getTable().lookupKeys(keys);
        } catch(GDbException dbe) {
            // The database error is wrapped, and its status text is added to the message with the
            // database and table prefix.
            throw new OfmlPPrDataAccessException(dbe, composeMessage("failed to lookup keys: %s", dbe.getStatus().getErrorMessage()));
        }
    }


    /**
     * 
     * @return the price adjustment data extracted from the given record.
     * 
     * @throws OfmlPPrInvalidDataException if the record has invalid data.
     */
    private PriceData extractRecord(PriceConfig priceConfig, GDbRecord record) throws OfmlPPrInvalidDataException {
        // The purchase side is parsed first; an invalid value on either side aborts the whole
        // record.
        SinglePriceData purchPrData = extractPrice(priceConfig, record.getStringField(m_purchPrFieldId), record.getStringField(m_purchCyFieldId), "purchase"),
                        salesPrData = extractPrice(priceConfig, record.getStringField(m_salesPrFieldId), record.getStringField(m_salesCyFieldId), "sales");
        return new PriceData(purchPrData, salesPrData);
    }


    /**
     * 
     * @throws OfmlPPrInvalidDataException if the price or the currency is invalid.
     */
    private SinglePriceData extractPrice(PriceConfig priceConfig, String price, String curr, String messagePart)
                throws OfmlPPrInvalidDataException {
        int score;
        Currency currency;
        Decimal64 value;
        String index;
        // An empty price means this side is not given; a currency with no price is treated as
        // corrupt data.
        if(price.isEmpty()) {
            if(!curr.isEmpty()) {
                throw new OfmlPPrInvalidDataException(composeMessage("empty %s price has non-empty currency", messagePart));
            }
            return SinglePriceData.NOT_SPECIFIED;
        } else {
            // A price that starts with a letter is kept as an index string with a NaN value, so
            // isFixedPrice is false. For example "R1" gives index "R1", while "12.50" gives value
            // 12.50 and an empty index.
            if(Character.isAlphabetic(price.charAt(0))) {
                value = Decimal64.NaN;
                index = price;
            } else {
                try {
                    value = Decimal64.parse(price);
                    // Parsing can succeed but give infinity or NaN, and those values are rejected
                    // just like text that cannot be parsed.
                    if(!value.isFinite()) {
                        throw new OfmlPPrInvalidDataException(composeMessage("%s price has invalid value", messagePart));
                    }
                } catch(NumberFormatException nfe) {
                    throw new OfmlPPrInvalidDataException(nfe, composeMessage("%s price has invalid value", messagePart));
                }
                index = "";
            }

            // An entry with no currency is a fallback with score 1, ranked between a foreign
            // currency and the primary one.
            if(curr.isEmpty()) {
                currency = null;
                score = 1;
            } else {
                try {
                    currency = Currency.getInstance(curr);
                } catch(IllegalArgumentException iae) {
                    throw new OfmlPPrInvalidDataException(iae, composeMessage("%s price has invalid or unknown currency", messagePart));
                }
                // Reference comparison works because Currency.getInstance returns one shared
                // instance per currency code.
                score = currency == priceConfig.getPrimaryCurrency() ? 2 : 0;
            }
        }
        return new SinglePriceData(value, index, currency, score);
    }


    /**
     * 
     * @throws OfmlPPrInvalidDataException if multiple entries with a matching primary currency were found.
     */
    private SinglePriceData selectBestMatch(PriceConfig priceConfig, SinglePriceData curSelPrice, SinglePriceData newSelPrice)
                throws OfmlPPrInvalidDataException {
        switch(newSelPrice.score) {
            // no price data
            case -1:
                // keep current price
                break;

            // non-matching primary currency or fallback entry
            case  0:
            case 1:
                // Only a strictly higher score replaces the current choice, so among several
                // fallbacks or several foreign currencies the first record read wins.
                if(curSelPrice.score < newSelPrice.score) {
                    // a better price was found
                    curSelPrice = newSelPrice;
                }
                break;

            // matching primary currency
            case 2:
                // Two primary-currency entries for one side are ambiguous and are rejected; a
                // single one overrides any lower score seen before or after it.
                if(curSelPrice.score == 2) {
                    // multiple matches
                    throw new OfmlPPrInvalidDataException(composeMessage("multiple entries matching primary currency for key '%s'", priceConfig.formatKey()));
                }
                curSelPrice = newSelPrice;
                break;

            default:
                // The SinglePriceData constructor asserts that scores are between -1 and 2, so no
                // other value should reach here.
                throw new AssertionError(newSelPrice.score);
        }
        return curSelPrice;
    }
}
